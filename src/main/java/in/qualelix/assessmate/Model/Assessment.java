/*
 * Holds one assessment's details and status as plain fields: name, start and end dates,
 * description, demo link, id, question count, language, progress, completion time, and flags for
 * expired, uploaded, completed and Aadhaar upload. Each getter returns one field and each setter
 * overwrites one field with no validation or conversion. Dates and the completion time therefore
 * stay as whatever strings were given.
 */
package in.qualelix.assessmate.Model;

public class Assessment {

    private String AssessmentName;
    /**
     * Dates are kept as text; nothing here parses or compares them.
     */
    private String StartDate;
    private String EndDate;
    private String Description;
    private String DemoURL;
    /**
     * Stays 0 until setAssessmentId is called.
     */
    private int AssessmentId;
    private int TotalQuestion;
    /**
     * Each boolean flag is false until its setter runs.
     */
    private boolean isExpired;
    private boolean isUploaded;
    private boolean isCompleted;
    private boolean isAadhaarUploaded;
    /**
     * No range is enforced; the value is returned exactly as it was set.
     */
    private double Progress;
    private String CompletedOn;
    /**
     * Read and written only through getLanguageCode and setLanguageCode.
     */
    private String Language;

    public String getLanguageCode() {
        return Language;
    }

    public void setLanguageCode(String language) {
        Language = language;
    }

    /**
     * setExpired and setExpiry both write isExpired, so callers may use either with the same
     * effect.
     */
    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public boolean isAadhaarUploaded() {
        return isAadhaarUploaded;
    }

    public void setAadhaarUploaded(boolean aadhaarUploaded) {
        isAadhaarUploaded = aadhaarUploaded;
    }

    public String getCompletedOn() {
        return CompletedOn;
    }

    public void setCompletedOn(String completedOn) {
        CompletedOn = completedOn;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public String getAssessmentName() {
        return AssessmentName;
    }

    public void setAssessmentName(String assessmentName) {
        AssessmentName = assessmentName;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getDemoURL() {
        return DemoURL;
    }

    public void setDemoURL(String demoURL) {
        DemoURL = demoURL;
    }

    public int getAssessmentId() {
        return AssessmentId;
    }

    public void setAssessmentId(int assessmentId) {
        AssessmentId = assessmentId;
    }

    public int getTotalQuestion() {
        return TotalQuestion;
    }

    public void setTotalQuestion(int totalQuestion) {
        TotalQuestion = totalQuestion;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpiry(boolean expired) {
        isExpired = expired;
    }

    public double getProgress() {
        return Progress;
    }

    public void setProgress(double progress) {
        Progress = progress;
    }
}
