/*
 * Holds the fields shared by native ad wrappers and fetches their icon and cover bitmaps.
 * Subclasses set iconUrl or coverUrl and call loadIcon or loadCover. On success the bitmap is
 * stored and the matching per-image listener is called; on failure a bundled placeholder drawable
 * is used instead. HomeAppNativeAd differs: a fetched bitmap can be written to a file path, the
 * general listener's onLoaded fires once the other image has also loaded, and a failure reports
 * onFailed with no placeholder.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.image.BitmapCallback;
import co.mellevel.lib.ad.image.BitmapLoader;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;

public abstract class NativeAdBase extends AdManager {
    public String title;
    public String body;
    public String callToAction;
    public float starRating = 0.0F;
    public Bitmap iconBitmap;
    public Bitmap coverBitmap;
    public String iconUrl;
    public String coverUrl;
    /**
     * Per-image callbacks kept apart from the general listener; view binding sets them so that
     * bitmaps arriving late still reach the views.
     */
    IconLoadListener iconListener;
    CoverLoadListener coverListener;
    /**
     * Each image's success callback reads the other image's flag to decide whether both are done.
     */
    volatile boolean iconLoaded = false;
    volatile boolean coverLoaded = false;

    public void setIconListener(IconLoadListener listener) {
        iconListener = listener;
    }

    public void setCoverListener(CoverLoadListener listener) {
        coverListener = listener;
    }

    void loadIcon() {
        // Passing null skips the file write.
        loadIconCached(null);
    }

    void loadIconCached(final String path) {
        // A null or empty URL means no fetch and no callback at all.
        if (!TextUtils.isEmpty(iconUrl)) {
            BitmapLoader.load(context.getApplicationContext(), iconUrl, new BitmapCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    iconLoaded = true;

                    if (iconListener != null) {
                        iconListener.onLoaded(NativeAdBase.this, bitmap);
                    }

                    if (NativeAdBase.this instanceof HomeAppNativeAd) {
                        StatAgent.logEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(path)) {
                            try {
                                FileOutputStream fos = new FileOutputStream(path);
                                // The format is chosen by path suffix: "png" gives PNG, "webp"
                                // gives WEBP and anything else JPEG, always at quality 100. Write
                                // errors are ignored.
                                if (path.endsWith("png"))
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                else if (path.endsWith("webp"))
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                else
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                            } catch (Exception ignore) {
                            }
                        }

                        // Fires only if the cover has already succeeded; if the cover finishes
                        // later, its own callback makes this call.
                        if (coverLoaded && listener != null)
                            listener.onLoaded();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    iconLoaded = false;
                    if (NativeAdBase.this instanceof HomeAppNativeAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage()))
                            StatAgent.logEventWithParams(context, "sdk101_home_app_pic_load_error", e.getMessage());

                        // For HomeAppNativeAd a failure ends here, with onFailed and no
                        // placeholder.
                        if (listener != null) listener.onFailed();
                        return;
                    }

                    // Other ads fall back to the bundled icon and still call the icon listener, so
                    // the bound view gets a placeholder.
                    iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);
                    if (iconListener != null) iconListener.onLoaded(NativeAdBase.this, iconBitmap);
                }
            });
        }
    }

    void loadCover() {
        loadCoverCached(null);
    }

    void loadCoverCached(final String path) {
        if (!TextUtils.isEmpty(coverUrl)) {
            BitmapLoader.load(context.getApplicationContext(), coverUrl, new BitmapCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    coverBitmap = bitmap;
                    coverLoaded = true;

                    if (coverListener != null) {
                        coverListener.onLoaded(NativeAdBase.this, bitmap);
                    }

                    if (NativeAdBase.this instanceof HomeAppNativeAd) {
                        StatAgent.logEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(path)) {
                            try {
                                FileOutputStream fos = new FileOutputStream(path);
                                if (path.endsWith("png"))
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                else if (path.endsWith("webp"))
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                else
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                            } catch (Exception ignore) {
                            }
                        }

                        // Mirrors the icon callback: only the image that finishes second triggers
                        // onLoaded.
                        if (iconLoaded && listener != null)
                            listener.onLoaded();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    coverLoaded = false;
                    if (NativeAdBase.this instanceof HomeAppNativeAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage()))
                            StatAgent.logEventWithParams(context, "sdk101_home_app_pic_load_error", e.getMessage());

                        if (listener != null) listener.onFailed();
                        return;
                    }

                    try {
                        // If decoding the default cover runs out of memory, the error is caught
                        // and the cover listener is not called.
                        coverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);
                        if (coverListener != null)
                            coverListener.onLoaded(NativeAdBase.this, coverBitmap);
                    } catch (OutOfMemoryError oom) {
                    }
                }
            });
        }
    }

    public abstract void registerView(View view);

    public abstract void unregisterView();
}
