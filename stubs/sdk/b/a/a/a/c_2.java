// Stand-in for Fabric's entry point under the obfuscated name App calls: a(context, kits) starts
// the kits once per process; getKit gives a started kit to the stand-ins that need it.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c_2 {
    private static c_2 instance;
    private final List<Object> kits;

    private c_2(Object[] kits) {
        this.kits = new ArrayList<>(Arrays.asList(kits));
    }

    public static synchronized c_2 a(Context context, Object... kits) {
        if (instance == null) {
            instance = new c_2(kits);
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
