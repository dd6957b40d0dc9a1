/*
 * Checks that the package's launch intent targets LoginActivity and that the sign-in screen built
 * from it inflates its login button.
 */
package in.qualelix.assessmate;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import in.qualelix.assessmate.Activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LauncherTest extends AppTest {

    @Test
    public void launcherStartsTheSignInScreen() {
        // Resolved from the manifest, the way a home screen launches the app.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull(login.findViewById(R.id.bt_login));
    }
}
