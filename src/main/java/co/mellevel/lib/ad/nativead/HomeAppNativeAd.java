package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import co.mellevel.lib.ad.util.AdUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * A native ad for one of the maker's apps, from the config entry {"type": "native_home", "title",
 * "desc", "action", "icon", "image", "pkg"}. Both images are also saved in the cache dir. When the
 * app is already installed, the action is "View" and opens it.
 */
public class HomeAppNativeAd extends NativeAdBase implements ViewActionNativeAd {
    private String packageName;
    private View clickView;

    public HomeAppNativeAd(Context context, JSONObject entry) {
        this.context = context;
        title = entry.optString("title");
        body = entry.optString("desc");
        callToAction = entry.optString("action");
        iconUrl = entry.optString("icon");
        coverUrl = entry.optString("image");
        packageName = entry.optString("pkg");
        starRating = 5;
    }

    @Override
    public String getPlacementId() {
        return packageName;
    }

    @Override
    public String getAdType() {
        return "native_home";
    }

    /**
     * The base class reports onLoaded once both images are in, or onFailed.
     */
    @Override
    public boolean isReady() {
        return iconLoaded && coverLoaded;
    }

    @Override
    public boolean isLoading() {
        return loadStartMillis > 0 && !isReady();
    }

    @Override
    public void load() {
        if (isReady()) return;
        loadStartMillis = System.currentTimeMillis();
        AdUtils.logLoad(context, "sdk100_load_", getSource(), getAdType());
        loadIconCached(new File(context.getCacheDir(), packageName + "_icon.png").getPath());
        loadCoverCached(new File(context.getCacheDir(), packageName + "_image.png").getPath());
    }

    @Override
    public void refresh() {
        iconLoaded = coverLoaded = false;
        load();
    }

    @Override
    public boolean isViewAction() {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    @Override
    public void registerView(View view) {
        clickView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(HomeAppNativeAd.this);
                if (listener != null) listener.onClick();
                Intent intent = isViewAction() ? context.getPackageManager().getLaunchIntentForPackage(packageName)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    @Override
    public void unregisterView() {
        if (clickView != null) clickView.setOnClickListener(null);
        clickView = null;
    }
}
