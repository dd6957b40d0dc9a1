/*
 * Holds one question of an assessment and the user's answer state: text, id, expected and given
 * response types, response, duration, owning assessment id, completion time, and upload and
 * completion flags. It also carries two display flags. Getters and setters only read or overwrite
 * single fields, without validation.
 */
package in.qualelix.assessmate.Model;

public class Questions {

    private String Question;
    private int QuestionId;
    /**
     * Both response type fields are plain ints; nothing here limits them to the ResponseType
     * constants.
     */
    private int QuestionResponseType;
    private int UserResponseType;
    /**
     * Stays null until setResponse is called, and no link to UserResponseType is enforced.
     */
    private String Response;
    private int Duration;
    private boolean isUploaded;
    private boolean isCompleted;
    /**
     * Held apart from QuestionId and stays 0 until set.
     */
    private int assessmentId;
    private String CompletedOn;
    /**
     * These two display flags are package-private, so other classes in the Model package can read
     * and write them directly without the accessors.
     */
    boolean shouldAnimate;
    boolean showingFullFeedback;

    public boolean isShowingFullFeedback() {
        return showingFullFeedback;
    }

    public void setShowingFullFeedback(boolean showingFullFeedback) {
        this.showingFullFeedback = showingFullFeedback;
    }

    public boolean shouldAnimate() {
        return shouldAnimate;
    }

    public void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    public int getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(int assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        Response = response;
    }

    public String getCompletedOn() {
        return CompletedOn;
    }

    public void setCompletedOn(String completedOn) {
        CompletedOn = completedOn;
    }

    public int getUserResponseType() {
        return UserResponseType;
    }

    public void setUserResponseType(int userResponseType) {
        UserResponseType = userResponseType;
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

    public String getQuestion() {
        return Question;
    }

    public void setQuestion(String question) {
        Question = question;
    }

    public int getQuestionId() {
        return QuestionId;
    }

    public void setQuestionId(int questionId) {
        QuestionId = questionId;
    }

    public int getQuestionResponseType() {
        return QuestionResponseType;
    }

    public void setQuestionResponseType(int questionResponseType) {
        QuestionResponseType = questionResponseType;
    }

    public int getDuration() {
        return Duration;
    }

    public void setDuration(int duration) {
        this.Duration = duration;
    }
}
