/*
 * Tests AssessmentsListActivity against the portal, whose seed holds three assessments. It covers
 * a failed load and its retry, the expired and low-storage rules on card taps, and a tap that
 * stores the questions and leads through AssessmentIntroActivity and ExoPlayerActivity. openList
 * signs in, builds the list and waits for three items. card forces a layout so view holders exist
 * and returns the card at a position. Both read the list field, so card works only after a test
 * has set it.
 */
package in.qualelix.assessmate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.qualelix.assessmate.Activities.AssessmentIntroActivity;
import in.qualelix.assessmate.Activities.AssessmentQuestionsActivity;
import in.qualelix.assessmate.Activities.AssessmentsListActivity;
import in.qualelix.assessmate.Activities.ExoPlayerActivity;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.stubs.PortalStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AssessmentListTest extends AppTest {

    private AssessmentsListActivity list;

    private AssessmentsListActivity openList() throws Exception {
        signIn();
        list = Robolectric.buildActivity(AssessmentsListActivity.class).setup().get();
        final RecyclerView rv = list.findViewById(R.id.recycle_assessment_list);
        // Polls the main looper until the portal's three assessments are in the adapter.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        return list;
    }

    private View card(int position) {
        RecyclerView rv = list.findViewById(R.id.recycle_assessment_list);
        // An explicit measure and layout at 1080 × 6000 px binds view holders for the adapter's
        // current data. The height leaves room for all three cards, so the lookup for position 2
        // finds one.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // The portal down gives the error layout and a toast; Retry lists GetAssessment from SQLite with percent done; a turn closes the loading dialog
    @Test
    public void listsAssessmentsWithProgressAfterRetry() throws Exception {
        // Question 101 of assessment 1 is marked completed before the list loads. With the seed's
        // three questions, that gives 1 × 100 / 3 = 33 percent on the first card.
        Questions answered = new Questions();
        answered.setAssessmentId(1);
        answered.setQuestionId(101);
        answered.setCompleted(true);
        SQLiteHandler.getInstance(context).insertUpdateQuestion(answered);
        // Stopping the portal makes the first load fail.
        portal.stop();
        signIn();
        list = Robolectric.buildActivity(AssessmentsListActivity.class).setup().get();
        final View error = list.findViewById(R.id.as_list_error_layout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.unable_load_assessment), ShadowToast.getTextOfLatestToast());

        // A new portal gets a new port, so the proxy port property is updated; the proxy host set
        // in AppTest is unchanged.
        portal = PortalStandIn.start(new File("stubs/portal-seed.txt"));
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        list.findViewById(R.id.as_list_bt_retry).performClick();
        final RecyclerView rv = list.findViewById(R.id.recycle_assessment_list);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // The retry hides the error layout again.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Spoken English Basics", text(card(0), R.id.tv_as_list_name));
        assertEquals("33" + list.getString(R.string.percent_completed), text(card(0), R.id.tv_as_list_pcompleted));
        assertEquals("Interview Practice", text(card(1), R.id.tv_as_list_name));
        // Nothing of the second assessment is answered, so it shows 0 percent.
        assertEquals("0" + list.getString(R.string.percent_completed), text(card(1), R.id.tv_as_list_pcompleted));

        // The test binds this socket but never reads from it. The request connects and gets no
        // reply, so the load stays in progress and its loading dialog stays up. The socket closes
        // when the block ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            ActivityController<AssessmentsListActivity> turning = Robolectric.buildActivity(AssessmentsListActivity.class).setup();
            // The loading dialog is the private pd field, read by reflection.
            Dialog loading = ReflectionHelpers.getField(turning.get(), "pd");
            assertTrue(loading.isShowing());
            // Recreating runs the configuration-change path, after which the old activity's dialog
            // must no longer show.
            turning.recreate();
            assertFalse(loading.isShowing());
        }
    }

    // Rules: an expired assessment (isexpired Y) is stored expired, shows Expired and a tap only toasts; low storage shows the dialog
    @Test
    public void expiredCardOnlyToastsAndLowStorageShowsTheDialog() throws Exception {
        openList();
        SQLiteHandler db = SQLiteHandler.getInstance(context);
        // The expired flag is checked in SQLite for assessment 3.
        assertTrue(db.getRequiredAssessments(new ArrayList<>(Arrays.asList(3))).get(0).isExpired());
        assertEquals(list.getString(R.string.expired), text(card(2), R.id.bt_as_list_attempt_now));
        // The dialog count is taken before the tap to prove that the expired card opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        card(2).performClick();
        assertEquals(list.getString(R.string.assessment_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        String tmp = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir points at a missing directory during this tap, and the low-storage dialog
        // is expected under it. The finally block restores the real value so later tests are not
        // affected.
        System.setProperty("java.io.tmpdir", "/no/such/storage");
        try {
            card(0).performClick();
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertEquals(list.getString(R.string.memory_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Exactly one dialog more than before the taps.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    // A tap stores GetAssessment_Questions and opens the intro: description, demo video only with a URL (played from
    // the portal), Continue
    @Test
    public void tapStoresQuestionsAndOpensTheIntro() throws Exception {
        openList();
        card(0).performClick();
        // A one-element array lets the lambda store the started intent.
        final Intent[] started = new Intent[1];
        // Polls because the intro starts only after the question request has been answered.
        waitFor(() -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        List<Questions> questions = SQLiteHandler.getInstance(context).getQuestionsOfAssessment(1);
        assertEquals(3, questions.size());
        // Index 1 is question 102, with response type 2 and a duration of 90.
        assertEquals("Describe the town you live in.", questions.get(1).getQuestion());
        assertEquals(2, questions.get(1).getQuestionResponseType());
        assertEquals(90, questions.get(1).getDuration());

        Intent intro = started[0];
        assertEquals(AssessmentIntroActivity.class.getName(), intro.getComponent().getClassName());
        // The intro is built from the very intent the list started, extras included.
        Activity a = Robolectric.buildActivity(AssessmentIntroActivity.class, intro).setup().get();
        assertEquals("Introduce yourself, describe your town and talk about a hobby.", text(a.getWindow().getDecorView(), R.id.intro_tv_details));
        View video = a.findViewById(R.id.intro_watch_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The URL is carried to the player, and the proxy setting sends its request to the portal.
        assertEquals("http://portal.example/demo/spoken-english.mp4", player.getStringExtra("VideoURL"));
        ActivityController<ExoPlayerActivity> playing = Robolectric.buildActivity(ExoPlayerActivity.class, player).setup();
        // The private player field is read to follow its playback state.
        SimpleExoPlayer exo = ReflectionHelpers.getField(playing.get(), "player");
        List<Integer> states = new ArrayList<>();
        // Runs up to 400 rounds. Each round records any new playback state, advances the main
        // looper 50 ms and sleeps 10 ms, and the loop stops once playback has ended.
        for (int i = 0; i < 400 && exo.getPlaybackState() != Player.STATE_ENDED; i++, Thread.sleep(10)) {
            if (!states.contains(exo.getPlaybackState())) states.add(exo.getPlaybackState());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(states.contains(Player.STATE_READY));
        assertEquals(Player.STATE_ENDED, exo.getPlaybackState());
        // The served clip lasts 1000 ms.
        assertEquals(1000, exo.getDuration());
        assertNull(exo.getPlayerError());
        // The player activity is torn down before the test returns to the intro.
        playing.pause().stop().destroy();
        a.findViewById(R.id.intro_tv_continue).performClick();
        Intent questionsScreen = shadowOf(a).getNextStartedActivity();
        assertEquals(AssessmentQuestionsActivity.class.getName(), questionsScreen.getComponent().getClassName());
        // Continue passes assessment 1 on to the questions screen.
        assertEquals(1, questionsScreen.getIntExtra("AssessmentId", -1));

        // A copy of the intro intent with an empty FileURL must hide the video button.
        Activity noVideo = Robolectric.buildActivity(AssessmentIntroActivity.class,
                new Intent(intro).putExtra("FileURL", "")).setup().get();
        assertEquals(View.GONE, noVideo.findViewById(R.id.intro_watch_video).getVisibility());
    }
}
