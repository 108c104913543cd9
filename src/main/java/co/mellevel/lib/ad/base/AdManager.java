/*
 * Holds the state and reporting shared by every ad type: context, listener, placement and load
 * timestamps. It also holds static helpers that log load, error, impression and click events
 * through StatAgent, with event names built from the event and the placement. Subclasses supply
 * loading and readiness; the defaults here leave an ad unlocked and preloadable, and make show and
 * release do nothing.
 */
package co.mellevel.lib.ad.base;

import android.content.Context;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad of a placement. AdLoader creates it from the placement's config, sets placement, and
 * loads the next ad of the placement when this one calls loadFallback.
 */
public abstract class AdManager {
    /**
     * A loaded ad is handed out for one hour after it finished loading.
     */
    private static final long EXPIRE_MILLIS = 60 * 60 * 1000L;
    protected Context context;
    public AdListener listener;
    public String placement;
    protected long loadStartMillis;
    /**
     * 0 while nothing is loaded.
     */
    protected long loadEndMillis;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        // Example: an ad that finished loading at time T expires once more than 3,600,000 ms have
        // passed, at T+3,600,001; while loadEndMillis is 0 the ad never expires.
        return loadEndMillis > 0 && System.currentTimeMillis() - loadEndMillis > EXPIRE_MILLIS;
    }

    public String getSource() {
        // The placement serves as the source in event names, so placement splash gives
        // sdk100_click_splash.
        return placement;
    }

    protected void loadFallback() {
        AdLoader.loadFallback(this);
    }

    public void show() {
    }

    public void release() {
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isPreloadable() {
        return true;
    }

    public boolean isMultiImage() {
        return false;
    }

    public void reportImpression() {
        reportImpression(this);
    }

    protected static void reportLoaded(AdManager ad, long loadMillis) {
        Map<String, String> params = new HashMap<>();
        params.put("type", ad.getAdType());
        params.put("time", String.valueOf(loadMillis));
        // The load time is sent as text under time, with the ad type under type.
        StatAgent.logEventWithMap(ad.context, "sdk100_loaded_" + ad.getSource(), params);
    }

    protected static void reportLoadError(AdManager ad, int errorCode) {
        // Type and code are joined into one parameter, so a full_home ad failing with code 0 logs
        // full_home_0.
        StatAgent.logEventWithParams(ad.context, "sdk100_load_error_" + ad.getSource(), ad.getAdType() + "_" + errorCode);
    }

    protected static void reportImpression(AdManager ad) {
        StatAgent.logEventWithParams(ad.context, "sdk100_impression_" + ad.getSource(), ad.getAdType());
    }

    protected static void reportClick(AdManager ad) {
        StatAgent.logEventWithParams(ad.context, "sdk100_click_" + ad.getSource(), ad.getAdType());
    }

    public abstract String getPlacementId();

    public abstract String getAdType();

    public abstract void load();

    public abstract void refresh();

    public abstract boolean isReady();

    public abstract boolean isLoading();
}
