// Stand-in for the Crashlytics kit: its Builder's core(kit) sets the core kit, build() builds; the
// static logException records the throwable locally (the log, tag "CrashlyticsCore") once the kit is
// started through Fabric with reporting on.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) {
            Log.w("CrashlyticsCore", "Crashlytics must be started through Fabric before logging exceptions");
        } else if (!kit.core.disabled) {
            Log.e("CrashlyticsCore", "logged exception", throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
