/*
 * Checks that LoginActivity signs a referred user in from encrypted referral data and opens
 * HomeActivity. The data arrives either as the "Data" extra at launch or through the
 * install-referrer broadcast while the activity is already open. referral builds each payload,
 * startWithData launches the activity with it, and assertSignedInAndHomeOpened checks the outcome
 * in preferences, in Values and in the next started activity. Bad payloads must leave the activity
 * open with nobody signed in.
 */
package in.qualelix.assessmate;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import in.qualelix.assessmate.Activities.HomeActivity;
import in.qualelix.assessmate.Activities.LoginActivity;
import in.qualelix.assessmate.Utilities.EncryptDecrypt;
import in.qualelix.assessmate.Utilities.Values;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReferralTest extends AppTest {

    /**
     * Encrypts the "&"-joined fields with a key generated from the fixed key string, then
     * hex-encodes the result, giving the form both the extra and the broadcast carry.
     */
    private static String referral(String data) throws Exception {
        return EncryptDecrypt.toHex(EncryptDecrypt.encryptMsg(data,
                EncryptDecrypt.generateKey("REFERRAL_KEY_PLACEHOLDER")));
    }

    private LoginActivity startWithData(String data) {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("Data", data);
        // setup() drives the activity through create, start and resume, so it has already handled
        // the extra before the assertions run.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * A user_id default of -1 tells an unset id apart from a stored one; "referrer" must be null
     * afterwards because reading it consumes it.
     */
    private void assertSignedInAndHomeOpened(LoginActivity login) {
        SharedPreferences sp = context.getSharedPreferences("av_pref", 0);
        assertEquals(USER, sp.getLong("user_id", -1));
        assertEquals("Asha Patil", sp.getString("name", null));
        assertEquals(USER, Values.USER_ID);
        assertNull(sp.getString("referrer", null));
        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // LoginActivity started with extra Data signs the referred user in.
    @Test
    public void referralDataSignsIn() throws Exception {
        // Three fields: id 1001, a display name, and a picture path that is expected back as
        // "profile_pic".
        LoginActivity login = startWithData(referral("1001&Asha Patil&pictures/1001.jpg"));
        assertSignedInAndHomeOpened(login);
        assertEquals("pictures/1001.jpg", context.getSharedPreferences("av_pref", 0).getString("profile_pic", null));
    }

    // The install-referrer broadcast saves "referrer" and the open LoginActivity signs in with it.
    @Test
    public void installReferrerBroadcastSignsIn() throws Exception {
        // The activity starts with no extra, so a sign-in can only come from the broadcast.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String data = referral("1001&Asha Patil");
        // setPackage makes the broadcast explicit to this app's package, so the app's own receiver
        // gets it.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", data));
        // Idling the main looper delivers the broadcast and runs its handlers before the checks.
        shadowOf(getMainLooper()).idle();
        assertSignedInAndHomeOpened(login);
    }

    // Referral rule: data without "&" or that does not decrypt signs no one in, and the referrer is cleared.
    @Test
    public void badReferralDataIsDropped() throws Exception {
        // The three inputs are a valid ciphertext whose text has no "&", hex that the test expects
        // not to decrypt, and text that is not hex at all.
        for (String data : new String[]{referral("1001 Asha Patil"), "00112233", "not hex"}) {
            LoginActivity login = startWithData(data);
            SharedPreferences sp = context.getSharedPreferences("av_pref", 0);
            // Each bad input leaves the activity open with no next activity, no stored user id and
            // no saved referrer.
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertEquals(-1, sp.getLong("user_id", -1));
            assertNull(sp.getString("referrer", null));
        }
    }
}
