/*
 * Wraps one AdMob InterstitialAd in the AdManager lifecycle. load builds a fresh ad with a
 * listener whose callbacks report load time, load errors, impressions and clicks, and forward each
 * event to the optional listener. The loading flag is set when a request goes out and cleared by
 * either load callback, so load calls in between do nothing. show plays the ad only while it is
 * loaded and not expired.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;

import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.util.AdUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob interstitial, config entry {"type": "interstitial_admob", "id": "..."}. A shown ad is used
 * up; the next load requests a new one.
 */
public class AdmobInterstitialAd extends AdManager {
    private String placementId;
    private InterstitialAd interstitialAd;
    /**
     * True from the request until onAdLoaded or onAdFailedToLoad, which keeps requests from
     * overlapping.
     */
    private boolean loading = false;

    public AdmobInterstitialAd(Context context, String id) {
        this.context = context;
        this.placementId = id;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "interstitial_admob";
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        // An expired ad is not ready, so a new one is requested.
        if (loading || isReady()) return;

        // A new InterstitialAd for each request, so a shown or expired ad is replaced rather than
        // reused.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(placementId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                // Duration is end minus the loadStartMillis set at request time; a request at 1000
                // that loads at 1800 reports 800 ms.
                loadEndMillis = System.currentTimeMillis();
                reportLoaded(AdmobInterstitialAd.this, loadEndMillis - loadStartMillis);
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                reportLoadError(AdmobInterstitialAd.this, errorCode);
                if (listener != null) listener.onFailed();
                // loadFallback runs only after the failure has been reported and the listener
                // told.
                loadFallback();
            }

            @Override
            public void onAdOpened() {
                reportImpression(AdmobInterstitialAd.this);
                if (listener != null) listener.onShown();
            }

            @Override
            public void onAdClicked() {
                reportClick(AdmobInterstitialAd.this);
                if (listener != null) listener.onClick();
            }

            @Override
            public void onAdLeftApplication() {
                if (listener != null) listener.onLeave();
            }

            @Override
            public void onAdClosed() {
                if (listener != null) listener.onClosed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
        AdUtils.logLoad(context, "sdk100_load_", getSource(), getAdType());
        // loadEndMillis goes back to 0 here and stays there until onAdLoaded sets it.
        loading = true;
        loadStartMillis = System.currentTimeMillis();
        loadEndMillis = 0;
    }

    @Override
    public void refresh() {
        // Dropping the ad and clearing loading lets load's guard pass, which forces a new request
        // even while one is pending or an ad is ready.
        interstitialAd = null;
        loading = false;
        load();
    }

    @Override
    public void show() {
        // When no ad is ready this does nothing, and the caller gets no signal.
        if (isReady()) interstitialAd.show();
    }
}
