/*
 * Checks the Results screens against the test portal. Answers are posted the way UploadService
 * posts them, through MultipartUtility, before EvaluatedAssessmentActivity or
 * EvaluatedQuestionsActivity is opened. The tests then check the list rows, the rows saved in
 * SQLite, the error, retry and empty states, and how each response type is shown or played. Both
 * screens fill asynchronously, so each test waits on the child count of the RecyclerView before it
 * reads any row.
 */
package in.qualelix.assessmate;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import in.qualelix.assessmate.Activities.AssessmentsListActivity;
import in.qualelix.assessmate.Activities.EvaluatedAssessmentActivity;
import in.qualelix.assessmate.Activities.EvaluatedQuestionsActivity;
import in.qualelix.assessmate.Activities.ExoPlayerActivity;
import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.EvaluatedQuestions;
import in.qualelix.assessmate.Utilities.API;
import in.qualelix.assessmate.Utilities.MultipartUtility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets the RecyclerView lay out every row, so getChildCount reaches the expected
 * count and getChildAt can reach each row.
 */
@Config(qualifiers = "h1500dp")
public class ResultsTest extends AppTest {

    /**
     * These 3000 bytes go up as the audio answer and are later compared with the downloaded .aac
     * file.
     */
    private final byte[] audio = UploadServiceTest.bytes(3000);

    /** Puts one answer at the portal the way UploadService sends it. */
    private void send(int assessmentId, int questionId, int type, String text, byte[] file) throws IOException {
        // Each call is one multipart request to the answer endpoint; Offset "0" sends the file in
        // one piece from its start.
        MultipartUtility multipart = new MultipartUtility(API.UPLOAD_ASSESSMENT_ANSWER, API.CHARSET);
        multipart.addFormField("UserId", USER + "");
        multipart.addFormField("AssessmentId", assessmentId + "");
        multipart.addFormField("QuestionId", questionId + "");
        multipart.addFormField("ResponseType", type + "");
        multipart.addFormField("TextResponse", text);
        multipart.addFormField("Offset", "0");
        // Text answers carry no file; a file answer goes in a "File" chunk part named by its
        // question id.
        if (file != null)
            multipart.addChunksPart("File", questionId + "", file);
        multipart.finish();
    }

    /**
     * Assessment 1 gets question 101 as type 3 text, 102 as type 2 audio (3000 bytes) and 103 as
     * type 1 with 10 bytes; the feedback test shows these as text, audio and video rows.
     */
    private void sendAssessmentOne() throws IOException {
        send(1, 101, 3, UploadServiceTest.TEXT, null);
        send(1, 102, 2, null, audio);
        send(1, 103, 1, null, UploadServiceTest.bytes(10));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Results saved and listed; an evaluated one shows its rating and Review, an unevaluated one does not.
    @Test
    public void resultsListEvaluatedAndUnevaluatedAssessments() throws Exception {
        // Assessment 1 gets answers to three questions and assessment 2 to two text questions, so
        // the list should hold one evaluated row and one waiting row.
        signIn();
        sendAssessmentOne();
        send(2, 201, 3, "I like people.", null);
        send(2, 202, 3, "Patience, care, speed.", null);
        EvaluatedAssessmentActivity activity = Robolectric.buildActivity(EvaluatedAssessmentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.result_recycle_view);
        // Waits until both rows are bound, because the list is filled only after the portal
        // answers.
        waitFor(() -> list.getChildCount() == 2);
        // Reading evaluated_by from SQLite shows the results were saved, not only displayed.
        assertEquals("Ravi Mehta", SQLiteHandler.getInstance(context).getReadableDatabase()
                .compileStatement("SELECT evaluated_by FROM evaluated_assessment WHERE assessment_id = 1").simpleQueryForString());

        View evaluated = list.getChildAt(0), waiting = list.getChildAt(1);
        assertEquals("Spoken English Basics", text(evaluated, R.id.tv_ev_as_name));
        // A delta of 0 requires the rating to be exactly 4.
        assertEquals(4, ((RatingBar) evaluated.findViewById(R.id.rb_as_eval_rating)).getRating(), 0);
        assertEquals("Interview Practice", text(waiting, R.id.tv_ev_as_name));
        // An unevaluated row relabels and disables its button and hides its rating bar.
        assertEquals("Not yet evaluated", text(waiting, R.id.bt_ev_as_show_review));
        assertFalse(waiting.findViewById(R.id.bt_ev_as_show_review).isEnabled());
        assertEquals(View.GONE, waiting.findViewById(R.id.rb_as_eval_rating).getVisibility());

        assertEquals("Review", text(evaluated, R.id.bt_ev_as_show_review));
        // Only the evaluated row's button opens the feedback screen, with EvAssessmentId set to
        // its assessment id.
        evaluated.findViewById(R.id.bt_ev_as_show_review).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(EvaluatedQuestionsActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(1, review.getIntExtra("EvAssessmentId", -1));
    }

    // The server down shows the error and retry loads; no results offer the assessments and the pending uploads.
    @Test
    public void resultsRetryAfterAnErrorAndEmptyStateButtons() throws Exception {
        signIn();
        // With the HTTP proxy port set to 1 the request fails, so the screen shows the error
        // layout and the toast.
        System.setProperty("http.proxyPort", "1");
        EvaluatedAssessmentActivity activity = Robolectric.buildActivity(EvaluatedAssessmentActivity.class).setup().get();
        View error = activity.findViewById(R.id.result_error_layout), empty = activity.findViewById(R.id.no_result_layout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Unable to load results", ShadowToast.getTextOfLatestToast());

        // Restoring the portal's port lets the retry succeed; no answers were posted, so the empty
        // layout appears and the error layout is hidden.
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        activity.findViewById(R.id.result_bt_retry).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        // Each empty-state button starts its own screen, checked one after the other from the
        // started-activity queue.
        activity.findViewById(R.id.bt_no_result_assessment).performClick();
        assertEquals(AssessmentsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bt_no_result_pending).performClick();
        assertEquals(PendingUploadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Feedback saved and listed with rating, "more" expands it; responses shown (text), played (video) and downloaded and played (audio).
    @Test
    public void feedbackListedAndResponsesPlayed() throws Exception {
        signIn();
        sendAssessmentOne();
        EvaluatedQuestionsActivity activity = Robolectric.buildActivity(EvaluatedQuestionsActivity.class,
                new Intent(context, EvaluatedQuestionsActivity.class).putExtra("EvAssessmentId", 1)).setup().get();
        RecyclerView list = activity.findViewById(R.id.eval_quest_recycle_view);
        // One row per answered question of assessment 1, so three rows.
        waitFor(() -> list.getChildCount() == 3);
        // The feedback is also saved; index 1 holds question 102's feedback.
        ArrayList<EvaluatedQuestions> saved = SQLiteHandler.getInstance(context).getEvaluatedQuestions(1);
        assertEquals(3, saved.size());
        assertEquals("Speak a little slower and pause between ideas.", saved.get(1).getEvaluationFeedback());

        // Rows follow question order: 101 text, 102 audio, 103 video.
        View text = list.getChildAt(0), audioRow = list.getChildAt(1), video = list.getChildAt(2);
        assertEquals("Clear sentences, good grammar.", text(text, R.id.tv_ques_eval_feedback));
        assertEquals(4, ((RatingBar) text.findViewById(R.id.ev_ques_rating)).getRating(), 0);
        TextView feedback = audioRow.findViewById(R.id.tv_ques_eval_feedback);
        // Feedback starts collapsed to 2 lines; tapping "more" sets maxLines to Integer.MAX_VALUE,
        // and idling first runs any work the click queued.
        assertEquals(2, feedback.getMaxLines());
        audioRow.findViewById(R.id.layout_ev_ques_more).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.MAX_VALUE, feedback.getMaxLines());

        // A text response opens an alert dialog whose message is the text that was sent.
        text.findViewById(R.id.iv_ev_ques_play).performClick();
        assertEquals(UploadServiceTest.TEXT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        video.findViewById(R.id.iv_ev_ques_play).performClick();
        Intent exo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), exo.getComponent().getClassName());
        // A video response opens ExoPlayerActivity with a URL built from the user, assessment and
        // question ids.
        assertEquals("http://portal.example/answers/1001/1/103", exo.getStringExtra("VideoURL"));

        // Every media source gets a 1000 ms duration with no preparation delay, so the player can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioRow.findViewById(R.id.iv_ev_ques_play).performClick();
        // Waits until the audio dialog with its timer view is showing, which happens after the
        // download.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_audio_timer) != null);
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        // The downloaded .aac file in the cache directory must match the 3000 uploaded bytes
        // exactly.
        File[] downloaded = context.getCacheDir().listFiles((dir, name) -> name.endsWith(".aac"));
        assertArrayEquals(audio, Files.readAllBytes(downloaded[0].toPath()));
        player.dismiss();
    }
}
