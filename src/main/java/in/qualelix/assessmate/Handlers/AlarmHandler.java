/*
 * Sets a one-shot alarm that wakes the device and broadcasts to UploadFilesReceiver at the given
 * wall-clock time.
 */
package in.qualelix.assessmate.Handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import in.qualelix.assessmate.Receivers.UploadFilesReceiver;

/**
 * Schedules UploadFilesReceiver; a new alarm replaces the pending one (same request code).
 */
public class AlarmHandler {

    private Context mContext;

    public AlarmHandler(Context context) {
        mContext = context;
    }

    public void scheduleAlarm(Date when) {
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent; because it matches the earlier
        // one, the new set() replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, UploadFilesReceiver.ID,
                new Intent(mContext, UploadFilesReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP measures against the wall clock and wakes the device; on newer Android, set()
        // may be delivered somewhat later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
    }
}
