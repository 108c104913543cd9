package co.mellevel.lib.ad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Names the host app's preferences file, where the library keeps its values, and stamps the
 * app's first launch time under the given key once.
 */
public class AdPrefs {
    public static String prefsName = "ad_lib.prefs";

    public static void init(Context context, String name, String firstLaunchKey) {
        prefsName = name;
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (!prefs.contains(firstLaunchKey)) {
            prefs.edit().putLong(firstLaunchKey, System.currentTimeMillis()).apply();
        }
    }
}
