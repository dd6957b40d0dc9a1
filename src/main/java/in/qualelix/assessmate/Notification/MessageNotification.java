/*
 * Builds and posts a high-priority, auto-cancelling text notification whose tap opens the activity
 * chosen by a Screens code. notify picks a channel-bound builder on Android O and later, or the
 * older constructor below it. It then fills in the title, expanded text, icons, default sound and
 * lights, and routes the tap through getPendingNotificationIntent using the class from
 * Screens.getScreenClass. Finally it applies the accent colour where supported and posts the
 * notification under the fixed ID.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import in.qualelix.assessmate.Model.Screens;
import in.qualelix.assessmate.R;

public class MessageNotification {

    /**
     * Every message uses this fixed id, so a new one replaces any message notification still
     * showing instead of stacking.
     */
    public static final int ID = 400;

    public static void notify(Context context, String title, String text, int screenClass){
        Notification notification;

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Text Style
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                        .bigText(text)
                        .setBigContentTitle(title);

        // Notification Channel
        NotificationCompat.Builder builder;
        // Channels exist only from Android O. Recreating an existing channel id leaves it
        // unchanged, so creating it on every call is harmless, and the builder must name that
        // channel or the notification is not shown.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NotificationUtils.NOTIFICATION_CHANNEL_ID,
                    NotificationUtils.NOTIFICATION_CHANNEL_NAME, importance);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, NotificationUtils.NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Notification
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setTicker("AssessMate")
                .setSound(notificationSound)
                .setLights(0xFF0000ff, 300, 100)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(getPendingNotificationIntent(context, Screens.getScreenClass(screenClass)));

        handleNotificationColor(builder, Color.parseColor("#d44442"));
        notification = builder.build();
        // This assignment replaces every flag the builder set, leaving only auto-cancel and the
        // light flag.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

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
     * CLEAR_TOP with SINGLE_TOP reuses an open instance of the target activity and drops the
     * activities above it. FLAG_UPDATE_CURRENT with request code 1 reuses an existing pending
     * intent for the same activity.
     */
    private static PendingIntent getPendingNotificationIntent(Context context, Class<?> mClass){

        Intent intent = new Intent(context, mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
