/*
 * Tests LoginActivity against the portal that AppTest starts: a good sign-in, each failure path,
 * the password visibility toggle and the forgot-password link. The login helper builds a fresh
 * activity per attempt, types both fields and clicks the button. Each attempt's outcome is then
 * read from toasts, from av_pref and from that attempt's started activities.
 */
package in.qualelix.assessmate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import in.qualelix.assessmate.Activities.HomeActivity;
import in.qualelix.assessmate.Activities.LoginActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /**
     * Each call builds a new activity, and earlier attempts stay alive, which lets a test inspect
     * one of them later.
     */
    private LoginActivity login(String id, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_userid)).setText(id);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    /**
     * Polls with the main looper running, since a server reply arrives through it.
     */
    private void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // The seed user signs in; av_pref holds id, name and picture; Home opens.
    @Test
    public void signInSavesTheUserAndOpensHome() throws Exception {
        final LoginActivity login = login("asha", "asha123");
        // Finishing is the sign that the server reply was handled, which can take several looper
        // turns.
        waitFor(login::isFinishing);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences sp = context.getSharedPreferences("av_pref", 0);
        assertEquals(USER, sp.getLong("user_id", -1));
        assertEquals("Asha Patil", sp.getString("name", null));
        assertEquals("pictures/1001.jpg", sp.getString("profile_pic", null));
    }

    // Sign-in error paths: empty fields, wrong password (ServerMessage), server down; no one signed in.
    @Test
    public void signInErrorsToastAndStayOnLogin() throws Exception {
        // Empty fields are toasted at once with no looper run, so this check happens before any
        // request is sent.
        login("", "asha123");
        assertEquals(context.getString(R.string.enter_username), ShadowToast.getTextOfLatestToast());
        login("asha", "");
        assertEquals(context.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        LoginActivity wrong = login("asha", "nope");
        // Compared literally, as the portal sends it.
        waitForToast("Wrong user name or password");
        // With the portal stopped the request fails, and the unable_to_connect string is toasted
        // instead.
        portal.stop();
        login("asha", "asha123");
        waitForToast(context.getString(R.string.unable_to_connect));
        assertFalse(wrong.isFinishing());
        // -1 is the default passed in, so no user id was ever saved.
        assertEquals(-1, context.getSharedPreferences("av_pref", 0).getLong("user_id", -1));
    }

    // Show/hide toggles the input type and label; forgot password opens the partner app's store page.
    @Test
    public void showPasswordAndForgotPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_login_password);
        TextView show = login.findViewById(R.id.tv_login_show);
        show.performClick();
        // The two raw input-type values alternate with each click, along with the label.
        assertEquals(144, password.getInputType());
        assertEquals(login.getString(R.string.hide), show.getText().toString());
        show.performClick();
        assertEquals(129, password.getInputType());
        assertEquals(login.getString(R.string.show), show.getText().toString());

        login.findViewById(R.id.tv_login_forgot).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper before reading started activities, since the click's effects may
        // be queued there.
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lurningo.android", store.getDataString());
        // Exactly one activity was started by the dialog.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
