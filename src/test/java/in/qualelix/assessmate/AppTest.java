package in.qualelix.assessmate;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import in.qualelix.assessmate.Utilities.Values;
import in.qualelix.assessmate.stubs.PortalStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh portal stand-in for each test, reached through the JVM's proxy
 * setting as the README's start command does, and the seed's user signed in unless a test says
 * otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The seed's user (stubs/portal-seed.txt): login asha, password asha123. */
    protected static final long USER = 1001;

    protected PortalStandIn portal;
    protected Context context;

    @Before
    public void startPortal() throws Exception {
        portal = PortalStandIn.start(new File("stubs/portal-seed.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        context = RuntimeEnvironment.getApplication();
        Values.USER_ID = -1;
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Saves the seed's user in av_pref the way a sign-in does. */
    protected void signIn() {
        context.getSharedPreferences("av_pref", Context.MODE_PRIVATE).edit()
                .putLong("user_id", USER).putString("name", "Asha Patil").commit();
    }

    /** Runs the main looper, where Volley delivers, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting");
    }
}
