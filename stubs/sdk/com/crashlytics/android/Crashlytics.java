// Stand-in for Crashlytics' static entry: logException records the throwable locally (the log,
// tag "CrashlyticsCore") once the kit is started through Fabric with reporting on.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        a_2 kit = b.a.a.a.c_2.getKit(a_2.class);
        if (kit == null) {
            Log.w("CrashlyticsCore", "Crashlytics must be started through Fabric before logging exceptions");
        } else if (!kit.core.disabled) {
            Log.e("CrashlyticsCore", "logged exception", throwable);
        }
    }
}
