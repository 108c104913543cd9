/*
 * Callback that receives a native ad together with a bitmap for it.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface IconLoadListener {
    void onLoaded(NativeAdBase ad, Bitmap bitmap);
}
