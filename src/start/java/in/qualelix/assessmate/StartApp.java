package in.qualelix.assessmate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import in.qualelix.assessmate.stubs.PortalStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -q test-compile exec:exec): the portal stand-in on a free loopback port,
 * the JVM's proxy setting pointing the app's HTTP at it, and the launcher activity started under
 * Robolectric, the app's host here, printing the texts the screen shows. With START_USER and
 * START_PASSWORD set in the environment it also signs in and prints the screen that opens. It is
 * no test: JUnit only hosts Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        PortalStandIn portal = PortalStandIn.start(new File("stubs/portal-seed.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        portal.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity screen = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        String user = System.getenv("START_USER"), password = System.getenv("START_PASSWORD");
        if (user == null || password == null) return;
        ((TextView) screen.findViewById(R.id.et_login_userid)).setText(user);
        ((TextView) screen.findViewById(R.id.et_login_password)).setText(password);
        screen.findViewById(R.id.bt_login).performClick();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                show(next);
                return;
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
