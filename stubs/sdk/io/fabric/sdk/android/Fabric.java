// Stand-in for Fabric's entry point: with(context, kits) starts the kits once per process; getKit
// gives a started kit to the stand-ins that need it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;
    private final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = new ArrayList<>(Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (instance == null) {
            instance = new Fabric(kits);
            Log.i("Fabric", "started with " + kits.length + " kit(s)");
        }
        return instance;
    }

    public static synchronized <T> T getKit(Class<T> type) {
        if (instance != null) {
            for (Object kit : instance.kits) {
                if (type.isInstance(kit)) return type.cast(kit);
            }
        }
        return null;
    }
}
