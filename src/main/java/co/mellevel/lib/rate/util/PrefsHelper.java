/*
 * Static int and long accessors over the "rate_lib" SharedPreferences file, where each write is
 * applied asynchronously.
 */
package co.mellevel.lib.rate.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rate library's counters, in its own preferences file. Missing values read as 0.
 */
public class PrefsHelper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rate_lib", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getInt that follows already sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
