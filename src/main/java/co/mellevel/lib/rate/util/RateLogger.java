package co.mellevel.lib.rate.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DebugLog;

/**
 * Events of the rate dialog through StatAgent, and the small lookups it needs.
 */
public class RateLogger {
    private static final String TAG = "RateLib";
    private static final long NEW_USER_MILLIS = 24 * 60 * 60 * 1000L;

    public static void log(String msg) {
        DebugLog.logDebug(TAG, msg);
    }

    public static void logEvent(Context context, String id) {
        StatAgent.logEvent(context, id);
    }

    /**
     * The event id is the prefix followed by the dialog's source tag.
     */
    public static void logEvent(Context context, String prefix, String sourceTag) {
        StatAgent.logEvent(context, prefix + sourceTag);
    }

    public static void logEvent(Context context, String prefix, String sourceTag, Map<String, String> params) {
        StatAgent.logEventWithMap(context, prefix + sourceTag, params);
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * New means installed less than a day ago.
     */
    public static boolean isNewUser(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return System.currentTimeMillis() - installed < NEW_USER_MILLIS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The event of a trip to the store page, by the star count that led there.
     */
    public static String getTrackTag(Context context) {
        return "rate_go_store_" + PrefsHelper.getInt(context, "click_star_num");
    }

    public static int getStarDrawableId(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
