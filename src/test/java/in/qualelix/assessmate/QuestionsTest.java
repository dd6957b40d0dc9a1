/*
 * Walks AssessmentQuestionsActivity through assessment 1, which storeAssessment writes directly to
 * SQLite, while answer fills single responses beforehand. Robolectric shadows replace the device
 * services. speechReady makes the last TextToSpeech instance ready, speech results are injected as
 * Bundles, and MediaRecorder is either the default shadow or ShadowFailingRecorder. The test
 * writes recorded files itself at the paths the screen chose. The tests check saved responses,
 * dialogs, back navigation and what is released on teardown.
 */
package in.qualelix.assessmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.qualelix.assessmate.Activities.AssessmentQuestionsActivity;
import in.qualelix.assessmate.Activities.ReviewAssessmentActivity;
import in.qualelix.assessmate.Activities.VideoRecorderActivity;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.Model.Questions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionsTest extends AppTest {

    /**
     * Question texts in stored order: index i belongs to question 101 + i, and the tests compare
     * spoken and shown text against them.
     */
    static final String[] TEXTS = {"Write three sentences about yourself.", "Describe the town you live in.",
            "Show and talk about something you like to do."};

    /** Stores the seed's assessment 1 (text, audio, video question) as a tap on its card does. */
    static SQLiteHandler storeAssessment(Context context) {
        // A static field on the activity, reset so that a value from an earlier test can't carry
        // into this one.
        AssessmentQuestionsActivity.WHAT_TO_SUBMIT = -1;
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        Assessment a = new Assessment();
        a.setAssessmentId(1);
        a.setTotalQuestion(3);
        a.setLanguageCode("en");
        db.insertUpdateAssessment(a);
        // Question i gets id 101 + i, response type 3 - i and 60 × (i + 1) seconds. That makes 101
        // type 3 for 60 s, 102 type 2 for 120 s and 103 type 1 for 180 s, matching the text, audio
        // and video answers the first test saves.
        for (int i = 0; i < 3; i++) {
            Questions q = new Questions();
            q.setAssessmentId(1);
            q.setQuestionId(101 + i);
            q.setQuestion(TEXTS[i]);
            q.setQuestionResponseType(3 - i);
            q.setDuration(60 * (i + 1));
            db.insertUpdateQuestion(q);
        }
        return db;
    }

    /**
     * Reads the questions back, picks one by its list position and stores it as completed with the
     * given answer kind and response.
     */
    static void answer(SQLiteHandler db, int index, int type, String response) {
        Questions q = db.getQuestionsOfAssessment(1).get(index);
        q.setUserResponseType(type);
        q.setResponse(response);
        q.setCompleted(true);
        db.updateUserQuestionResponse(q);
    }

    /** The speech engine reports itself ready; returns its shadow. */
    static ShadowTextToSpeech speechReady() {
        // Takes the engine the activity created last; the tests read the spoken question only
        // after this onInit call.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * Packs recognized text the way SpeechRecognizer results arrive, under RESULTS_RECOGNITION.
     */
    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Questions spoken and shown; text dictated ("clear all") and typed, audio and video recorded, all saved; the last opens Review
    @Test
    public void answersTextAudioAndVideoThenOffersReview() throws Exception {
        SQLiteHandler db = storeAssessment(context);
        Intent start = new Intent(context, AssessmentQuestionsActivity.class).putExtra("AssessmentId", 1);
        AssessmentQuestionsActivity q = Robolectric.buildActivity(AssessmentQuestionsActivity.class, start).setup().get();
        // No answers are stored, so there is no resume dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowTextToSpeech tts = speechReady();
        assertEquals(TEXTS[0], tts.getLastSpokenText());
        assertEquals(TEXTS[0], text(q, R.id.tv_qna_question));

        q.findViewById(R.id.bt_record_text).performClick();
        q.findViewById(R.id.iv_qna_mic).performClick();
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // A partial result is written into the answer field; the trim allows surrounding spaces.
        speech.triggerOnPartialResults(heard("I like cricket"));
        EditText typed = q.findViewById(R.id.et_write_qna_response);
        assertEquals("I like cricket", typed.getText().toString().trim());
        // Hearing the phrase clear all empties the field instead of adding to it.
        speech.triggerOnPartialResults(heard("Clear All"));
        assertEquals("", typed.getText().toString());
        typed.setText("I am Asha.");
        // Next saves the typed text and moves on to question 102.
        q.findViewById(R.id.tv_qna_next).performClick();

        assertEquals(TEXTS[1], tts.getLastSpokenText());
        q.findViewById(R.id.bt_record_audio).performClick();
        // The private recorder field is read by reflection so its shadow state can be checked.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(q, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The audio path follows responses/<assessment id>/<question id>.aac under the files
        // directory.
        File audio = new File(context.getFilesDir(), "responses/1/102.aac");
        assertEquals(audio.getAbsolutePath(), recorder.getOutputPath());
        // The same image button stops the recording.
        q.findViewById(R.id.iv_audio_rec).performClick();
        // The test supplies the file content at the recorder's path before Next.
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        q.findViewById(R.id.tv_qna_next).performClick();

        assertEquals(TEXTS[2], tts.getLastSpokenText());
        q.findViewById(R.id.bt_record_video).performClick();
        Intent recording = shadowOf(q).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), recording.getComponent().getClassName());
        assertEquals(1, recording.getIntExtra("AssessmentId", -1));
        assertEquals(103, recording.getIntExtra("QuestionId", -1));
        // 180000 = 180 s × 1000, question 103's duration of 60 × 3 seconds in milliseconds.
        assertEquals(180000, recording.getIntExtra("Time", -1));
        VideoRecorderActivity camera = Robolectric.buildActivity(VideoRecorderActivity.class, recording).setup().get();
        // The first click starts recording and the second stops it, after which the activity holds
        // a result intent with the file path.
        camera.findViewById(R.id.bt_video_record).performClick();
        camera.findViewById(R.id.bt_video_record).performClick();
        Intent result = shadowOf(camera).getResultIntent();
        File video = new File(context.getFilesDir(), "responses/1/103.mp4");
        assertEquals(video.getAbsolutePath(), result.getStringExtra("FilePath"));
        Files.write(video.toPath(), new byte[]{4, 5, 6});
        // Hands the result back to the questions screen as if the recorder activity had returned.
        shadowOf(q).receiveResult(recording, Activity.RESULT_OK, result);
        q.findViewById(R.id.tv_qna_next).performClick();

        List<Questions> saved = db.getQuestionsOfAssessment(1);
        assertEquals("I am Asha.", saved.get(0).getResponse());
        // Saved kinds are 3 for text, 2 for audio and 1 for video, and the audio and video answers
        // hold absolute file paths.
        assertEquals(3, saved.get(0).getUserResponseType());
        assertEquals(audio.getAbsolutePath(), saved.get(1).getResponse());
        assertEquals(2, saved.get(1).getUserResponseType());
        assertEquals(video.getAbsolutePath(), saved.get(2).getResponse());
        assertEquals(1, saved.get(2).getUserResponseType());
        // All three questions count as completed.
        assertEquals(3, db.getCompletedQuestionsCount(1));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(q.getString(R.string.assessment_completed), shadowOf(done).getTitle());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent review = shadowOf(q).getNextStartedActivity();
        assertEquals(ReviewAssessmentActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(1, review.getIntExtra("AssessmentId", -1));
    }

    // Rules: answers stored offer the resume dialog, Yes resumes at the first unanswered; Back steps to the previous answer, then leaves
    @Test
    public void resumesAtTheFirstUnansweredAndBackStepsBack() {
        SQLiteHandler db = storeAssessment(context);
        // Question 101 is answered in advance, so opening the screen offers to resume.
        answer(db, 0, 3, "I am Asha.");
        Intent start = new Intent(context, AssessmentQuestionsActivity.class).putExtra("AssessmentId", 1);
        AssessmentQuestionsActivity q = Robolectric.buildActivity(AssessmentQuestionsActivity.class, start).setup().get();
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(q.getString(R.string.resume_assessment), shadowOf(resume).getMessage());
        // Yes resumes at the first unanswered question, 102.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowTextToSpeech tts = speechReady();
        assertEquals(TEXTS[1], tts.getLastSpokenText());

        // Back shows question 101 again with its stored text refilled; a second Back, from the
        // first question, finishes the screen.
        q.onBackPressed();
        assertEquals(TEXTS[0], tts.getLastSpokenText());
        assertEquals("I am Asha.", text(q, R.id.et_write_qna_response));
        q.onBackPressed();
        assertTrue(q.isFinishing());
    }

    // Rules: in edit mode a confirmed switch of kind, backed out of, keeps the stored answer; leaving releases speech
    @Test
    public void editBackedOutKeepsTheStoredAnswerAndLeavingReleasesSpeech() throws Exception {
        SQLiteHandler db = storeAssessment(context);
        Questions second = db.getQuestionsOfAssessment(1).get(1);
        second.setQuestionResponseType(4);
        db.insertUpdateQuestion(second);
        // A real audio file backs the stored answer, so the test can check that it still exists
        // after backing out.
        File audio = new File(context.getFilesDir(), "responses/1/102.aac");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        answer(db, 1, 2, audio.getAbsolutePath());
        // edit_response with QuestionNumber 1 opens straight at the second question, as the spoken
        // text confirms.
        Intent edit = new Intent(context, AssessmentQuestionsActivity.class).putExtra("AssessmentId", 1)
                .putExtra("edit_response", true).putExtra("QuestionNumber", 1);
        ActivityController<AssessmentQuestionsActivity> controller = Robolectric.buildActivity(AssessmentQuestionsActivity.class, edit).setup();
        AssessmentQuestionsActivity q = controller.get();
        ShadowTextToSpeech tts = speechReady();
        assertEquals(TEXTS[1], tts.getLastSpokenText());

        q.findViewById(R.id.bt_record_video).performClick();
        // Confirming the switch to video starts the recorder screen, and backing out returns
        // without a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(VideoRecorderActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
        q.onBackPressed();
        // Both the file and its stored path survive.
        assertTrue(audio.exists());
        assertEquals(audio.getAbsolutePath(), db.getQuestionsOfAssessment(1).get(1).getResponse());

        // A full teardown must shut down text-to-speech and destroy the speech recognizer.
        controller.pause().stop().destroy();
        assertTrue(tts.isShutdown());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    /** A microphone in use elsewhere fails to start; stop fails when nothing was recorded yet, as right after start. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can switch it while Robolectric creates the shadow instances.
         */
        static boolean busy;

        @Implementation
        protected void start() {
            // Fails only while busy is set; otherwise start does nothing.
            if (busy) throw new RuntimeException("start failed");
        }

        @Implementation
        protected void stop() {
            // Stop fails every time, whatever was recorded.
            throw new RuntimeException("no data");
        }
    }

    // Rules: a recorder that can't start or stop is released, submit stays usable and nothing counts as recorded
    @Test
    @Config(shadows = ShadowFailingRecorder.class)
    public void recorderFailuresReleaseItAndKeepSubmit() {
        SQLiteHandler db = storeAssessment(context);
        answer(db, 0, 3, "I am Asha.");
        Intent start = new Intent(context, AssessmentQuestionsActivity.class).putExtra("AssessmentId", 1);
        AssessmentQuestionsActivity q = Robolectric.buildActivity(AssessmentQuestionsActivity.class, start).setup().get();
        // Yes on the resume dialog moves to question 102, the audio one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        speechReady();
        View submit = q.findViewById(R.id.tv_qna_next);

        // With start failing, the recorder field must end up null, an audio error must be toasted
        // and the button label must be reset.
        ShadowFailingRecorder.busy = true;
        q.findViewById(R.id.bt_record_audio).performClick();
        assertNull(ReflectionHelpers.getField(q, "mRecorder"));
        assertEquals(q.getString(R.string.audio_error), ShadowToast.getTextOfLatestToast());
        assertEquals(q.getString(R.string.rec_audio), text(q, R.id.bt_record_audio));
        // Submit keeps its click listener after the failure.
        assertNotNull(shadowOf(submit).getOnClickListener());

        // Start now succeeds through the image button, and the next click's stop throws yet must
        // still release the recorder.
        ShadowFailingRecorder.busy = false;
        q.findViewById(R.id.iv_audio_rec).performClick();
        assertNotNull(ReflectionHelpers.getField(q, "mRecorder"));
        q.findViewById(R.id.iv_audio_rec).performClick();
        assertNull(ReflectionHelpers.getField(q, "mRecorder"));
        assertNotNull(shadowOf(submit).getOnClickListener());
        // The timer stays at 00:00, since nothing counts as recorded.
        assertEquals("00:00", text(q, R.id.tv_qna_aud_timer));
        // With no recording, submit only toasts give_response and question 102 stays incomplete.
        submit.performClick();
        assertEquals(q.getString(R.string.give_response), ShadowToast.getTextOfLatestToast());
        assertFalse(db.getQuestionsOfAssessment(1).get(1).isCompleted());
    }
}
