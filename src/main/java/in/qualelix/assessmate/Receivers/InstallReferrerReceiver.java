package in.qualelix.assessmate.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import in.qualelix.assessmate.Utilities.Utils;

/**
 * Receives com.android.vending.INSTALL_REFERRER: keeps the referral data for LoginActivity and
 * tells it, if it is open, to sign in with it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(Utils.SP_REFERRER, intent.getStringExtra("referrer")).commit();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Utils.BROADCAST_REFERRER));
    }
}
