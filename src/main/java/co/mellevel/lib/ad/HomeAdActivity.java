/*
 * Full-screen page that shows one ad, fetched from AdLoader with the intent's "ad_placement" extra
 * and "full_home". Types 2, 4, 5 and 6 close the page at once; type 3 shows a single image; any
 * other type shows a native layout and needs both icon and image bitmaps. Once shown, the listener
 * gets onShown and the ad is marked displaying. Closing through the close button, back, or a
 * finishing destroy unregisters the click view, sends onClosed, clears displaying, releases the ad
 * and drops the reference.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.d.AdData;

public class HomeAdActivity extends Activity implements View.OnClickListener {

    private AdData adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forcePortrait();

        String adPlacement = getIntent().getStringExtra("ad_placement");
        try {
            AdManager adManager = null;
            // An empty or missing placement leaves adManager null, which fails the instanceof
            // check below and ends at finish().
            if (!TextUtils.isEmpty(adPlacement)) {
                adManager = AdLoader.getAd(adPlacement, "full_home");
            }
            if (adManager instanceof AdData) {
                adData = (AdData) adManager;
                if (adData.type == 4
                        || adData.type == 5
                        || adData.type == 6
                        || adData.type == 2) {
                    // adData is already set here, so the onDestroy that follows finish() still
                    // releases it and calls onClosed, though onShown never ran.
                    finish();
                    return;
                }

                if (adData.type == 3) {
                    setContentView(R.layout.activity_home_ad3);
                    bindImageAdViews();
                } else {
                    if (adData.iconBitmap == null || adData.imageBitmap == null) {
                        finish();
                        return;
                    }
                    setContentView(R.layout.activity_home_ad1);
                    //load background depends on the res exists in current app.
                    int res = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                    if (res != 0) {
                        findViewById(R.id.homeAdContainer).setBackgroundResource(res);
                    }
                    bindNativeAdViews();
                }

                if (adData.listener != null) {
                    adData.listener.onShown();
                }
                adData.setDisplaying(true);
                // Returning skips the finish() below, so only a fully bound ad keeps the page
                // open.
                return;

            }
        } catch (Exception ignore) {
        }
        // Reached when the placement is empty, the result is not AdData, or any step above threw.
        finish();
    }

    private void forcePortrait() {
        int deviceSdk = android.os.Build.VERSION.SDK_INT;
        //On Android 8.0/8.1 with target sdk version >= 27, the screen orientation is not set.
        if ((deviceSdk == 26 || deviceSdk == 27) && (getApplicationInfo().targetSdkVersion >= 27)) {
            //Leave this empty by default.
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void bindNativeAdViews() {
        ImageView iconView = findViewById(R.id.imageViewAdIcon);
        TextView appNameView = findViewById(R.id.textViewAppName);
        TextView appDescView = findViewById(R.id.textViewAppDesc);
        TextView actionView = findViewById(R.id.textViewAction);
        findViewById(R.id.closeAdImageView).setOnClickListener(this);

        appNameView.setText(adData.title);
        appDescView.setText(adData.description);
        actionView.setText(adData.callToAction);
        iconView.setImageBitmap(adData.iconBitmap);
        // Only the action button is registered for clicks, not the whole layout.
        adData.registerClickView(actionView);

        //load background depends on the res exists in current app.
        int res = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (res != 0) {
            actionView.setBackgroundResource(res);
        }
        ImageView adPicShadow = findViewById(R.id.imageViewAdPicShadow);
        // The shadow view and the main picture show the same bitmap.
        adPicShadow.setImageBitmap(adData.imageBitmap);
        ImageView adPic = findViewById(R.id.imageViewAdPic);
        adPic.setImageBitmap(adData.imageBitmap);
    }

    private void bindImageAdViews() {
        findViewById(R.id.closeAdImageView).setOnClickListener(this);
        ImageView adImageView = findViewById(R.id.adImageView);

        adImageView.setImageBitmap(adData.imageBitmap);
        adData.registerClickView(adImageView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            // Routing the close button through onBackPressed gives both exits the same teardown.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (adData != null) {
            adData.unregisterClickView();
            if (adData.listener != null) {
                adData.listener.onClosed();
                // Clearing the listener, and then adData, keeps onDestroy from sending onClosed a
                // second time.
                adData.listener = null;
            }
            adData.setDisplaying(false);
            adData.release();
            adData = null;
        }
        try {
            // Exceptions from the default back handling are swallowed, after the ad is already
            // released.
            super.onBackPressed();
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onDestroy() {
        // A page closed without back (a setup failure, or the system finishing it) lets go of
        // its ad here; one that is only recreated keeps it.
        if (adData != null && isFinishing()) {
            // Mirrors onBackPressed; after a back press adData is null and this block is skipped.
            adData.unregisterClickView();
            if (adData.listener != null) {
                adData.listener.onClosed();
                adData.listener = null;
            }
            adData.setDisplaying(false);
            adData.release();
            adData = null;
        }
        super.onDestroy();
    }
}
