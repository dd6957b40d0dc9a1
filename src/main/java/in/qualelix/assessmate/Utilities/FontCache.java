/*
 * Loads typefaces from the app's assets and keeps each one in a static map keyed by asset path, so
 * later calls reuse it. A failed load returns null and is not cached, so the next call tries
 * again.
 */
package in.qualelix.assessmate.Utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeface(String fontName, Context context) {

        Typeface typeface = fontCache.get(fontName);

        if (typeface == null) {

            try {

                typeface = Typeface.createFromAsset(context.getAssets(), fontName);

            } catch (Exception e) {

                return null;
            }

            fontCache.put(fontName, typeface);
        }

        return typeface;
    }
}
