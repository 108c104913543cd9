/*
 * Fetches the promoted app's bitmaps through BitmapLoader, then tells the listener the result; on
 * failure it asks AdLoader to load the placement's next ad. show starts HomeAdActivity with the
 * placement as an extra. setDisplaying marks the ad as on screen, which takes it out of isReady
 * and blocks new loads, and registerClickView wires the tap. Texts and URLs are read from the
 * config entry once, in the constructor.
 */
package co.mellevel.lib.ad.d;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.image.BitmapCallback;
import co.mellevel.lib.ad.image.BitmapLoader;
import co.mellevel.lib.ad.util.AdUtils;

import org.json.JSONObject;

/**
 * The full-screen house ad that HomeAdActivity shows: one of the maker's apps, from the config
 * entry {"type": "full_home", "style": 1, "title", "desc", "action", "icon", "image", "pkg"}.
 * Style 3 shows the image alone; style 1 the icon, texts and image.
 */
public class AdData extends AdManager {
    public int type;
    public String title;
    public String description;
    public String callToAction;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    private String iconUrl;
    private String imageUrl;
    private String packageName;
    private boolean loading = false;
    private boolean displaying = false;
    private View clickView;

    public AdData(Context context, JSONObject entry) {
        this.context = context;
        // A missing style gives 1, which needs both icon and image before the ad counts as ready.
        type = entry.optInt("style", 1);
        title = entry.optString("title");
        description = entry.optString("desc");
        callToAction = entry.optString("action");
        iconUrl = entry.optString("icon");
        imageUrl = entry.optString("image");
        packageName = entry.optString("pkg");
    }

    @Override
    public String getPlacementId() {
        return packageName;
    }

    @Override
    public String getAdType() {
        return "full_home";
    }

    @Override
    public boolean isReady() {
        // Ready needs the image, the icon unless the style is 3, no current display, and a
        // finished load no more than one hour old.
        return imageBitmap != null && (type == 3 || iconBitmap != null) && !displaying && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        // Stops duplicate loads: a call while a fetch runs, while the ad is shown, or while it is
        // still ready does nothing.
        if (loading || displaying || isReady()) return;
        loading = true;
        loadStartMillis = System.currentTimeMillis();
        // Cleared so that isExpired ignores the earlier load while this one runs.
        loadEndMillis = 0;
        AdUtils.logLoad(context, "sdk100_load_", getSource(), getAdType());
        loadImage(false);
    }

    /**
     * The image first, then the icon unless the style shows the image alone.
     */
    private void loadImage(final boolean icon) {
        BitmapLoader.load(context, icon ? iconUrl : imageUrl, new BitmapCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (icon) iconBitmap = bitmap;
                else imageBitmap = bitmap;
                // For any style but 3, the icon is fetched after the image before the load counts
                // as finished; for style 3 the image alone ends it.
                if (!icon && type != 3) {
                    loadImage(true);
                    return;
                }
                loading = false;
                loadEndMillis = System.currentTimeMillis();
                // The reported time spans from load start to the last bitmap, covering both
                // fetches for style 1.
                reportLoaded(AdData.this, loadEndMillis - loadStartMillis);
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onFailure(Exception e) {
                // Clearing loading lets a later load start again; the error is logged with code 0.
                loading = false;
                reportLoadError(AdData.this, 0);
                if (listener != null) listener.onFailed();
                // Hands off to the next unlocked ad after this one in the placement's list.
                loadFallback();
            }
        });
    }

    @Override
    public void refresh() {
        // release clears the bitmaps first, so isReady turns false and load fetches again, unless
        // the ad is on screen.
        release();
        load();
    }

    @Override
    public void show() {
        // When the ad is not ready nothing happens, and the caller is not told.
        if (!isReady()) return;
        // FLAG_ACTIVITY_NEW_TASK is needed because AdLoader builds the ad with the application
        // context, which is not an activity.
        context.startActivity(new Intent(context, HomeAdActivity.class)
                .putExtra("ad_placement", placement)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void setDisplaying(boolean displaying) {
        this.displaying = displaying;
        // An impression is logged each time the ad is marked as displayed.
        if (displaying) reportImpression(this);
    }

    /**
     * A tap opens the promoted app's store page.
     */
    public void registerClickView(View view) {
        clickView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(AdData.this);
                if (listener != null) listener.onClick();
                // The click is logged and passed to the listener before the market: intent for the
                // package starts.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    public void unregisterClickView() {
        if (clickView != null) clickView.setOnClickListener(null);
        clickView = null;
    }

    /**
     * Drops the bitmaps; the next load fetches them again.
     */
    @Override
    public void release() {
        iconBitmap = imageBitmap = null;
        // Resetting loadEndMillis keeps a released ad from counting as expired because of its old
        // load.
        loadEndMillis = 0;
    }
}
