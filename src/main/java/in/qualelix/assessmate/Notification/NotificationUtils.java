/*
 * Channel ids and user-visible names: the upload channel serves ProgressNotification and the
 * notification channel serves MessageNotification.
 */
package in.qualelix.assessmate.Notification;

public class NotificationUtils {

    public static final String UPLOAD_CHANNEL_ID = "upload_channel";
    public static final String UPLOAD_CHANNEL_NAME = "Service";
    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "Notification";
}
