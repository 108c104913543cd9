/*
 * Prints debug messages to the Android log only while the static enabled flag is true.
 */
package co.mellevel.lib.stat.util;

import android.util.Log;

/**
 * 打印工具
 */
public class DebugLog {
    /**
     * 调试工具开关
     */
    private static boolean enabled;

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
