package in.qualelix.assessmate.Model;

/**
 * One completed assessment as returned with its evaluation. Dates are kept as strings exactly as
 * received; EvaluatedBy stays null (or the text "null") until an evaluator has rated it.
 */
public class EvaluatedAssessment {

    private int AssessmentId;
    private String AssessmentName;
    private String CompletedOn;
    private String EvaluatedOn;
    private String EvaluatedBy;
    private int Rating;

    public int getAssessmentId() {
        return AssessmentId;
    }

    public void setAssessmentId(int assessmentId) {
        AssessmentId = assessmentId;
    }

    public String getAssessmentName() {
        return AssessmentName;
    }

    public void setAssessmentName(String assessmentName) {
        AssessmentName = assessmentName;
    }

    public String getCompletedOn() {
        return CompletedOn;
    }

    public void setCompletedOn(String completedOn) {
        CompletedOn = completedOn;
    }

    public String getEvaluatedOn() {
        return EvaluatedOn;
    }

    public void setEvaluatedOn(String evaluatedOn) {
        EvaluatedOn = evaluatedOn;
    }

    public String getEvaluatedBy() {
        return EvaluatedBy;
    }

    public void setEvaluatedBy(String evaluatedBy) {
        EvaluatedBy = evaluatedBy;
    }

    public int getRating() {
        return Rating;
    }

    public void setRating(int rating) {
        Rating = rating;
    }
}
