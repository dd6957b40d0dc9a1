package in.qualelix.assessmate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.StorageHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.Notification.ProgressNotification;
import in.qualelix.assessmate.Services.UploadService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadServiceTest extends AppTest {

    static final String TEXT = "I am Asha. I live in Pune. I like to paint.";

    /** Stores seed assessment 1 answered (101 text, 102 audio, 103 video) and submitted; a null recording is not written. */
    static void storeSubmitted(Context context, byte[] audio, byte[] video) throws IOException {
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        Assessment assessment = new Assessment();
        assessment.setAssessmentId(1);
        assessment.setAssessmentName("Spoken English Basics");
        assessment.setTotalQuestion(3);
        db.insertUpdateAssessment(assessment);
        File folder = new StorageHandler().getRespectiveFolder(context, "1");
        storeAnswer(db, 101, 3, TEXT);
        storeAnswer(db, 102, 2, write(new File(folder, "102.aac"), audio));
        storeAnswer(db, 103, 1, write(new File(folder, "103.mp4"), video));
        db.setAssessmentCompletion(1, true);
    }

    static void storeAnswer(SQLiteHandler db, int questionId, int type, String response) {
        Questions question = new Questions();
        question.setAssessmentId(1);
        question.setQuestionId(questionId);
        question.setQuestionResponseType(type);
        question.setUserResponseType(type);
        question.setResponse(response);
        question.setCompleted(response != null);
        db.insertUpdateQuestion(question);
    }

    private static String write(File file, byte[] bytes) throws IOException {
        if (bytes != null)
            Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Starts UploadService as the app does, its AsyncTask run to the end. */
    static UploadService runUploadService(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private Notification message() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(400);
    }

    private File folder() {
        return new File(context.getFilesDir(), "responses/1");
    }

    // Upload by chunks: 100,000 bytes go as 61440 + 38560 and arrive byte-identical; the service stops itself
    // after an upload and when nothing is left; a finished progress notification can be dismissed.
    @Test
    public void uploadSendsTextAndFileChunksThenMarksTheAssessmentUploaded() throws Exception {
        signIn();
        byte[] audio = bytes(100000), video = bytes(5000);
        storeSubmitted(context, audio, video);
        assertTrue(shadowOf(runUploadService(new Intent(context, UploadService.class))).isStoppedBySelf());
        assertEquals(TEXT, portal.textAnswer(USER, 1, 101));
        assertArrayEquals(audio, portal.fileAnswer(USER, 1, 102));
        assertArrayEquals(video, portal.fileAnswer(USER, 1, 103));
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        assertEquals(3, db.getUploadedQuestionsCount(1));
        assertFalse(db.isThereAnyAssessmentToBeUploaded());
        assertEquals("Assessment uploaded", message().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spoken English Basics has been uploaded", message().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(folder().exists());
        assertTrue(shadowOf(runUploadService(new Intent(context, UploadService.class))).isStoppedBySelf());
        ProgressNotification.notify(context, "Done", 0, 0, 2);
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(401);
        assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
    }

    // A refused answer (a question the portal does not know) stays pending, and so does its assessment.
    @Test
    public void refusedAnswerKeepsTheAssessmentPending() throws Exception {
        signIn();
        storeSubmitted(context, bytes(10), bytes(10));
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        storeAnswer(db, 104, 3, "not in the seed");
        runUploadService(new Intent(context, UploadService.class));
        assertEquals(3, db.getUploadedQuestionsCount(1));
        assertEquals(104, db.getQuestionsOfAssessmentToBeUploaded(1).get(0).getQuestionId());
        assertTrue(db.isThereAnyAssessmentToBeUploaded());
        assertEquals("Assessment not uploaded", message().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(folder().exists());
    }

    // A missing recording resets its question and the assessment's completion, the user is told; once resubmitted it is uploadable again.
    @Test
    public void missingRecordingResetsItsQuestion() throws Exception {
        signIn();
        storeSubmitted(context, null, bytes(10));
        runUploadService(new Intent(context, UploadService.class));
        assertEquals(context.getString(R.string.files_deleted), message().extras.getString(Notification.EXTRA_TEXT));
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        Questions audio = db.getQuestionsOfAssessment(1).get(1);
        assertFalse(audio.isCompleted());
        assertEquals(0, audio.getUserResponseType());
        assertTrue(db.getCompletedAssessments().isEmpty());
        db.setAssessmentCompletion(1, true);
        assertTrue(db.isThereAnyAssessmentToBeUploaded());
    }

    // The pending and uploadable selections, and setAssessmentUploaded refusing while a completed question is pending;
    // a question marked uploaded leaves the same question id of another assessment pending.
    @Test
    public void onlyCompletedAssessmentsWithAllAnswersSentAreMarkedUploaded() throws Exception {
        storeSubmitted(context, bytes(10), bytes(10));
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        Assessment started = new Assessment();
        started.setAssessmentId(2);
        db.insertUpdateAssessment(started);
        storeAnswer(db, 104, 3, null);
        Questions same = new Questions();
        same.setAssessmentId(2);
        same.setQuestionId(101);
        db.insertUpdateQuestion(same);
        assertEquals(1, db.getCompletedAssessments().size());
        assertEquals(1, db.getAssessmentsToBeUploaded().get(0).getAssessmentId());
        assertTrue(db.isThereAnyAssessmentToBeUploaded());
        db.setQuestionUploaded(1, 101);
        db.setQuestionUploaded(1, 102);
        assertFalse(db.setAssessmentUploaded(1));
        db.setQuestionUploaded(1, 103);
        assertTrue(db.setAssessmentUploaded(1));
        assertTrue(db.getCompletedAssessments().isEmpty());
        assertTrue(db.getAssessmentsToBeUploaded().isEmpty());
        assertFalse(db.isThereAnyAssessmentToBeUploaded());
        assertEquals(0, db.getUploadedQuestionsCount(2));
    }
}
