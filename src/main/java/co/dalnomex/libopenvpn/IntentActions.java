/*
 * Turns each action constant into an intent action string made of the given context's package name
 * plus a fixed suffix. Only buildActionName does this, and it is static, so no state is kept
 * between calls.
 */
package co.dalnomex.libopenvpn;

import android.content.Context;
import android.text.TextUtils;

public class IntentActions {

    public enum Action {
        START_SERVICE,
        START_SERVICE_STICKY,
        ALWAYS_SHOW_NOTIFICATION,
        DISCONNECT_VPN,
        PAUSE_VPN,
        RESUME_VPN,
        QUERY_SERVER_LIST,
        ACTIVATE_STATUS,
        REACTIVATE_ACCOUNT
    }

    /**
     * Every enum value has a case that sets a non-empty suffix, so the exception is reached only
     * for a value with no case. A null action throws NullPointerException at the switch. For a
     * package named a.b, DISCONNECT_VPN yields "a.b.DISCONNECT_VPN".
     */
    public static String buildActionName(Context context, Action action) {
        String suffix = null;
        switch (action) {
            case START_SERVICE:
                suffix = ".START_SERVICE";
                break;
            case START_SERVICE_STICKY:
                // START_SERVICE_STICKY produces the same string as START_SERVICE.
                suffix = ".START_SERVICE";
                break;
            case ALWAYS_SHOW_NOTIFICATION:
                // This suffix differs from the constant's name, so the strings are not derived
                // from name().
                suffix = ".NOTIFICATION_ALWAYS_VISIBLE";
                break;
            case DISCONNECT_VPN:
                suffix = ".DISCONNECT_VPN";
                break;
            case PAUSE_VPN:
                suffix = ".PAUSE_VPN";
                break;
            case RESUME_VPN:
                suffix = ".RESUME_VPN";
                break;
            case QUERY_SERVER_LIST:
                suffix = ".QUERY_SERVER_LIST";
                break;
            case ACTIVATE_STATUS:
                suffix = ".ACTIVATE_STATUS";
                break;
            case REACTIVATE_ACCOUNT:
                suffix = ".REACTIVATE_ACCOUNT";
                break;
        }
        if (TextUtils.isEmpty(suffix)) {
            throw new IllegalArgumentException("Unsupported argument");
        }
        return context.getPackageName() + suffix;
    }

}
