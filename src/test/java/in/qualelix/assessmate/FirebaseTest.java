/*
 * Drives the two Firebase services directly, as Robolectric service instances. A push message must
 * become notification 400, built from its data fields, and a token refresh must write a log line.
 * The second test first attaches each manifest content provider itself, so that FirebaseApp is
 * initialised before the service asks for a token.
 */
package in.qualelix.assessmate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Services.AVFirebaseInstanceIdService;
import in.qualelix.assessmate.Services.AVFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseTest extends AppTest {

    // A push message is posted as a notification that opens the screen it names.
    @Test
    public void pushMessageNotifiesAndOpensItsScreen() {
        // The data map carries title, detail and screen; the sender id passed to the builder is
        // not checked.
        Robolectric.buildService(AVFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x").addData("title", "Results are out")
                        .addData("detail", "Your assessment was evaluated").addData("screen", "2").build());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(400);
        assertEquals("Results are out", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your assessment was evaluated", notification.extras.getString(Notification.EXTRA_TEXT));
        // With screen 2, the content intent must target PendingUploadsActivity.
        assertEquals(PendingUploadsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // With FirebaseApp started from the manifest, a token refresh reads and logs the token.
    @Test
    public void tokenRefreshLogsTheToken() throws Exception {
        // Robolectric does not start the manifest's content providers as Android does at app start
        for (ProviderInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers)
            ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(context, info);
        // Proves the provider loop started FirebaseApp before the refresh runs.
        assertFalse(FirebaseApp.getApps(context).isEmpty());
        // Called directly on the created service, with no system event involved.
        Robolectric.buildService(AVFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // Any log line under the service's tag that starts with Refreshed token passes; all other
        // lines are ignored.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Devon"))
            logged |= item.msg.startsWith("Refreshed token");
        assertTrue(logged);
    }
}
