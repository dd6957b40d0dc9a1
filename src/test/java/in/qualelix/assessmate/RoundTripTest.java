/*
 * Drives one assessment through the whole app, building each next screen from the intent the
 * previous one started. The path runs list card, intro, questions answered as text, audio and
 * video, review and submit. UploadService is then run and the portal's copies are compared byte
 * for byte, and the result is finally opened under Results with its feedback. The helpers press,
 * click and next keep the order: press idles the main looper after each click so queued work is
 * done before the next step reads state.
 */
package in.qualelix.assessmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;

import in.qualelix.assessmate.Activities.AssessmentIntroActivity;
import in.qualelix.assessmate.Activities.AssessmentQuestionsActivity;
import in.qualelix.assessmate.Activities.AssessmentsListActivity;
import in.qualelix.assessmate.Activities.EvaluatedAssessmentActivity;
import in.qualelix.assessmate.Activities.EvaluatedQuestionsActivity;
import in.qualelix.assessmate.Activities.ReviewAssessmentActivity;
import in.qualelix.assessmate.Activities.VideoRecorderActivity;
import in.qualelix.assessmate.Services.UploadService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1500dp")
public class RoundTripTest extends AppTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Takes the intent the previous activity started off the queue and fully sets up the activity
     * it names.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void click(Activity activity, int id) {
        press(activity.findViewById(id));
    }

    private static void press(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Round trip: listed, opened, answered (text, audio, video), submitted, uploaded byte-identical, then evaluated under Results.
    @Test
    public void assessmentGoesFromTheListToItsEvaluation() throws Exception {
        signIn();
        // Both fields are static and outlive a single test, so they are reset before the flow
        // starts.
        AssessmentQuestionsActivity.WHAT_TO_SUBMIT = -1;
        UploadService.isUploadServiceRunning = false;
        AssessmentsListActivity assessments = Robolectric.buildActivity(AssessmentsListActivity.class).setup().get();
        RecyclerView cards = assessments.findViewById(R.id.recycle_assessment_list);
        // The portal lists three assessments; the first card is the one answered below.
        waitFor(() -> cards.getChildCount() == 3);
        assertEquals("Spoken English Basics", text(cards.getChildAt(0), R.id.tv_as_list_name));
        cards.getChildAt(0).findViewById(R.id.as_list_card).performClick();
        // The card starts the intro only after asynchronous work; peek leaves the intent queued
        // for next to take.
        waitFor(() -> shadowOf(assessments).peekNextStartedActivity() != null);
        AssessmentIntroActivity intro = next(assessments, AssessmentIntroActivity.class);
        assertEquals("Introduce yourself, describe your town and talk about a hobby.", ((TextView) intro.findViewById(R.id.intro_tv_details)).getText().toString());

        click(intro, R.id.intro_tv_continue);
        AssessmentQuestionsActivity questions = next(intro, AssessmentQuestionsActivity.class);
        // Reports successful text-to-speech initialisation to the listener the activity
        // registered.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(questions, R.id.bt_record_text);
        ((TextView) questions.findViewById(R.id.et_write_qna_response)).setText(UploadServiceTest.TEXT);
        click(questions, R.id.tv_qna_next);

        // Both buffers are compared byte for byte with the portal's copies after the upload.
        byte[] audio = UploadServiceTest.bytes(70000), video = UploadServiceTest.bytes(130000);
        // Files are written between starting and stopping recording, at the names read for
        // questions 102 and 103 of assessment 1.
        File folder = new File(context.getFilesDir(), "responses/1");
        click(questions, R.id.bt_record_audio);
        Files.write(new File(folder, "102.aac").toPath(), audio);
        click(questions, R.id.iv_audio_rec);
        click(questions, R.id.tv_qna_next);

        click(questions, R.id.bt_record_video);
        Intent record = shadowOf(questions).getNextStartedActivity();
        // The recorder is built from the intent the questions screen started, and its result
        // intent is passed back as RESULT_OK.
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, record).setup().get();
        click(recorder, R.id.bt_video_record);
        Files.write(new File(folder, "103.mp4").toPath(), video);
        click(recorder, R.id.bt_video_record);
        shadowOf(questions).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        click(questions, R.id.tv_qna_next);
        // After the last question a platform alert dialog asks for confirmation; its positive
        // button opens the review.
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        ReviewAssessmentActivity review = next(questions, ReviewAssessmentActivity.class);
        click(review, R.id.review_submit);
        // The review's confirmation is a support-library dialog, unlike the one after the
        // questions.
        press(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The service runs from the intent the review started, sending all three answers to the
        // portal.
        UploadServiceTest.runUploadService(shadowOf(review).getNextStartedService());
        assertEquals(UploadServiceTest.TEXT, portal.textAnswer(USER, 1, 101));
        assertArrayEquals(audio, portal.fileAnswer(USER, 1, 102));
        assertArrayEquals(video, portal.fileAnswer(USER, 1, 103));

        EvaluatedAssessmentActivity results = Robolectric.buildActivity(EvaluatedAssessmentActivity.class).setup().get();
        RecyclerView rows = results.findViewById(R.id.result_recycle_view);
        // Only assessment 1 was answered, so one result row appears, rated 4.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(4, ((RatingBar) rows.getChildAt(0).findViewById(R.id.rb_as_eval_rating)).getRating(), 0);
        rows.getChildAt(0).findViewById(R.id.bt_ev_as_show_review).performClick();
        EvaluatedQuestionsActivity feedback = next(results, EvaluatedQuestionsActivity.class);
        RecyclerView answers = feedback.findViewById(R.id.eval_quest_recycle_view);
        waitFor(() -> answers.getChildCount() == 3);
        // The three feedback rows appear in question order: text, audio, video.
        assertEquals("Clear sentences, good grammar.", text(answers.getChildAt(0), R.id.tv_ques_eval_feedback));
        assertEquals("Speak a little slower and pause between ideas.", text(answers.getChildAt(1), R.id.tv_ques_eval_feedback));
        assertEquals("Confident and well organised.", text(answers.getChildAt(2), R.id.tv_ques_eval_feedback));
    }
}
