package in.qualelix.assessmate.Model;

/**
 * A question of an evaluated assessment: the user's response plus the evaluator's feedback and
 * rating.
 */
public class EvaluatedQuestions extends Questions {

    private String EvaluationFeedback;
    private int Rating;

    public String getEvaluationFeedback() {
        return EvaluationFeedback;
    }

    public void setEvaluationFeedback(String evaluationFeedback) {
        EvaluationFeedback = evaluationFeedback;
    }

    public int getRating() {
        return Rating;
    }

    public void setRating(int rating) {
        Rating = rating;
    }
}
