/*
 * Caches the stored user ID in a static field, where -1 means unknown; when no ID is stored, each
 * call reads the preferences again.
 */
package in.qualelix.assessmate.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class Values {

    public static long USER_ID = -1;

    public static long getUserId(Context context) {

        if (USER_ID != -1) {

            return USER_ID;
        }

        SharedPreferences settings = context.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE);

        USER_ID = settings.getLong(Utils.SP_USER_ID, -1);

        return USER_ID;
    }
}
