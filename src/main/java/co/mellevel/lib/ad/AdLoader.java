package co.mellevel.lib.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.d.AdData;
import co.mellevel.lib.ad.interstitial.AdmobInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeAppNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registry of the ads of each placement. The config maps a placement to its ads in order of
 * preference: {"splash": [{"type": "native_fb", "id": "..."}, ...], ...}. A load starts the first
 * ad that is not locked; an ad that fails loads the next one (loadFallback).
 */
public class AdLoader {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static String configText;
    private static JSONObject config = new JSONObject();
    private static final Map<String, List<AdManager>> placements = new HashMap<>();

    /**
     * Ads that may be loaded ahead of a request are preloaded. Calling it again with the same
     * config keeps the ads already created.
     */
    public static void init(Context context, String adConfig) {
        appContext = context.getApplicationContext();
        if (TextUtils.equals(adConfig, configText)) return;
        configText = adConfig;
        placements.clear();
        try {
            config = new JSONObject(adConfig);
        } catch (Exception e) {
            config = new JSONObject();
        }
        JSONArray names = config.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            for (AdManager ad : getAds(names.optString(i))) {
                if (ad.isPreloadable()) ad.load();
            }
        }
    }

    private static List<AdManager> getAds(String placement) {
        List<AdManager> ads = placements.get(placement);
        if (ads == null) {
            ads = new ArrayList<>();
            JSONArray entries = config.optJSONArray(placement);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                AdManager ad = createAd(entries.optJSONObject(i));
                if (ad != null) {
                    ad.placement = placement;
                    ads.add(ad);
                }
            }
            placements.put(placement, ads);
        }
        return ads;
    }

    private static AdManager createAd(JSONObject entry) {
        String id = entry.optString("id");
        switch (entry.optString("type")) {
            case "native_advanced_admob":
                return new AdmobNativeAd(appContext, id);
            case "native_fb":
                return new FacebookNativeAd(appContext, id, true);
            case "native_home":
                return new HomeAppNativeAd(appContext, entry);
            case "interstitial_admob":
                return new AdmobInterstitialAd(appContext, id);
            case "full_home":
                return new AdData(appContext, entry);
            default:
                return null;
        }
    }

    /**
     * The first ready ad of the placement that is not locked, or null; autoLoad then starts a load.
     */
    public static AdManager getAd(Context context, String placement, boolean autoLoad) {
        for (AdManager ad : getAds(placement)) {
            if (ad.isReady() && !ad.isLocked()) return ad;
        }
        if (autoLoad) loadAd(context, placement);
        return null;
    }

    /**
     * The ad of the given type in the placement, ready or not, or null.
     */
    public static AdManager getAd(String placement, String adType) {
        for (AdManager ad : getAds(placement)) {
            if (TextUtils.equals(ad.getAdType(), adType)) return ad;
        }
        return null;
    }

    public static void loadAd(Context context, String placement) {
        loadFrom(getAds(placement), 0);
    }

    /**
     * An ad of a released placement has nothing to fall back on.
     */
    public static void loadFallback(AdManager failed) {
        List<AdManager> ads = placements.get(failed.placement);
        if (ads != null && ads.contains(failed)) loadFrom(ads, ads.indexOf(failed) + 1);
    }

    /**
     * Loads the first ad from start on that is not locked, unless it is ready.
     */
    private static void loadFrom(List<AdManager> ads, int start) {
        for (int i = start; i < ads.size(); i++) {
            if (!ads.get(i).isLocked()) {
                if (!ads.get(i).isReady()) ads.get(i).load();
                return;
            }
        }
    }

    /**
     * Drops the placement's ads; a later request creates them anew.
     */
    public static void release(String placement) {
        List<AdManager> ads = placements.remove(placement);
        if (ads == null) return;
        for (AdManager ad : ads) {
            ad.listener = null;
            if (ad instanceof AdmobNativeAd) ((AdmobNativeAd) ad).release(true);
            else ad.release();
        }
    }

    public static class Builder {
        private final Context context;
        private String placement;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Request build() {
            return new Request(context, placement);
        }
    }

    public static class Request {
        private final Context context;
        private final String placement;

        Request(Context context, String placement) {
            this.context = context;
            this.placement = placement;
        }

        public void load() {
            loadAd(context, placement);
        }

        /**
         * Shows a ready ad (native ads are shown by their caller), else loads one.
         */
        public void show() {
            AdManager ad = getAd(context, placement, true);
            if (ad != null) ad.show();
        }
    }
}
