package org.zalnono.avsv4.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the saved email address ("EmailAddress") and the version of each app that
 * it installed, saved under the app's package name.
 */
public class SharePrefUtil {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("avsv4", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
