/*
 * Turns incoming Firebase data messages into local notifications. onMessageReceived forwards any
 * message that has a data map to sendNotification, which reads the title, detail and optional
 * screen entries and passes them to MessageNotification; any error there is printed and the
 * message is dropped.
 */
package in.qualelix.assessmate.Services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.qualelix.assessmate.Model.Screens;
import in.qualelix.assessmate.Notification.MessageNotification;

public class AVFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        if (message != null && message.getData() != null) {

            sendNotification(message);
        }
    }

    private void sendNotification(RemoteMessage message) {

        try {

            String title = message.getData().get("title");
            String detail = message.getData().get("detail");
            int screenNumber = Screens.LOGIN;

            try {

                if (message.getData().containsKey("screen")) {

                    String screen = message.getData().get("screen");
                    if (screen != null && !screen.isEmpty()) {

                        // A value such as "3" targets screen 3, while "abc" throws
                        // NumberFormatException, which is caught below, so a missing, empty or
                        // non-numeric value keeps LOGIN.
                        screenNumber = Integer.parseInt(screen);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            MessageNotification.notify(this, title, detail, screenNumber);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
