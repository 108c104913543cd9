/*
 * Wraps an AdMob unified native ad. load checks a remote ban rule and expiry, then builds an
 * AdLoader whose listener updates the loading flag, timings and stats and passes events on to the
 * shared listener. When the ad arrives, its cover and icon URLs are stored and fetched through the
 * base class's bitmap loaders. renderTo later inflates a child layout inside a
 * UnifiedNativeAdView, and bindAdView maps that layout's views onto the ad, filling in bitmaps now
 * or through load listeners once they arrive. refresh and release destroy the current ad and clear
 * cached assets through reset, so the next load starts empty.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmobNativeAd extends NativeAdBase {
    private String placementId;
    /**
     * Set only by the unified-ad loaded callback and cleared by release; while non-null and not
     * expired, isReady is true.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Root view built by renderTo; it is reused while it is still a child of the given parent, and
     * dropped only by release(true).
     */
    private UnifiedNativeAdView adView;
    /**
     * Stops load from sending a second request; the loaded and failed callbacks and refresh clear
     * it.
     */
    private boolean loading = false;

    public AdmobNativeAd(Context context, String id) {
        this.context = context;
        this.placementId = id;
        // Clears the asset state inherited from the base class, so a new instance starts with no
        // URLs, bitmaps or timings.
        reset();
    }

    /**
     * Nulling the two listeners means bitmaps that finish after this call no longer reach views
     * that were bound for an earlier ad.
     */
    private void reset() {
        iconBitmap = null;
        coverBitmap = null;
        iconListener = null;
        coverListener = null;
        iconUrl = coverUrl = null;
        loadStartMillis = loadEndMillis = 0;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     * Returns false only when the SDK version is listed in the remote ban config
     * and the device brand is not among the excluded brands.
     */
    private boolean isAdAllowed() {
        // With no config the ad is always allowed. A missing key makes getJSONArray throw; the
        // exception is swallowed and the method falls through to allow the ad.
        JSONObject banConfig = FirebaseConfigManager.getJson("admob_native_ad_ban_config");
        if (banConfig != null) {

            int sdkIntVersion = Build.VERSION.SDK_INT;
            try {
                boolean banSDKVersion = false;
                JSONArray jsonArray = banConfig.getJSONArray("ban_sdk_versions");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (sdkIntVersion == jsonArray.getInt(i)) {
                            banSDKVersion = true;
                            break;
                        }
                    }
                }

                // Example: with ban_sdk_versions [26] on an SDK 26 device, the ad is allowed only
                // if Build.BRAND matches an entry of excluded_brands, ignoring case; empty entries
                // never match.
                if (banSDKVersion) {
                    String brand = Build.BRAND;
                    jsonArray = banConfig.getJSONArray("excluded_brands");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String excludedBrand = jsonArray.getString(i);
                            if (!TextUtils.isEmpty(excludedBrand) && excludedBrand.equalsIgnoreCase(brand)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            } catch (JSONException e) {
            }
        }
        return true;
    }

    /**
     * Only ads with a video controller that reports no video content take the static-cover path.
     * Video ads go to the MediaView branch in bindAdView and skip the cover fetch.
     */
    private boolean isAdValid(UnifiedNativeAd ad) {
        return (ad != null && ad.getVideoController() != null && !ad.getVideoController().hasVideoContent());
    }

    @Override
    public void load() {
        // When blocked, no request is sent; the flag is set so isLoading reports true.
        if (!isAdAllowed()) {
            loading = true;
            return;
        }

        // An expired ad is replaced through refresh, which clears loading and nativeAd so the
        // guard below lets the new request through.
        if (isExpired()) {
            refresh();
            return;
        }

        // Returns while a request is pending or a fresh ad is already held, so no duplicate
        // request is sent.
        if (loading || isReady()) return;

        // Read from a resource so the layout direction given to the ad options follows the app's
        // right-to-left setting.
        boolean isLeftToRight = !context.getResources().getBoolean(R.bool.ad_is_right_to_left);

        try {
            AdLoader.Builder adLoader = new AdLoader.Builder(context, placementId)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            loading = false;
                            reportLoadError(AdmobNativeAd.this, errorCode);
                            if (listener != null) {
                                listener.onFailed();
                            }
                            loadFallback();
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            if (listener != null) {
                                listener.onLeave();
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            reportClick(AdmobNativeAd.this);
                            if (listener != null) {
                                listener.onClick();
                            }

                            // After a click, the progress view is shown and the call-to-action is
                            // hidden as its tag directs: no tag or "INVISIBLE" keeps its space,
                            // "GONE" collapses it, and any other tag leaves it visible.
                            if (adView != null) {
                                adView.findViewById(R.id.progressForwarding).setVisibility(View.VISIBLE);
                                TextView callToActionView = adView.findViewById(R.id.ad_call_to_action);
                                if (callToActionView.getTag() == null) {
                                    callToActionView.setVisibility(View.INVISIBLE);
                                } else if (callToActionView.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                    callToActionView.setVisibility(View.INVISIBLE);
                                } else if (callToActionView.getTag().toString().equalsIgnoreCase("GONE")) {
                                    callToActionView.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            loading = false;
                            loadEndMillis = System.currentTimeMillis();
                            // -1L is passed where the Facebook subclass passes the measured load
                            // time, even though loadEndMillis is set just above.
                            reportLoaded(AdmobNativeAd.this, -1L);
                            if (listener != null) {
                                listener.onLoaded();
                            }
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .a(2)
                            .b(isLeftToRight ? 1 : 0)
                            .a(true)
                            .build());
            adLoader.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    // Stored before the assets are fetched, so isReady turns true at once and a
                    // render can happen before the bitmaps arrive.
                    AdmobNativeAd.this.nativeAd = nativeAd;

                    //Assets
                    if (isAdValid(nativeAd)) {
                        List<NativeAd.Image> images = nativeAd.getImages();
                        if (images != null && !images.isEmpty()) {
                            coverUrl = images.get(0).getUri().toString();
                            loadCover();
                        }
                    }

                    // The icon is fetched whether or not the ad has video.
                    if (nativeAd.getIcon() != null) {
                        iconUrl = nativeAd.getIcon().getUri().toString();
                        loadIcon();
                    }
                }
            });

            // Any exception while building or starting the request is swallowed, and the
            // bookkeeping below runs either way.
            adLoader.build().loadAd(new AdRequest.Builder().build());
        }
        catch (Exception e) {
            //skip
        }
        // loadEndMillis is zeroed so an end time from the previous ad is not read as the end of
        // this request.
        AdUtils.logLoad(context, "sdk100_load_", getSource(), getAdType());
        loading = true;
        loadStartMillis = System.currentTimeMillis();
        loadEndMillis = 0;
    }

    @Override
    public boolean isReady() {
        return nativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void refresh() {
        // Order matters here. Clearing loading lets load pass its guard. release(false) destroys
        // the old ad but keeps adView, so renderTo can reuse it. load then requests afresh because
        // nativeAd is now null.
        reset();
        loading = false;
        release(false);
        load();
    }

    public void renderTo(ViewGroup parentView, @LayoutRes int childLayoutRes, ViewGroup.LayoutParams params) {
        // 0 selects the library's default child layout.
        if (childLayoutRes == 0) {
            childLayoutRes = R.layout.admob_ad_child_layout;
        }
        // Does nothing before an ad arrives. Every call made while an ad is held reports an
        // impression, rebinds included.
        if (nativeAd != null) {
            reportImpression(this);
            // A new root is built when there is none or when the old one is not in this parent;
            // otherwise the existing view is just rebound.
            if (adView == null || parentView.indexOfChild(adView) == -1) {
                adView = new UnifiedNativeAdView(context);
                adView.setId(R.id.admobRootView);
                LayoutInflater inflater = LayoutInflater.from(context);

                // Inflated with a null root, so the child layout's own root layout params are not
                // applied.
                adView.addView(inflater.inflate(childLayoutRes, null));

                bindAdView(adView, nativeAd);

                // With params, the ad view is added next to the existing children; without them,
                // the parent is emptied first so the ad replaces its content.
                if (params != null) {
                    parentView.addView(adView, params);
                } else {
                    parentView.removeAllViews();
                    parentView.addView(adView);
                }
            } else {
                bindAdView(adView, nativeAd);
            }
        }
    }

    public void renderTo(ViewGroup parentView, ViewGroup.LayoutParams params) {
        renderTo(parentView, 0, params);
    }

    private void bindAdView(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // An app can change the button background by shipping a drawable named native_ad_btn.
        // getIdentifier returns 0 when it is absent, and the layout's own background stays.
        int callToActionDrawableId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (callToActionDrawableId != 0) {
            adView.findViewById(R.id.ad_call_to_action).setBackgroundResource(callToActionDrawableId);
        }
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));

        //Handle cover image
        ImageView imageView = adView.findViewById(R.id.ad_image);
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        // Non-video ads show the ImageView and hide the MediaView; video ads do the reverse. A
        // "GONE" tag on the hidden view collapses it; otherwise it stays INVISIBLE and keeps its
        // space.
        if (isAdValid(nativeAd)) {
            imageView.setVisibility(View.VISIBLE);
            if (mediaView.getTag() != null && "GONE".equalsIgnoreCase(mediaView.getTag().toString()))
                mediaView.setVisibility(View.GONE);
            else
                mediaView.setVisibility(View.INVISIBLE);
            adView.setImageView(imageView);
            adView.setMediaView(null);
        } else {
            if (imageView.getTag() != null && "GONE".equalsIgnoreCase(imageView.getTag().toString()))
                imageView.setVisibility(View.GONE);
            else
                imageView.setVisibility(View.INVISIBLE);
            mediaView.setVisibility(View.VISIBLE);
            adView.setImageView(null);
            adView.setMediaView(mediaView);
        }

        adView.setBodyView(adView.findViewById(R.id.ad_body));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        TextView bodyView = adView.findViewById(R.id.ad_body);
        bodyView.setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        // The progress view starts hidden, GONE when it has no tag and INVISIBLE when it has one;
        // onAdClicked shows it.
        if (adView.findViewById(R.id.progressForwarding).getTag() == null) {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        } else {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.INVISIBLE);
        }

        // The badge is optional in the layout, and its image follows the right-to-left resource
        // flag.
        ImageView badge = adView.findViewById(R.id.adBadgeImgView);
        if (badge != null) {
            if (context.getResources().getBoolean(R.bool.ad_is_right_to_left))
                badge.setImageResource(R.drawable.ic_ad_badge_rtl);
            else
                badge.setImageResource(R.drawable.ic_ad_badge);
        }

        // Uses the cover bitmap if it is already fetched. Otherwise a placeholder is shown, and
        // the listener swaps in the bitmap when loadCover completes, provided the ad and view were
        // not released in the meantime.
        if (adView.getImageView() != null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                if (coverBitmap != null) {
                    ((ImageView) adView.getImageView()).setImageBitmap(coverBitmap);
                } else {
                    ((ImageView) adView.getImageView()).setImageResource(R.drawable.native_ad_load_image);
                    setCoverListener(new CoverLoadListener() {
                        @Override
                        public void onLoaded(NativeAdBase ad, Bitmap bitmap) {
                            if (AdmobNativeAd.this.nativeAd != null && AdmobNativeAd.this.adView != null) {
                                ((ImageView) adView.getImageView()).setImageBitmap(coverBitmap);
                            }
                        }
                    });
                }
            }
        }

        final ImageView iconView = ((ImageView) adView.getIconView());
        iconView.setVisibility(View.VISIBLE);
        // An ad without an icon keeps the placeholder for good. Otherwise the same
        // fetched-now-or-later scheme as the cover applies.
        if (nativeAd.getIcon() == null) {
            iconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            if (iconBitmap != null) {
                iconView.setImageBitmap(iconBitmap);
            } else {
                setIconListener(new IconLoadListener() {
                    @Override
                    public void onLoaded(NativeAdBase ad, Bitmap bitmap) {
                        if (AdmobNativeAd.this.nativeAd != null && AdmobNativeAd.this.adView != null) {
                            iconView.setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        }

        View starRatingView = adView.getStarRatingView();
        if (starRatingView != null) {
            // Stars replace the body only when a rating exists and the body is empty. For example,
            // a rating of 4.5 with an empty body shows the stars and hides the body, while any
            // body text keeps the body and hides the stars.
            if (nativeAd.getStarRating() == null || !TextUtils.isEmpty(nativeAd.getBody())) {
                starRatingView.setVisibility(View.INVISIBLE);
                bodyView.setVisibility(View.VISIBLE);
            } else {
                ((RatingBar) starRatingView).setRating(nativeAd.getStarRating().floatValue());
                starRatingView.setVisibility(View.VISIBLE);
                bodyView.setVisibility(View.INVISIBLE);
            }
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * release(false) destroys the ad and clears its assets but keeps adView for reuse;
     * release(true) also drops the view reference.
     */
    public void release(boolean fullRelease) {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
            reset();
        }
        if (fullRelease) {
            adView = null;
        }
    }

    /**
     * Left empty because the views are bound through setNativeAd in bindAdView.
     */
    @Override
    public void registerView(View view) {
    }

    @Override
    public String getAdType() {
        return "native_advanced_admob";
    }

    @Override
    public boolean isPreloadable() {
        return false;
    }

    @Override
    public void unregisterView() {
    }
}
