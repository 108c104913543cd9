/*
 * Static helpers for the ad library: load-event logging, a check for an installed package, and the
 * library's own preferences file.
 */
package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.ad.AdPrefs;
import co.mellevel.lib.stat.StatAgent;

public class AdUtils {
    public static void logLoad(Context context, String prefix, String source, String adType) {
        // The event name is the prefix followed by the source, with the ad type as its parameter.
        StatAgent.logEventWithParams(context, prefix + source, adType);
    }

    /**
     * Audience Network fills only on devices with the Facebook app installed.
     */
    public static boolean checkSdkReady(Context context) {
        try {
            // getPackageInfo throws when the package is not installed, and any exception here
            // yields false.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        // A private file whose name comes from AdPrefs.prefsName.
        return context.getSharedPreferences(AdPrefs.prefsName, Context.MODE_PRIVATE);
    }
}
