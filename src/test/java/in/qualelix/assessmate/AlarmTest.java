/*
 * Drives the upload alarm end to end. A boot broadcast to RebootReceiver schedules an alarm, and
 * the test fires it by handing the alarm's saved intent straight to UploadFilesReceiver. nextAlarm
 * reads the next scheduled alarm from the shadow AlarmManager and checks its timing and target
 * each time, so every firing is also a check that a new alarm is in place. Pending uploads are
 * added between two firings to compare the notification state before and after.
 */
package in.qualelix.assessmate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Receivers.RebootReceiver;
import in.qualelix.assessmate.Receivers.UploadFilesReceiver;
import in.qualelix.assessmate.Services.UploadService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTest {

    /**
     * Returns the next alarm's PendingIntent shadow after checking three things: it fires more
     * than 59 × 60 × 1000 = 3,540,000 ms after now, it is a broadcast, and it goes to
     * UploadFilesReceiver with that receiver's ID as request code.
     */
    private ShadowPendingIntent nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 59 * 60 * 1000);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcastIntent());
        assertEquals(UploadFilesReceiver.ID, operation.getRequestCode());
        assertEquals(UploadFilesReceiver.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        return operation;
    }

    // Reboot sets the alarm; when it fires, pending uploads bring the notification (O and above); it always sets the next one.
    @Test
    public void alarmNotifiesOfPendingUploadsAndReschedules() throws Exception {
        // The static flag is reset because statics can carry over between tests in one run.
        UploadService.isUploadServiceRunning = false;
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new RebootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new UploadFilesReceiver().onReceive(context, nextAlarm().getSavedIntent());
        // Nothing is stored yet, so the first firing posts no notification.
        assertNull(shadowOf(notifications).getNotification(400));

        UploadServiceTest.storeSubmitted(context, UploadServiceTest.bytes(10), UploadServiceTest.bytes(10));
        new UploadFilesReceiver().onReceive(context, nextAlarm().getSavedIntent());
        Notification notification = shadowOf(notifications).getNotification(400);
        assertEquals("Attention required", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PendingUploadsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Called only for its checks: a fresh alarm must exist after the notifying run.
        nextAlarm();
    }
}
