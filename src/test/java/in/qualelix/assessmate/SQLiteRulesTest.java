package in.qualelix.assessmate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.Model.Questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SQLiteRulesTest extends AppTest {

    private static Assessment assessment(int id, String name, boolean expired) {
        Assessment a = new Assessment();
        a.setAssessmentId(id);
        a.setAssessmentName(name);
        a.setTotalQuestion(2);
        a.setExpiry(expired);
        return a;
    }

    private static List<Integer> ids(List<Assessment> assessments) {
        List<Integer> ids = new ArrayList<>();
        for (Assessment a : assessments)
            ids.add(a.getAssessmentId());
        return ids;
    }

    // Rules: a re-sync from the server keeps local completion, answers and upload state; getRequiredAssessments filters
    @Test
    public void resyncKeepsProgressAndRequiredAssessmentsFilter() {
        SQLiteHandler db = QuestionsTest.storeAssessment(context);
        QuestionsTest.answer(db, 0, 3, "I am Asha.");
        db.setQuestionUploaded(1, 101);
        db.setAssessmentCompletion(1, true);
        db.insertUpdateAssessment(assessment(1, "Spoken English", false));
        Questions resync = new Questions();
        resync.setAssessmentId(1);
        resync.setQuestionId(101);
        resync.setQuestion("Write about yourself.");
        resync.setQuestionResponseType(3);
        db.insertUpdateQuestion(resync);

        Assessment kept = db.getCompletedAssessments().get(0);
        assertEquals("Spoken English", kept.getAssessmentName());
        assertTrue(kept.isCompleted());
        Questions q = db.getQuestionsOfAssessment(1).get(0);
        assertEquals("Write about yourself.", q.getQuestion());
        assertEquals("I am Asha.", q.getResponse());
        assertTrue(q.isCompleted() && q.isUploaded());
        assertEquals(3, db.getQuestionsOfAssessment(1).size());

        db.insertUpdateAssessment(assessment(2, "Interview Practice", false));
        db.insertUpdateAssessment(assessment(3, "Customer Service Round", true));
        assertEquals(Arrays.asList(2, 3), ids(db.getRequiredAssessments(new ArrayList<>(Arrays.asList(1, 2, 3)))));
        assertEquals(Arrays.asList(2), ids(db.getRequiredAssessments(new ArrayList<Integer>())));
    }

    // Rule: completion times sort in time order as text, also when taken under a Marathi default locale
    @Test
    public void pendingUploadsComeInCompletionOrder() throws Exception {
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        db.insertUpdateAssessment(assessment(2, "Interview Practice", false));
        db.insertUpdateAssessment(assessment(1, "Spoken English Basics", false));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("mr"));
            db.setAssessmentCompletion(2, true);
        } finally {
            Locale.setDefault(locale);
        }
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second)
            Thread.sleep(20);
        db.setAssessmentCompletion(1, true);
        assertEquals(Arrays.asList(2, 1), ids(db.getAssessmentsToBeUploaded()));
        assertEquals(Arrays.asList(2, 1), ids(db.getCompletedAssessments()));
    }
}
