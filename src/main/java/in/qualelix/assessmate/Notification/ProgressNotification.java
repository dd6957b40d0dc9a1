/*
 * Posts or updates an upload progress notification on a low-importance channel, opening a
 * Screens-chosen activity when tapped. notify builds the channel-bound builder on Android O and
 * later and sets the title, icons and tap target. Whether max is zero decides between a
 * determinate bar and the completed state. Each call reposts under the same ID, so callers drive
 * it repeatedly with rising progress and finish with max zero.
 */
package in.qualelix.assessmate.Notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import in.qualelix.assessmate.Model.Screens;
import in.qualelix.assessmate.R;

public class ProgressNotification {

    /**
     * This differs from MessageNotification's 400, so the upload notification and a message
     * notification can be shown side by side.
     */
    public static final int ID = 401;

    public static void notify(Context context, String text, int progress, int max, int screenClass){
        Notification notification;


        // Notification Channel
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            // Low importance keeps the repeated updates from making a sound or popping up on
            // Android O and later.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NotificationUtils.UPLOAD_CHANNEL_ID,
                    NotificationUtils.UPLOAD_CHANNEL_NAME, importance);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, NotificationUtils.UPLOAD_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Notification
        builder.setContentTitle(text)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setTicker("AssessMate")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{0L})
                .setContentIntent(getPendingNotificationIntent(context, Screens.getScreenClass(screenClass)));

        // Max zero marks completion. Progress 3 with max 10 draws a bar 30% full, while max 0
        // switches to indeterminate mode with zero bounds and shows the completed text.
        if(max!=0) {
            builder.setProgress(max, progress, false);
        }else {
            builder.setProgress(0,0, true);
            builder.setContentText(context.getString(R.string.upload_completed));
        }


        handleNotificationColor(builder, Color.parseColor("#d44442"));
        notification = builder.build();
        // While uploading, replacing the flags makes the notification ongoing, so the user cannot
        // swipe it away; the finished one keeps the builder's flags, auto-cancel among them.
        if(max!=0)
            notification.flags =   Notification.FLAG_ONGOING_EVENT;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ID, notification);

    }

    private static NotificationCompat.Builder handleNotificationColor(NotificationCompat.Builder builder, int color){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setColor(color);
        }
        return builder;
    }

    /**
     * This uses the same request code 1 as MessageNotification, so when both target the same
     * activity they share one pending intent.
     */
    private static PendingIntent getPendingNotificationIntent(Context context, Class<?> mClass){

        Intent intent = new Intent(context, mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
