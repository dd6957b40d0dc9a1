/*
 * Exercises ReviewAssessmentActivity for one stored assessment with a text answer, an audio path
 * and a video path. One test walks through listing, playing the video, showing the text, editing
 * an answer through AssessmentQuestionsActivity and feeding the result back. It then submits and
 * checks the saved completion, the rating flag, the UploadService start, the UploadFilesReceiver
 * alarm and the move to PendingUploadsActivity. Finally it checks how the audio row behaves under
 * a strict MediaPlayer and how a reused row is rebound. row and shownText idle the main looper
 * before they read a row, so they see the current binding.
 */
package in.qualelix.assessmate;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import in.qualelix.assessmate.Activities.AssessmentQuestionsActivity;
import in.qualelix.assessmate.Activities.ExoPlayerActivity;
import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Activities.ReviewAssessmentActivity;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Receivers.UploadFilesReceiver;
import in.qualelix.assessmate.Services.UploadService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewTest extends AppTest {

    /**
     * Idles first so pending layout is done; the row must be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private View row(Activity a, int position, int id) {
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recycle_review_assessment_list);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Row 0 holds the text answer, so tapping its play button opens an alert dialog whose message
     * is that answer.
     */
    private String shownText(Activity a) {
        row(a, 0, R.id.iv_rev_ques_play).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Answers listed, video played, text shown; an edit reloads the list; Submit completes, uploads, schedules the retry, opens Pending uploads;
    // audio that failed to prepare can be tapped again; a reused row shows its own question collapsed
    @Test
    public void reviewsEditsAndSubmits() throws Exception {
        // Clears the static flag so a value left by another test does not change whether
        // submitting starts the service.
        UploadService.isUploadServiceRunning = false;
        SQLiteHandler db = QuestionsTest.storeAssessment(context);
        // Answers go to rows 0 to 2 as type 3 text, type 2 with an .aac path and type 1 with an
        // .mp4 path.
        QuestionsTest.answer(db, 0, 3, "I am Asha.");
        QuestionsTest.answer(db, 1, 2, "/answers/102.aac");
        QuestionsTest.answer(db, 2, 1, "/answers/103.mp4");
        Intent start = new Intent(context, ReviewAssessmentActivity.class).putExtra("AssessmentId", 1);
        ReviewAssessmentActivity review = Robolectric.buildActivity(ReviewAssessmentActivity.class, start).setup().get();
        RecyclerView rv = review.findViewById(R.id.recycle_review_assessment_list);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(QuestionsTest.TEXTS[2], ((TextView) row(review, 2, R.id.tv_rev_ques)).getText().toString());

        // The stored .mp4 path is passed unchanged as VideoURL.
        row(review, 2, R.id.iv_rev_ques_play).performClick();
        Intent player = shadowOf(review).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("/answers/103.mp4", player.getStringExtra("VideoURL"));
        assertEquals("I am Asha.", shownText(review));

        // Editing starts AssessmentQuestionsActivity for a result, with EDIT_QUESTION_RESPONSE,
        // the edit_response flag and question number 0.
        row(review, 0, R.id.iv_rev_ques_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(AssessmentQuestionsActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(ReviewAssessmentActivity.EDIT_QUESTION_RESPONSE, edit.requestCode);
        assertTrue(edit.intent.getBooleanExtra("edit_response", false));
        assertEquals(0, edit.intent.getIntExtra("QuestionNumber", -1));
        AssessmentQuestionsActivity questions = Robolectric.buildActivity(AssessmentQuestionsActivity.class, edit.intent).setup().get();
        QuestionsTest.speechReady();
        ((EditText) questions.findViewById(R.id.et_write_qna_response)).setText("I am Asha Patil.");
        // Next in edit mode ends with RESULT_OK; delivering that result to the review screen
        // reloads the list, so row 0 shows the new text.
        questions.findViewById(R.id.tv_qna_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());
        shadowOf(review).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals("I am Asha Patil.", shownText(review));

        // Submitting opens a confirmation dialog, and only its positive button completes the
        // assessment.
        review.findViewById(R.id.review_submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirmation before the saved state is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, db.getCompletedAssessments().get(0).getAssessmentId());
        assertTrue(context.getSharedPreferences("av_pref", Context.MODE_PRIVATE).getBoolean("should_ask_for_rating", false));
        assertEquals(UploadService.class.getName(), shadowOf(review.getApplication()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(UploadFilesReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The retry alarm must fire more than 50 minutes from now, that is 50 × 60 × 1000 =
        // 3,000,000 ms.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50 * 60 * 1000);
        assertEquals(PendingUploadsActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());

        // Runs AsyncTasks inline, so their work finishes within each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A player called in a wrong state fails, as on a device
        ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The second tap shows the row still responds after the first attempt; the latest toast
        // must be the audio_playing_error string.
        row(review, 1, R.id.iv_rev_ques_play).performClick();
        row(review, 1, R.id.iv_rev_ques_play).performClick();
        assertEquals(review.getString(R.string.audio_playing_error), ShadowToast.getTextOfLatestToast());
        // Row 0 is expanded, then rebound as position 1 the way a recycled view is; maxLines back
        // at 4 shows each bind resets the expanded state.
        RecyclerView.ViewHolder first = rv.findViewHolderForAdapterPosition(0);
        first.itemView.findViewById(R.id.layout_rev_ques_more).performClick();
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(first, 1);
        assertEquals(4, ((TextView) first.itemView.findViewById(R.id.tv_rev_ques)).getMaxLines());
    }
}
