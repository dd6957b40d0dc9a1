/*
 * Checks HomeActivity after a sign-in saved in av_pref: its greeting, where each of its four
 * buttons leads, and when the rating dialog appears. That dialog is driven by the
 * should_ask_for_rating and rated_app flags in the same preferences.
 */
package in.qualelix.assessmate;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import in.qualelix.assessmate.Activities.AssessmentsListActivity;
import in.qualelix.assessmate.Activities.EvaluatedAssessmentActivity;
import in.qualelix.assessmate.Activities.HomeActivity;
import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    // Home greets the user and opens assessments, pending uploads, results and settings.
    @Test
    public void homeOpensTheFourScreens() {
        // The greeting reads the signed-in user's name, so av_pref must be filled before the
        // activity is built.
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.welcome_user, "Asha Patil"),
                ((TextView) home.findViewById(R.id.tv_home_name)).getText().toString());
        // Parallel arrays: clicking buttons[i] must start screens[i].
        int[] buttons = {R.id.bt_home_assessments, R.id.bt_home_pending, R.id.bt_home_results, R.id.bt_home_settings};
        Class<?>[] screens = {AssessmentsListActivity.class, PendingUploadsActivity.class,
                EvaluatedAssessmentActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // This is checked before each click, so the first three buttons leave Home open; only
            // after the settings click does the last assertion find it finishing.
            assertFalse(home.isFinishing());
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(home.isFinishing());
        // Without the rating flag, no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // After a submit (should_ask_for_rating) the rating dialog shows once; never once rated.
    @Test
    public void asksForRatingOnceAfterSubmit() {
        signIn();
        SharedPreferences sp = context.getSharedPreferences("av_pref", 0);
        sp.edit().putBoolean("should_ask_for_rating", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertNotNull(rating.findViewById(R.id.dialog_rating_bar));
        // The flag is cleared when the dialog shows, which is what limits it to once.
        assertFalse(sp.getBoolean("should_ask_for_rating", true));
        home.pause().resume();
        // Pausing and resuming must not build a second dialog, so the latest dialog is still the
        // first one.
        assertSame(rating, ShadowDialog.getLatestDialog());

        // A set rated_app wins over a set should_ask_for_rating, so the new Home shows no new
        // dialog.
        sp.edit().putBoolean("should_ask_for_rating", true).putBoolean("rated_app", true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertSame(rating, ShadowDialog.getLatestDialog());
    }
}
