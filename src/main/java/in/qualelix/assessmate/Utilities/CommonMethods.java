/*
 * Static helpers shared by the screens: applying the saved language, reading the app version, the
 * time of the next upload alarm, a connectivity check, cancelling a notification, and converting
 * between stored and displayed date text. They keep no state; each call reads what it needs from
 * the context or the clock.
 */
package in.qualelix.assessmate.Utilities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonMethods {

    // The next upload retry fires this long after it is scheduled.
    private static final long ALARM_INTERVAL_MS = 60 * 60 * 1000L;

    // Stored dates sort in time order as text; Locale.US keeps the digits ASCII in any locale.
    private static final String STORED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Display form, with the month name and the AM/PM marker in the device's locale.
     */
    private static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a";

    public static void setLanguage(Context context) {
        String language = context.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE)
                .getString(Utils.SP_LANGUAGE, "");
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // An unset language falls back to English; otherwise the stored code is used as the
        // locale's language.
        configuration.setLocale(new Locale(language.isEmpty() ? "en" : language));
        // This changes the resources behind the context, so it must run before setContentView or
        // getString for the chosen language to show.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version instead of an exception.
            return "";
        }
    }

    public static Date getAlarmDate() {
        // Example: a call at 10:00 yields 11:00.
        return new Date(System.currentTimeMillis() + ALARM_INTERVAL_MS);
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which gives false; true means
        // only that a link is up, not that a server answers.
        return info != null && info.isConnected();
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Null passes straight through, and text that does not match the stored format is returned
     * unchanged.
     */
    public static String getDateInFormat(String dateTime) {
        if (dateTime == null)
            return null;
        try {
            Date date = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US).parse(dateTime);
            return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
