/*
 * Callback that receives a native ad together with a bitmap for it.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface CoverLoadListener {
    void onLoaded(NativeAdBase ad, Bitmap bitmap);
}
