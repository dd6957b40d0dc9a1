/*
 * On each broadcast, checks for assessments still waiting to upload when no upload is running,
 * then either notifies the user or starts UploadService, and finally schedules the next alarm. On
 * Android O and later it only posts a message notification that opens the pending-uploads screen.
 * Below O it starts the service directly, but only when the device is online.
 */
package in.qualelix.assessmate.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import in.qualelix.assessmate.Handlers.AlarmHandler;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Screens;
import in.qualelix.assessmate.Notification.MessageNotification;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Services.UploadService;
import in.qualelix.assessmate.Utilities.CommonMethods;

public class UploadFilesReceiver extends BroadcastReceiver {

    Context mContext;
    public static final int ID = 500;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;

        // if uploads are pending, notify on Android O and above, otherwise start the upload when online
        if(!UploadService.isUploadServiceRunning) {
            if (new SQLiteHandler(context).isThereAnyAssessmentToBeUploaded()) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    MessageNotification.notify(mContext, context.getString(R.string.attention_required),
                            "Some of your assessments are pending to upload. Click here to take action.",
                            Screens.PENDING_ASSESSMENTS);
                }else if (CommonMethods.isConnectedToInternet(context)) {
                    Intent uploadIntent = new Intent(mContext, UploadService.class);
                    mContext.startService(uploadIntent);
                }
            }
        }
        // Set a new one
        new AlarmHandler(context).scheduleAlarm(CommonMethods.getAlarmDate());
    }

}
