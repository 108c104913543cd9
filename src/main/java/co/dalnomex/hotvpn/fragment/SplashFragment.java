/*
 * Runs the splash screen that may show a native ad before handing control back to VpnMainActivity.
 * A single Handler drives everything through message codes: 1000 polls AdLoader for a "splash" ad,
 * 1001 ticks a countdown with a ring animation, 1003 fades the view out and then runs the
 * activity's exit steps, and 1004 shows an interstitial. showAd either lets an AdmobNativeAd
 * render itself into the root layout or fills the fragment's own ad card. It installs a close
 * listener that stops the countdown and sets adReady, which finishIfAdReady later turns into an
 * exit. VIP users get no ad polling, only the countdown and exit.
 */
package co.dalnomex.hotvpn.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import co.dalnomex.util.AppInfo;
import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.VpnMainActivity;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.CoverLoadListener;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.nativead.ViewActionNativeAd;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

public class SplashFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from getActivity() in onCreate and cast to VpnMainActivity throughout, so the fragment
     * only works inside that activity.
     */
    private Context context;
    private ConstraintLayout rootLayout;
    private ImageView cancelImageView;
    private ProgressBar circularProgressBar;
    private ImageView adBadgeView;
    private NativeAdBase currentAd;
    /**
     * Layout params captured from the XML ad card in onViewCreated, so the card or an Admob view
     * can be re-added with the same placement after removeStaleViews has detached it.
     */
    private ViewGroup.LayoutParams adLayoutParams;
    private ImageView adImageView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private ContentLoadingProgressBar progressForwardingView;
    private View adPicLayout;
    private LinearLayout adLayout;
    private FrameLayout adChoiceLayout;
    private RatingBar ratingBar;
    /**
     * Number of 1200 ms ticks before the automatic exit; message 1001 runs four times in all,
     * three decrements plus the final pass that exits.
     */
    private int countdown = 3;
    /**
     * Set when the shown ad reports onClosed; finishIfAdReady only exits once this is true.
     */
    private boolean adReady = false;
    /**
     * Makes message 1003 a two-pass step: the first pass starts the fade, and the second, 500 ms
     * later, does the real exit.
     */
    private boolean fadingOut = false;

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Stops polling as soon as a NativeAdBase is shown; otherwise, including after a
                // logged exception, it retries every 300 ms only while the fragment is visible.
                case 1000: // try to show the splash ad, retrying while visible
                    try {
                        AdManager ad = AdLoader.getAd(context, "splash", false);
                        if (ad instanceof NativeAdBase) {
                            showAd((NativeAdBase) ad);
                            break;
                        }
                    } catch (Exception e) {
                        StatAgent.logEvent(context, "splash_ad_show_exception");
                    }

                    if (isVisible()) {
                        handler.sendEmptyMessageDelayed(1000, 300);
                    }
                    break;
                case 1001: // countdown tick
                    circularProgressBar.setVisibility(View.VISIBLE);
                    cancelImageView.setVisibility(View.VISIBLE);
                    // Ticks arrive at 3000, 4200, 5400 and 6600 ms after onViewCreated; at 6600 ms
                    // countdown is 0, so the else branch exits.
                    if (countdown > 0) {
                        countdown--;

                        // The animation is started only on the first tick, while progress is still
                        // 0. Its 3600 ms matches the three 1200 ms ticks, so the ring fills just
                        // as the exit fires.
                        if (circularProgressBar.getProgress() == 0) {
                            // 圆环式进度条动画
                            ObjectAnimator animation = ObjectAnimator.ofInt(circularProgressBar, "progress", 0, 100);
                            animation.setDuration(3600L);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.start();
                        }

                        handler.sendEmptyMessageDelayed(1001, 1200);
                    } else {
                        // When no ad was shown, it asks AdLoader to load one so a later request
                        // can use it.
                        if (currentAd == null) AdLoader.loadAd(context, "splash");
                        handler.sendEmptyMessage(1003);
                    }
                    break;
                case 1003: // fade out and leave the splash screen
                    // Stops ad polling so that no ad is rendered into a view that is fading out.
                    handler.removeMessages(1000);
                    if (!((VpnMainActivity) context).isActivityDestroyed()) {
                        // First pass: fades the view to transparent over 500 ms, then re-posts
                        // 1003 for the same moment the fade ends. If there is no view, it goes
                        // straight to the exit steps.
                        if (getView() != null && !fadingOut) {
                            getView().animate()
                                    .alpha(0f)
                                    .setDuration(500L);
                            handler.sendEmptyMessageDelayed(1003, 500L);
                            fadingOut = true;
                            break;
                        }

                        // Exit steps: warns when offline, gives back the drawer locked in
                        // onViewCreated, shows the bonus and sign-in reward UI for non-VIP users,
                        // removes this fragment, and restores the primary dark status bar color on
                        // API 21 and above.
                        if (!AppInfo.isNetworkAvailable(context)) {
                            ((VpnMainActivity) context).showMessage(context.getString(R.string.network_unavailable),
                                    context.getString(R.string.dialog_ok), null);
                        }
                        ((VpnMainActivity) context).unlockDrawer();
                        if (!VpnData.isVipUser()) {
                            ((VpnMainActivity) context).updateBonusCard();
                            ((VpnMainActivity) context).showSignRewardDialog();
                        }
                        ((VpnMainActivity) context).removeAdFragment();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((VpnMainActivity) context).getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        }
                    }
                    break;
                case 1004: // show an interstitial ad when connected
                    // Shows the interstitial only while the VPN reports connected and the user is
                    // not VIP.
                    if (StateReporter.isConnected() && !VpnData.isVipUser()) {
                        AdLoader.Builder builder = new AdLoader.Builder(context);
                        builder.setPlacement("interstitial").build().show();

                    }
                    break;
                default:
                    // Returning false lets the Handler pass unknown message codes to its own
                    // handleMessage.
                    return false;
            }
            return true;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Asks the "splash" placement to show as early as onCreate, before the view exists. The ad
        // then arrives through the 1000 polling loop.
        if (!VpnData.isVipUser()) {
            AdLoader.Builder builder = new AdLoader.Builder(context);
            builder.setPlacement("splash").build().show();

            StatAgent.logEvent(context, "stat_2_3_6_splash_show");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the layout kept from an earlier onViewCreated, so any ad already rendered into it
        // is kept when the view is created again.
        if (rootLayout != null) return rootLayout;
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout root must be a ConstraintLayout, because removeStaleViews and showAd add and
        // remove its children directly.
        rootLayout = (ConstraintLayout) view;
        cancelImageView = rootLayout.findViewById(R.id.cancelImageView);
        cancelImageView.setOnClickListener(this);

        ((VpnMainActivity) context).lockDrawer();

        adLayout = rootLayout.findViewById(R.id.layoutAd);
        adPicLayout = rootLayout.findViewById(R.id.layoutAdPic);
        adImageView = rootLayout.findViewById(R.id.imageViewAdPic);
        adIconView = rootLayout.findViewById(R.id.imageViewAdIcon);
        appNameView = rootLayout.findViewById(R.id.textViewAppName);
        appDescView = rootLayout.findViewById(R.id.textViewAppDesc);
        actionView = rootLayout.findViewById(R.id.textViewAction);
        progressForwardingView = rootLayout.findViewById(R.id.progressForwarding);
        adChoiceLayout = view.findViewById(R.id.adChoiceLayout);
        ratingBar = view.findViewById(R.id.ratingBar);
        circularProgressBar = view.findViewById(R.id.circularProgressbar);
        circularProgressBar.setOnClickListener(this);
        adBadgeView = view.findViewById(R.id.adBadgeImgView);

        adLayoutParams = adLayout.getLayoutParams();
        // Both the countdown and the ad polling start 3 s after the view is created; the user can
        // skip earlier through the cancel icon or the ring.
        handler.sendEmptyMessageDelayed(1001, 3000);

        if (!VpnData.isVipUser()) {
            handler.sendEmptyMessageDelayed(1000, 3000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts polling when the fragment starts again, unless a poll is already queued, so
        // 1000 never runs twice in parallel.
        if (!handler.hasMessages(1000) && !VpnData.isVipUser()) {
            handler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the bitmap callbacks so a late icon or cover load cannot set images on this
        // fragment's views after it is destroyed.
        if (currentAd != null) {
            currentAd.setIconListener(null);
            currentAd.setCoverListener(null);
        }

        AdLoader.release("splash");
        // Queued polls, ticks and exit passes would act on a fragment and activity that are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Removes every child except the cancel icon, the ring and the two fixed image views. After
     * each removal it starts the scan over, because removing a child shifts the indices of the
     * rest. For children [logo, adCard, ring, adView], the first pass removes adCard, the second
     * removes adView, and the third finds nothing to remove.
     */
    private void removeStaleViews() {
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            int id = rootLayout.getChildAt(i).getId();
            if (id == R.id.cancelImageView
                    || id == R.id.circularProgressbar
                    || id == R.id.refImgView
                    || id == R.id.logoImgView) {
                continue;
            }

            rootLayout.removeViewAt(i);
            removeStaleViews();
            break;
        }
    }

    /**
     * Only one ad is bound at a time: the previous ad's views are unregistered first, and
     * currentAd is then replaced with the new one.
     */
    private void showAd(final NativeAdBase ad) {
        if (VpnData.isVipUser()) return;

        if (currentAd != null) currentAd.unregisterView();
        // Admob ads render their own view into the root layout in place of the ad card, so only a
        // close listener is attached here.
        if (ad instanceof AdmobNativeAd) {
            removeStaleViews();
            ((AdmobNativeAd) ad).renderTo(rootLayout, adLayoutParams);
            ad.setListener(new AdListener() {
                @Override
                public void onClosed() {
                    super.onClosed();
                    handler.removeMessages(1001);
                    circularProgressBar.setVisibility(View.INVISIBLE);

                    adReady = true;
                    ad.reportImpression();
                }
            });
            currentAd = ad;
            return;
        }

        // Facebook ads need their AdChoices view in the card; other networks leave the container
        // empty.
        adChoiceLayout.removeAllViews();
        boolean isFanAd = (ad instanceof FacebookNativeAd);
        if (isFanAd) {
            NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
            if (nativeAd != null) {
                adChoiceLayout.addView(new AdChoicesView(context, nativeAd, true));
            }
        }

        // Re-attaches the ad card if an Admob render removed it earlier, clearing other leftovers
        // first.
        if (rootLayout.indexOfChild(adLayout) == -1) {
            removeStaleViews();
            rootLayout.addView(adLayout, adLayoutParams);
        }

        if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
            adBadgeView.setImageResource(R.drawable.ic_ad_badge_rtl);
        } else {
            adBadgeView.setImageResource(R.drawable.ic_ad_badge);
        }

        // The tag marks that the 200 ms fade-in already ran, so later ads that replace this one
        // appear without flashing again.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0.0f, 1.0f);
            animator.setDuration(200L);
            animator.start();
        }
        adLayout.setVisibility(View.VISIBLE);

        adPicLayout.setVisibility(View.VISIBLE);
        progressForwardingView.setVisibility(View.GONE);
        actionView.setVisibility(View.VISIBLE);

        appNameView.setText(ad.title);
        // Shows the body text when there is one; otherwise it uses the same slot for the star
        // rating.
        if (!TextUtils.isEmpty(ad.body)) {
            appDescView.setText(ad.body);
            appDescView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setRating(ad.starRating);
            ratingBar.setVisibility(View.VISIBLE);
            appDescView.setVisibility(View.INVISIBLE);
        }
        if (ad instanceof ViewActionNativeAd) {
            if (((ViewActionNativeAd) ad).isViewAction()) {
                actionView.setText("View");
            } else {
                actionView.setText(ad.callToAction);
            }
        } else {
            actionView.setText(ad.callToAction);
        }

        // Uses a ready bitmap that has not been recycled. With no URL it shows a fixed icon.
        // Otherwise it shows a loading icon and waits for the listener, which ignores bitmaps from
        // any ad that is no longer currentAd. The cover image below follows the same rule.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconView.setImageResource(R.drawable.native_ad_load_icon);
                ad.setIconListener(new IconLoadListener() {
                    @Override
                    public void onLoaded(NativeAdBase nativeAd, Bitmap bitmap) {
                        if (currentAd != null && currentAd == nativeAd) {
                            adIconView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        if (ad.coverBitmap != null && !ad.coverBitmap.isRecycled()) {
            adImageView.setImageBitmap(ad.coverBitmap);
        } else {
            if (TextUtils.isEmpty(ad.coverUrl)) {
                adImageView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adImageView.setImageResource(R.drawable.native_ad_load_image);
                ad.setCoverListener(new CoverLoadListener() {
                    @Override
                    public void onLoaded(NativeAdBase nativeAd, Bitmap bitmap) {
                        if (currentAd != null && currentAd == nativeAd) {
                            adImageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        // For Facebook ads only the action button is registered as clickable; other ads register
        // the whole card.
        if (isFanAd) {
            ad.registerView(actionView);
        } else {
            ad.registerView(adLayout);
        }

        // On close, the fragment shows the forwarding progress in place of the action button,
        // stops the countdown and hides the ring. Setting adReady leaves the exit to
        // finishIfAdReady.
        ad.setListener(new AdListener() {
            @Override
            public void onClosed() {
                super.onClosed();
                adReady = true;
                ad.unregisterView();

                actionView.setVisibility(View.GONE);
                progressForwardingView.setVisibility(View.VISIBLE);
                ad.reportImpression();

                handler.removeMessages(1001);
                circularProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        currentAd = ad;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelImageView || id == R.id.circularProgressbar) {
            handler.removeMessages(1001);
            handler.sendEmptyMessage(1003);
            // A tap on the ring also starts an ad load when none was shown, the same as the
            // automatic exit does.
            if (id == R.id.circularProgressbar && currentAd == null) {
                AdLoader.loadAd(context, "splash");
            }
        }
    }

    /**
     * Does nothing until the shown ad has reported onClosed; after that it runs the same two-pass
     * exit as the countdown.
     */
    public void finishIfAdReady() {
        if (adReady) handler.sendEmptyMessage(1003);
    }
}
