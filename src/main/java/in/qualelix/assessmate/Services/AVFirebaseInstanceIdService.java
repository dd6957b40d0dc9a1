/*
 * Logs the Firebase instance ID token each time Firebase reports a refresh; the token is only
 * logged here, not stored or sent.
 */
package in.qualelix.assessmate.Services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AVFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("Devon", "Refreshed token: " + token);
    }
}
