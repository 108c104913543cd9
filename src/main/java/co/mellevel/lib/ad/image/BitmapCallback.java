/*
 * Result of one BitmapLoader.load: the decoded bitmap, or the error.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onSuccess(Bitmap bitmap);

    void onFailure(Exception e);
}
