/*
 * Wraps a Facebook Audience Network native ad. load and refresh both destroy any previous ad and
 * start a new one if the SDK check made in the constructor passed; otherwise loadFallback runs. On
 * success, the shared adListener copies the title, body, call to action and image URLs into the
 * base fields and starts the bitmap fetches. On failure it either retries or records the error
 * time in preferences, and isLocked compares those stored times with remote lock durations so
 * callers can hold off loading.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import org.json.JSONObject;

/**
 * Each load builds a fresh NativeAd that shares one adListener. The old ad is detached and
 * destroyed first so its late callbacks do not reach that listener.
 */
public class FacebookNativeAd extends NativeAdBase {
    private String placementId;
    private NativeAd nativeAd;
    private volatile boolean loading = false;
    /**
     * Computed once in the constructor; when it is false, refresh never touches the SDK and goes
     * straight to the fallback.
     */
    private boolean sdkReady;
    /**
     * Automatic retries made so far; at most one is made.
     */
    private int retryCount = 0;
    /**
     * Set from the constructor's autoRetry argument; false turns off the code-1000 retry.
     */
    private boolean retryEnabled = true;

    public FacebookNativeAd(Context context, String id, boolean autoRetry) {
        this.context = context;
        this.placementId = id;
        this.sdkReady = AdUtils.checkSdkReady(context);
        this.retryEnabled = autoRetry;
    }

    /**
     * URLs are cleared here too, so a new ad without an icon or cover shows none of the old ad's.
     */
    private void createAd() {
        iconBitmap = null;
        coverBitmap = null;
        iconUrl = null;
        coverUrl = null;
        iconListener = null;
        coverListener = null;
        nativeAd = new NativeAd(context, placementId);
        // The listener is attached before loadAd is called, so the new ad's callbacks reach it.
        nativeAd.setAdListener(adListener);
        loadStartMillis = loadEndMillis = 0;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void load() {
        // Unlike the AdMob version, there is no guard against an ad that is already loading or
        // ready, so each call starts over.
        refresh();
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public boolean isReady() {
        // Also requires the SDK's own loaded flag, so an ad that has only been created is not
        // ready.
        return nativeAd != null && nativeAd.isAdLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerView(View view) {
        // Needs a prior load, because nativeAd stays null until refresh creates it.
        nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void unregisterView() {
        nativeAd.unregisterView();
    }

    @Override
    public void refresh() {
        try {
            // Set first, so isLoading is true even on the fallback path; the catch clears it if
            // anything throws.
            loading = true;
            if (sdkReady) {
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                    nativeAd.setAdListener(null);
                    nativeAd.destroy();
                }
                createAd();
                nativeAd.loadAd();
                AdUtils.logLoad(context, "sdk100_load_", getSource(), getAdType());
                loadStartMillis = System.currentTimeMillis();
                loadEndMillis = 0;
            } else {
                loadFallback();
            }
        } catch (Exception e) {
            // Exceptions are logged only when they carry a message, and the listener is not told
            // of the failure.
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage()))
                StatAgent.logEventWithParams(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
        }
    }

    private void bindAdData() {
        title = nativeAd.getAdTitle();
        body = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();
        if (nativeAd.getAdIcon() != null)
            iconUrl = nativeAd.getAdIcon().getUrl();
        if (nativeAd.getAdCoverImage() != null)
            coverUrl = nativeAd.getAdCoverImage().getUrl();
        // The rating is fixed at 5 and not read from the ad.
        starRating = 5;

        loadIcon();
        loadCover();
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            reportLoadError(FacebookNativeAd.this, adError.getErrorCode());

            // Code 1000 is retried at most once until the next successful load resets the count,
            // and it is never stored, so it never locks. Other codes store the time under
            // "<placementId>/<code>" for isLocked. A retry stays loading and reports no failure
            // until it ends itself.
            if (adError.getErrorCode() == 1000) {
                if (retryCount < 1 && retryEnabled) {
                    retryCount++;
                    load();
                    return;
                }
            } else {
                AdUtils.getPrefs(context).edit().putLong(getPlacementId() + "/" + adError.getErrorCode(), System.currentTimeMillis()).apply();
            }
            loading = false;
            if (listener != null) listener.onFailed();
            loadFallback();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            retryCount = 0; //reset
            loadEndMillis = System.currentTimeMillis();
            // Measured from the loadStartMillis set in refresh, so a retried load counts only its
            // last request.
            reportLoaded(FacebookNativeAd.this, loadEndMillis - loadStartMillis);
            loading = false;
            // Bitmaps from the earlier ad are dropped before bindAdData fetches new ones.
            iconBitmap = coverBitmap = null;
            // Bind data
            bindAdData();

            if (listener != null) listener.onLoaded();
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookNativeAd.this);
            if (listener != null) listener.onClick();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            reportImpression(FacebookNativeAd.this);
        }
    };

    @Override
    public boolean isLocked() {
        // With no remote config or no "facebook" entry, nothing is locked. Each stored error code
        // is checked against its own lock key; a missing key gives 0 seconds, which never locks,
        // and a code never stored reads as 0, which makes the elapsed time huge.
        JSONObject adLimits = FirebaseConfigManager.getRemoteJson("ad_load_error_limits");
        if (adLimits != null) {
            JSONObject limits = adLimits.optJSONObject("facebook");
            if (limits != null) {
                long lastErrorMillis = AdUtils.getPrefs(context).getLong(getPlacementId()
                        + "/1002", 0);
                int lockSecs = limits.optInt("lock_secs_frequent_load", 0);
                if (((System.currentTimeMillis() - lastErrorMillis) / 1000) < lockSecs) {
                    return true;
                }

                lockSecs = limits.optInt("lock_secs_server_error", 0);
                lastErrorMillis = AdUtils.getPrefs(context).getLong(getPlacementId()
                        + "/2000", 0);
                if (((System.currentTimeMillis() - lastErrorMillis) / 1000) < lockSecs) {
                    return true;
                }

                // Example: lock_secs_no_fill is 60 and code 1001 was stored 30000 ms ago, so 30000
                // / 1000 = 30, which is under 60, and the placement is locked.
                lockSecs = limits.optInt("lock_secs_no_fill", 0);
                lastErrorMillis = AdUtils.getPrefs(context).getLong(getPlacementId()
                        + "/1001", 0);
                if (((System.currentTimeMillis() - lastErrorMillis) / 1000) < lockSecs) {
                    return true;
                }

                lockSecs = limits.optInt("lock_secs_internal_error", 0);
                lastErrorMillis = AdUtils.getPrefs(context).getLong(getPlacementId()
                        + "/2001", 0);
                if (((System.currentTimeMillis() - lastErrorMillis) / 1000) < lockSecs) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    @Override
    public boolean isPreloadable() {
        return false;
    }

    @Override
    public boolean isMultiImage() {
        return false;
    }
}
