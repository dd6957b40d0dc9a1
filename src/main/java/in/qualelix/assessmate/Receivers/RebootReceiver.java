/*
 * Reacts to any broadcast it receives, without checking the intent's action, by asking
 * AlarmHandler to schedule an alarm at CommonMethods.getAlarmDate().
 */
package in.qualelix.assessmate.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.qualelix.assessmate.Handlers.AlarmHandler;
import in.qualelix.assessmate.Utilities.CommonMethods;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Reschedule the alarm after the device restarts
        new AlarmHandler(context).scheduleAlarm(
                CommonMethods.getAlarmDate());
    }
}
