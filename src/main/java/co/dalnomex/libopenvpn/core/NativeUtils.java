/*
 * Exposes native methods backed by the opvpnutil library, which is loaded once when the class is
 * first initialized, so every call here needs that library to be present.
 */
package co.dalnomex.libopenvpn.core;

import android.os.Build;

import java.security.InvalidKeyException;

public class NativeUtils {

    static {
        System.loadLibrary("opvpnutil");
        // jbcrypto is loaded only on API level 16.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            System.loadLibrary("jbcrypto");
        }
    }

    public static native byte[] rsasign(byte[] input,int pkey) throws InvalidKeyException;
    public static native String[] getIfconfig() throws IllegalArgumentException;

    /**
     * Package-private, so only code in co.dalnomex.libopenvpn.core can call it.
     */
    static native void jniclose(int fdint); 

    public static native String getNativeAPI();

}
