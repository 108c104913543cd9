/*
 * Persists one serialized StringUtils profile to the app-private file ac_open_vpn.vp and reads it
 * back. Each save replaces the previous contents. load turns any read or class-resolution failure
 * into null, so callers must handle the case where no profile is available.
 */
package co.dalnomex.libopenvpn.core;

import android.content.Context;

import co.dalnomex.libopenvpn.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The profile is kept as one serialized object in the private file "ac_open_vpn.vp".
 */
public class ConfigStorage {
    public static void save(Context context, StringUtils profile) {
        ObjectOutputStream objectOut = null;
        try {
            FileOutputStream fileOutputStream
                    = context.openFileOutput("ac_open_vpn.vp", Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOutputStream);
            objectOut.writeObject(profile);
            objectOut.flush();
            objectOut.close();
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so a failed save reaches the caller instead
            // of being ignored.
            throw new RuntimeException(e);
        }
    }

    public static StringUtils load(Context context) {
        try (FileInputStream fileInputStream = context.openFileInput("ac_open_vpn.vp")) {
            ObjectInputStream objectIn = new ObjectInputStream(fileInputStream);
            return (StringUtils) objectIn.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A missing file, a corrupt stream or an unknown class all end up as the same null
            // result.
            return null;
        }
    }
}
