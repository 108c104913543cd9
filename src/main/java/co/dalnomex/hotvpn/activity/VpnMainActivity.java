/*
 * Runs the app's main VPN screen, or only a consent layout until GDPR consent is given; every
 * lifecycle method returns early in that mode. Tunnel state arrives through onStateChanged and
 * through StatusReceiver broadcasts for user info and the server list. Both read and write the
 * static VpnData and drive the connect button's state machine, setButtonState, plus two looping
 * animators. One Handler dispatches numeric message codes for drawer navigation, the account,
 * countdown and bonus timers, scanning-dialog steps and VPN start retries. A connect goes onClick,
 * prepareVpnService, an optional system consent (request 100), connectVpn, then startVpn. Rewarded
 * videos add minutes to the user's time, limited by a cooldown.
 */
package co.dalnomex.hotvpn.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.dalnomex.util.AppInfo;
import co.dalnomex.util.FileStore;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.hotvpn.billing.BillingAgent;
import co.dalnomex.hotvpn.fragment.RewardDialogFragment;
import co.dalnomex.hotvpn.fragment.SplashFragment;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.hotvpn.util.TimeUtil;
import co.dalnomex.hotvpn.util.ToastUtil;
import co.dalnomex.hotvpn.view.TickImageView;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ApiClient;
import co.dalnomex.libopenvpn.business.net.ServerListLoader;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;
import co.dalnomex.libopenvpn.business.net.QueryStep;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.core.ConnectionLevel;
import co.dalnomex.libopenvpn.core.OpenVpnLauncher;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.AdManager;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateHelper;
import co.mellevel.lib.rate.RateListenerAdapter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with StateReporter in onCreate and with the rewarded video instance in
 * loadRewardConfig. Both registrations are removed in onDestroy, so the static and shared objects
 * stop calling this screen once it is gone.
 */
public class VpnMainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, StateReporter.Listener, RewardedVideoAdListener
{

    private NavigationView navigationView;
    private ImageView connectButton;
    private TextView serverTextView;
    private TextView expireTextView;
    private TextView decoTextView;
    private TextView connectTextView;
    private TextView accountTypeTextView;
    private TextView messageTextView;
    private TextView messageActionTextView;
    private TextView timeLeftTextView;
    private DrawerLayout drawerLayout;
    private Context context;
    private ProgressDialog scanningDialog;
    private ProgressDialog loadingDialog;
    private ImageView eyeImage;
    private ImageView mouthImage;

    private TextView bonusInfoTextView;
    private TickImageView bonusIcon;
    private TextView bonusTextView;
    private ImageView bonusCard;

    private ImageView premiumImage;
    private TextView premiumInfoTextView;
    private TextView premiumDecTextView;
    private ImageView premiumCard;
    /**
     * Created and registered in onCreate for the activate-status and server-list actions, and
     * unregistered in onDestroy.
     */
    private StatusReceiver statusReceiver;
    /**
     * Set to true when the server picker is opened and reset in onStart. onStop skips preloading
     * ads when it is true and no tunnel is up.
     */
    private boolean serverChanged = false;
    /**
     * Drives both the connecting and the disconnecting pulse. Its isRunning() is used across the
     * class to mean "a transition is on screen", which keeps other code from overwriting the
     * button state.
     */
    private ObjectAnimator connectingAnimator;
    private ObjectAnimator idleAnimator;
    /**
     * Set when this screen sees LEVEL_START. It lets success statistics and the rate dialog fire
     * only for a connection started while this activity was listening.
     */
    private boolean connecting = false;
    /**
     * Loaded from the first_time_connect preference. That preference is written false at the first
     * LEVEL_START, while this in-memory copy is cleared only after the first success or failure is
     * logged.
     */
    private boolean firstTimeConnect = true;

    private RewardedVideoAd rewardedAd;
    private String rewardAdId;
    private String rewardAdText;

    /**
     * Minutes credited per rewarded video; remote config can override it. onRewarded adds
     * rewardAmount * 60 seconds, so the default 20 adds 1200 seconds.
     */
    private int rewardAmount = 20; //add reward minutes
    /**
     * Set when a rewarded video opens and cleared once the reward is credited. onRewarded credits
     * only while it is set, and onStop skips ad preloading while it is set.
     */
    private boolean rewardPending = false;
    private SplashFragment splashFragment;
    /**
     * Wall-clock milliseconds of the last credited reward, persisted under
     * pref_time_stamp_get_video_reward. Every cooldown check compares the time since this value
     * with frozenMinutes.
     */
    private long lastRewardTime;
    /**
     * Set when a connect is requested while the user session is still refreshing.
     * QUERY_USER_INFO_SUCCESS consumes it and connects; until then the back key sends the task to
     * the background instead of finishing.
     */
    private boolean connectOnResume = false;
    /**
     * Marks a user-started disconnect. The connecting animator's repeat callback reads it to tell
     * a disconnect pulse from a connect pulse.
     */
    private boolean disconnectRequested = false;
    /**
     * Set just before a reconnect after a server or settings change. The next onDisconnected
     * clears it and calls connectVpn instead of showing READY.
     */
    private boolean autoConnect = false;

    /**
     * True between an ERROR state and the next CONNECTING or CONNECTED. While it is set,
     * updateAccountInfo and the reward dialog leave the error face on the button instead of
     * resetting it to READY.
     */
    private boolean errorState = false;
    /**
     * Starts as true. A LEVEL_NOTCONNECTED handled while it is true counts as a dropped tunnel;
     * one handled while it is false counts as a failed attempt. LEVEL_START sets it to false.
     */
    private boolean connected = true;
    private boolean paused = false;
    /**
     * Cooldown in minutes after a credited reward, overridable by remote config. The default 30
     * becomes 30 * 60 * 1000 = 1,800,000 ms in the comparisons.
     */
    private int frozenMinutes = 30;
    /**
     * The last level handled by onStateChanged. A repeated report of the same level returns at
     * once, so each transition is handled one time.
     */
    private ConnectionLevel connectionLevel = ConnectionLevel.LEVEL_READY;
    /**
     * Set by onRewarded so that onRewardedVideoAdClosed does not request another ad right after a
     * reward was credited.
     */
    private boolean rewardEarned = false;
    /**
     * Set when an interstitial is shown and cleared in onResume. It keeps onStart from showing a
     * second interstitial when the activity restarts after the ad closes.
     */
    private boolean interstitialShown = false;

    /**
     * Read by showLoadingDialog and isActivityDestroyed to avoid touching windows after onDestroy.
     */
    private boolean destroyed;

    /**
     * The five looks of the connect button; setButtonState switches images, texts, animations and
     * whether the button is enabled.
     */
    private enum ButtonState {
        READY,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        ERROR
    }

    /**
     * A single queue for all delayed UI work. Codes 100 to 105 come from drawer items and are
     * dispatched after the drawer closes. 106, 108 and 109 belong to the scanning dialog, 107
     * refreshes the account view, 110 and 111 are the connected and bonus countdowns, 112 closes
     * the loading dialog and 113 retries startVpn. Created as a field, it runs on the thread that
     * builds the activity.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    // go premium from the drawer
                    StatAgent.logEventWithParams(context, "Stat_2_3_2_go_premium_button_click", "menu_subscribe");
                    startActivity(new Intent(context, VipActivity.class));
                    // Extra analytics for the purchase entry point: user type, which button was
                    // used and the device country.
                    Map<String, String> params = new HashMap<>();
                    params.put("user_type", VpnData.getUserType());
                    params.put("button", "navi_bar");
                    params.put("user_country", AppInfo.getCountry(context));

                    StatAgent.logEventWithMap(context, "Stat_2_3_2_vip_purchase_button", params);
                    return true;
                }

                case 104:
                    startActivity(new Intent(context, FaqActivity.class));
                    return true;

                case 105:
                    // Request code 102 makes onActivityResult reconnect with the new settings when
                    // the settings screen returns RESULT_OK.
                    startActivityForResult(new Intent(context, SettingsActivity.class), 102);
                    return true;

                case 102:
                    AccountStorage.openFeedback(context);
                    return true;

                case 103:
                    // Any failure to start the page intent is ignored, so a missing handler app
                    // does not crash the screen.
                    try {
                        startActivity(AppInfo.buildFacebookIntent(context, getString(R.string.facebook_page_id)));
                    } catch (Exception ignored) {
                    }
                    return true;

                case 101:
                    startActivity(new Intent(context, AccountInfoActivity.class));
                    return true;

                case 106:
                    // Dismissing through this path can also start a connection; see
                    // dismissScanningDialog.
                    dismissScanningDialog();
                    return true;

                case 108:
                    // step text of the scanning dialog
                    if (scanningDialog != null && scanningDialog.isShowing() && msg.obj != null) {
                        scanningDialog.setMessage((String) msg.obj);
                    }
                    return true;

                case 109:
                    // scanning for servers timed out
                    ToastUtil.showToast(context, getString(R.string.no_available_network));
                    dismissScanningDialog();
                    return true;

                case 107:
                    // Several callers post 107 (onResume, disconnects, broadcasts). Removing
                    // pending copies first keeps at most one scheduled refresh.
                    handler.removeMessages(107);
                    updateAccountInfo();
                    if (VpnData.isVipUser()) {
                        // refresh every second in the last minute, every minute in the last hour
                        if (VpnData.user.vipExpire - System.currentTimeMillis() < 60L * 1000L) {
                            handler.sendEmptyMessageDelayed(107, 1000L * 1L);
                        } else if (VpnData.user.vipExpire - System.currentTimeMillis() < 60L * 60L * 1000L) {
                            handler.sendEmptyMessageDelayed(107, 60L * 1000L);
                        }
                    }
                    return true;

                case 110:
                    // count down the time left while connected
                    handler.removeMessages(110);
                    if (StateReporter.isConnected() && VpnData.user != null) {
                        // The first tick after connecting stamps the start time, unless another
                        // part of the code set it already.
                        if (VpnData.lastConnectedTimeStamp == 0) {
                            VpnData.lastConnectedTimeStamp = System.currentTimeMillis();
                        }
                        // Only under 60 seconds left does the label count down, subtracting whole
                        // seconds since the stamp and ticking every second. With timeLeft 50 and
                        // 20,000 ms elapsed it shows 30 s. With more time the stored value is
                        // shown once and no tick is scheduled.
                        if (VpnData.user.timeLeft < 60) {
                            TimeUtil.setText(getResources(), timeLeftTextView, getString(R.string.vpn_time_available, TimeUtil.formatSeconds(getResources(), VpnData.user.timeLeft - (int) (System.currentTimeMillis() - VpnData.lastConnectedTimeStamp) / 1000)));
                            handler.sendEmptyMessageDelayed(110, 1000L);
                        } else {
                            TimeUtil.setText(getResources(), timeLeftTextView, getString(R.string.vpn_time_available, TimeUtil.formatSeconds(getResources(), VpnData.user.timeLeft)));
                        }
                    }
                    return true;

                case 112:
                    try {
                        // Dismissal can fail if the window is already gone; the exception is
                        // ignored.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    return true;

                case 113: {
                    // retry starting the vpn
                    String advertisingId = (String) msg.obj;
                    startVpn(advertisingId);
                    return true;
                }

                case 111:
                    // countdown of the bonus card
                    handler.removeMessages(111);
                    // With frozenMinutes 30 and a reward 10 minutes ago, the card shows about 20
                    // minutes remaining and ticks each second. Past 30 minutes, updateBonusCard
                    // decides whether the card becomes active.
                    if (System.currentTimeMillis() - lastRewardTime > frozenMinutes * 60 * 1000L) {
                        updateBonusCard();
                    } else {
                        bonusTextView.setText(TimeUtil.formatMillis(getResources(), frozenMinutes * 60 * 1000L - (System.currentTimeMillis() - lastRewardTime)));
                        handler.sendEmptyMessageDelayed(111, 1000L);
                    }
                    return true;
            }

            return false;
        }
    });
    /**
     * Stamps the close time in App, which onStart and onStop use for the 30-second gap between
     * interstitials. While a non-VIP user is connected, it also preloads the next interstitial.
     */
    private AdListener interstitialListener = new AdListener(){
        @Override
        public void onClosed() {
            super.onClosed();
            ((App) getApplicationContext()).setLastInterstitialTime(System.currentTimeMillis());
            if (StateReporter.isConnected() && !VpnData.isVipUser()) {
                new AdLoader.Builder(context)
                        .setPlacement("interstitial")
                        .build().load();
            }
        }

        @Override
        public void onShown() {
            super.onShown();
            interstitialShown = true;
        }
    };
    /**
     * Clears the click listener so repeated taps do nothing. Consent is recorded after 80 ms and
     * the activity is recreated at 230 ms, so onCreate runs again and re-checks gdprAgreed.
     */
    public void agreeToGDPR(View view) {
        view.setOnClickListener(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((App) getApplication()).acceptGdpr();
            }
        }, 80L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 230L);
    }

    /**
     * With consent not yet given, onBackPressed goes straight to the default back handling.
     */
    public void closePage(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the consent layout is set up here. Every later lifecycle method checks the same
        // flag, so none of the main views, receivers or listeners exist in this mode.
        if (!gdprAgreed) {
            setContentView(R.layout.activity_main_gdpr);
            setupPrivacyText();
            return;
        }
        // context must be set before loadRewardConfig and the rest, which all use it.
        context = this;
        // Runs before the views are built so that frozenMinutes and the rewarded ad are ready when
        // initViews and showStartupFragment update the bonus card.
        loadRewardConfig();
        ((App)getApplicationContext()).initComponents();
        AdLoader.init(this, AppInfo.getConfigValue(context, "key_ad_config"));

        destroyed = false;

        setContentView(R.layout.activity_vpn_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // A drawer item only stores a handler code in the drawer's tag. The matching action runs
        // here once the drawer has finished closing, and clearing the tag keeps a later plain
        // close from repeating it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                if (drawerLayout.getTag() != null) {
                    handler.sendEmptyMessage((Integer) drawerLayout.getTag());
                    drawerLayout.setTag(null);
                }
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons in their own colors.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        // A server is chosen only when none is set and no tunnel is up, so an active connection
        // keeps its server label.
        if (!StateReporter.isConnected() && VpnData.currentVpnServer == null) {
            VpnData.setSelectedServer();
        }

        firstTimeConnect = PrefHelper.getBoolean(context, "first_time_connect", true);

        // initViews must run before initBaseState, whose setButtonState calls use the views.
        initViews();

        initBaseState();

        // Listens for user-info and server-list progress broadcasts; unregistered in onDestroy.
        statusReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.buildActionName(this, IntentActions.Action.ACTIVATE_STATUS));
        filter.addAction(IntentActions.buildActionName(this, IntentActions.Action.QUERY_SERVER_LIST));
        registerReceiver(statusReceiver, filter);

        showStartupFragment();
        // Paired with removeListener in onDestroy.
        StateReporter.addListener(this);

        // Billing is attached for non-VIP users, or when a purchase still waits to be consumed,
        // even for a VIP.
        if (BillingAgent.hasOrderPendingConsumed(this) || !VpnData.isVipUser()) {
            BillingAgent.attach(this);
        }

    }

    /**
     * Underlines, colors and makes clickable the text from the first occurrence of the key phrase
     * up to, but not including, the last character. With a 50-character text and the key at index
     * 30, the spans cover [30, 49).
     */
    private void setupPrivacyText() {
        String privacyText = getString(R.string.privacy_description);
        SpannableString spanStr = new SpannableString(privacyText);
        int startIndex = privacyText.indexOf(getString(R.string.privacy_description_key));
        spanStr.setSpan(new UnderlineSpan(), startIndex, privacyText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(VpnMainActivity.this, PrivacyActivity.class));
            }
        }, startIndex, privacyText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.privacy_text_color)), startIndex, privacyText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView privacyTextView = findViewById(R.id.policyTextView);
        // LinkMovementMethod is what delivers taps to the ClickableSpan.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextView.setText(spanStr);
    }

    /**
     * Refreshes shared app data, tries to load a rewarded video, flushes cached statistics, and
     * may show an interstitial behind a short loading dialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!gdprAgreed) {
            return;
        }

        VpnData.refreshAppData(context);
        loadRewardAd();
        serverChanged = false;

        sendPendingStats();

        // An interstitial is shown only if none was shown since the last onResume, the user is not
        // VIP, no splash is on screen, and more than 30,000 ms passed since the last stamp.
        // Returning 20 s after onStop therefore shows nothing, and the else branch may preload
        // instead.
        if (!interstitialShown && !VpnData.isVipUser() && splashFragment == null
                && System.currentTimeMillis() - ((App)getApplicationContext()).getLastInterstitialTime() > 30000L) {
            final AdManager adManager = AdLoader.getAd(context, "interstitial", false);
            // Native ads cannot be shown full screen here, so only other ad types are shown.
            if (adManager != null && !(adManager instanceof NativeAdBase)) {
                // The loading dialog is closed by message 112 after one second, the same delay at
                // which the ad is shown.
                if (showLoadingDialog(context.getString(R.string.app_loading_tip))) {
                    handler.sendEmptyMessageDelayed(112, 1000);
                }
                adManager.setListener(interstitialListener);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Errors from the ad library are reported to Crashlytics instead of
                            // crashing.
                            adManager.show();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, 1000);
            }
        } else {
            if (!VpnData.isVipUser() && StateReporter.isConnected() && splashFragment == null) {
                new AdLoader.Builder(context)
                        .setPlacement("interstitial")
                        .build().load();
            }
        }
    }

    /**
     * Creates the non-cancelable dialog once and reuses it. Returns true only if this call put it
     * on screen, so the caller schedules a dismissal only for a dialog it opened. It returns false
     * when the activity is destroyed, the dialog is already showing, or show() throws.
     */
    private boolean showLoadingDialog(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);

        try {
            if (!destroyed && !loadingDialog.isShowing()) {
                loadingDialog.show();
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * The cache file holds a JSON array of event-id strings, which are logged one by one before
     * the file is deleted. A parse or logging error jumps past the delete, so the file stays for
     * the next onStart. An empty file is simply deleted.
     */
    private void sendPendingStats() {
        String filePath = AppInfo.getFilePath(this, VpnConstants.FILENAME_STAT_CACHE);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                String statJsonStr = FileStore.readText(filePath, "UTF-8");
                if (!TextUtils.isEmpty(statJsonStr)) {
                    JSONArray statEventsArray = new JSONArray(statJsonStr);
                    for (int i = 0; i < statEventsArray.length(); i++) {
                        String eventId = statEventsArray.getString(i);
                        StatAgent.logEvent(context, eventId);
                    }
                }
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    private void showRateDialog() {
        // No dialog while paused; the fragment transaction would be unsafe with the activity in
        // the background.
        if (paused) {
            return;
        }

        RateHelper.init();
        // RateHelper decides whether a dialog is due for this trigger; null means none is shown.
        RateDialogFragment fragment = RateHelper.getDialog(this, "conn_succ");
        if (fragment != null) {
            fragment.setListener(new RateListenerAdapter() {
                @Override
                public void onFeedback() {
                    super.onFeedback();
                    AccountStorage.openFeedback(context);
                }
            });

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Any fragment tagged "dialog" is removed in the same transaction, and the rate dialog
            // is added to the back stack so that back closes it.
            Fragment findDialog = getSupportFragmentManager().findFragmentByTag("dialog");
            if (findDialog != null) {
                transaction.remove(findDialog);
            }
            transaction.addToBackStack(null);
            fragment.show(transaction, "rate");
        }
    }

    /**
     * Reacts once per level change. Queued start retries are cancelled first, because a reported
     * state means the launcher accepted the start. UI work is posted to the handler so it runs on
     * the handler's thread.
     */
    @Override
    public void onStateChanged(String state, String logMessage, int resId, ConnectionLevel level) {
        if (connectionLevel == level) {
            return;
        }
        // A pending startVpn retry (113) is dropped at any new state.
        handler.removeMessages(113);
        switch (level) {
            case LEVEL_START:
                connecting = true;
                connected = false;

                // Start statistics are split by server tier.
                if (VpnData.currentVpnServer.isVipServer) {
                    StatAgent.logEvent(context, "vpn_4_connect_start_premium");
                } else {
                    StatAgent.logEvent(context, "vpn_4_connect_start_trial");
                }

                // Persisting false here means the first-connect events are counted once per
                // install, even if the process dies before success.
                if (firstTimeConnect) {
                    PrefHelper.putBoolean(context, "first_time_connect", false);
                    StatAgent.logEvent(context, "vpn_4_connect_start_first");
                }
                break;
            case LEVEL_CONNECTED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a process restart the static server can be empty, so the last
                        // server saved by startVpn is restored.
                        if (VpnData.currentVpnServer == null) {
                            VpnData.currentVpnServer = LocalDataStore.loadConnectedServer(context);
                        }

                        connected = true;

                        onConnected();
                        // The countdown runs only when a non-VIP user is on a VIP server, the case
                        // where time is metered.
                        if (VpnData.currentVpnServer != null && VpnData.currentVpnServer.isVipServer && !VpnData.isVipUser()) {
                            handler.sendEmptyMessage(110);
                        }

                        // Success events are logged only for connections this activity saw start.
                        if (connecting) {

                            if (VpnData.currentVpnServer.isVipServer) {
                                StatAgent.logEvent(context, "vpn_4_connect_succ_premium");
                            } else {
                                StatAgent.logEvent(context, "vpn_4_connect_succ_trial");
                            }
                            if (firstTimeConnect) {
                                firstTimeConnect = false;
                                StatAgent.logEvent(context, "vpn_4_connect_succ_first");
                            }
                        }
                    }
                });
                // Returns early, so the shared tail below, which stops countdown 110, is skipped
                // for this level.
                connectionLevel = level;
                return;
            case LEVEL_NOTCONNECTED:

                // If the previous level was an auth error, that level's branch already showed its
                // message and error state. The NOTCONNECTED that follows is ignored so that the
                // generic failure toast does not replace it.
                if (connectionLevel == ConnectionLevel.LEVEL_AUTH_NOT_VIP ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_TOO_OFTEN ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_SESSION_NOT_EXIST ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_WRONG_PASSWORD ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_SESSION_NOT_VALID ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_MAX_CLIENT ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_FATAL_ERROR ||
                        connectionLevel == ConnectionLevel.LEVEL_AUTH_FAILED
                        ) {
                    // auth errors were already handled, do nothing
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // connected true means an established tunnel dropped, so the button
                            // resets and the account view refreshes. Otherwise the attempt failed,
                            // so failure statistics are logged and the error face is shown.
                            if (connected) {
                                onDisconnected();
                                handler.sendEmptyMessage(107);
                            } else {
                                if (VpnData.currentVpnServer != null) {
                                    if (VpnData.currentVpnServer.isVipServer) {
                                        StatAgent.logEvent(context, "vpn_4_connect_fail_premium");
                                    } else {
                                        StatAgent.logEvent(context, "vpn_4_connect_fail_trial");
                                    }

                                    if (firstTimeConnect) {
                                        firstTimeConnect = false;
                                        StatAgent.logEvent(context, "vpn_4_connect_fail_first");
                                    }
                                }

                                setButtonState(ButtonState.ERROR);
                                ToastUtil.showToastRes(context, R.string.vpn_connect_error_tips);
                            }
                            // The next NOTCONNECTED is treated as a failed attempt until
                            // LEVEL_CONNECTED sets this again.
                            connected = false;
                        }
                    });
                }
                break;

            case LEVEL_AUTH_NOT_VIP: // run out of time
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The banner's action runs through hideMessage when the user taps it and
                        // opens the purchase screen.
                        showMessage(context.getString(R.string.run_out_time),
                                context.getString(R.string.go_premium),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        StatAgent.logEventWithParams(context, "Stat_2_3_2_go_premium_button_click", "vip_time_already_out_tip");
                                        startActivity(new Intent(context, VipActivity.class));
                                    }
                                });
                        // A new server is selected and shown so that the next tap does not retry
                        // the same server.
                        VpnData.setSelectedServer();
                        updateServerText();
                        setButtonState(ButtonState.ERROR);
                        Map<String, String> params = new HashMap<>();
                        params.put("error", "not_vip");
                        StatAgent.logEventWithMap(context, "vpn_4_connect_error_premium", params);
                    }
                });
                break;

            case LEVEL_AUTH_TOO_OFTEN:
                // A too-frequent rejection restarts the session update unless one is already
                // running.
                if (!UserSessionUpdater.isRunning()) {
                    new UserSessionUpdater(context).start();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // show connect frequently tip
                        showMessage(VpnMainActivity.this.context.getString(R.string.vpn_connect_too_frequently_tip),
                                context.getString(R.string.dialog_ok), null);
                        setButtonState(ButtonState.ERROR);
                        Map<String, String> params = new HashMap<>();
                        params.put("error", "too_often");
                        try {
                            if (VpnData.currentVpnServer != null) {
                                if (VpnData.currentVpnServer.isVipServer) {
                                    StatAgent.logEventWithMap(context, "vpn_4_connect_error_premium", params);
                                } else {
                                    StatAgent.logEventWithMap(context, "vpn_4_connect_error_trial", params);
                                }
                            }

                        } catch (Exception ignored) {
                        }
                    }
                });
                break;

            // These three server-side failures share one banner. Its action opens the server
            // picker with request code 101 and marks serverChanged, and onActivityResult
            // reconnects with the choice.
            case LEVEL_AUTH_MAX_CLIENT:
            case LEVEL_AUTH_FATAL_ERROR:
            case LEVEL_AUTH_FAILED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(context.getString(R.string.vpn_server_can_not_access), context.getString(R.string.dialog_ok), new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, ServerActivity.class);
                                intent.putExtra("frozen_minutes", frozenMinutes);
                                startActivityForResult(intent, 101);
                                serverChanged = true;
                            }
                        });

                        setButtonState(ButtonState.ERROR);
                        Map<String, String> params = new HashMap<>();
                        params.put("error", "server_error");
                        // currentVpnServer is dereferenced without a check here, unlike the other
                        // error branches.
                        if (VpnData.currentVpnServer.isVipServer) {
                            StatAgent.logEventWithMap(context, "vpn_4_connect_error_premium", params);
                        } else {
                            StatAgent.logEventWithMap(context, "vpn_4_connect_error_trial", params);
                        }
                    }
                });
                break;

            case LEVEL_AUTH_SESSION_NOT_EXIST:
            case LEVEL_AUTH_WRONG_PASSWORD:
            case LEVEL_AUTH_SESSION_NOT_VALID:
                // The stored credentials were rejected, so they are cleared and a fresh session is
                // requested. Marking it as refreshing makes connectVpn defer through
                // connectOnResume until QUERY_USER_INFO_SUCCESS arrives.
                LocalDataStore.clearUserInfo(context);
                if (!UserSessionUpdater.isRunning()) {
                    new UserSessionUpdater(context).start();
                    UserSessionUpdater.setRefreshing(true);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setButtonState(ButtonState.ERROR);
                        ToastUtil.showToastRes(context, R.string.vpn_connect_error_tips);
                        if (VpnData.currentVpnServer != null) {
                            Map<String, String> params = new HashMap<>();
                            params.put("error", "info_mismatch");
                            if (VpnData.currentVpnServer.isVipServer) {
                                StatAgent.logEventWithMap(context, "vpn_4_connect_error_premium", params);
                            } else {
                                StatAgent.logEventWithMap(context, "vpn_4_connect_error_trial", params);
                            }
                        }
                    }
                });
                break;

            default:
                break;
        }

        // Every level except LEVEL_CONNECTED stops the connected countdown.
        handler.removeMessages(110);
        connectionLevel = level;
    }

    /**
     * Resets the interstitial guard, forces an account refresh (107), and rebuilds the bonus card
     * for non-VIP users.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!gdprAgreed) {
            return;
        }

        interstitialShown = false;
        handler.sendEmptyMessage(107);
        paused = false;

        if (!VpnData.isVipUser()) {
            updateBonusCard();
        }
    }

    /**
     * Runs a one-second ValueAnimator between the two values. Each frame rewrites the label from
     * VpnData.user.timeLeft, so the label ends on the stored total.
     */
    private void animateTimeLeft(int before, int after) {
        ValueAnimator animator = ValueAnimator.ofInt(before, after);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TimeUtil.setText(getResources(), timeLeftTextView, getString(R.string.vpn_time_available, TimeUtil.formatSeconds(getResources(), VpnData.user.timeLeft)));
            }
        });
        animator.start();
    }

    /**
     * The card is active, red with the configured text, only when a video is loaded and the
     * cooldown has passed. Otherwise it is gray and shows either a preparing text, when the
     * cooldown is over but no ad is ready, or the live countdown driven by message 111.
     */
    public void updateBonusCard() {
        if (rewardedAd != null && rewardedAd.isLoaded() && (System.currentTimeMillis() - lastRewardTime) > frozenMinutes * 60 * 1000L) {
            bonusInfoTextView.setText(getString(R.string.watch_a_video));
            bonusIcon.setTickProgress(-1.0f);
            bonusIcon.setImageResource(R.drawable.ic_watch_a_video);
            bonusTextView.setText(rewardAdText);
            bonusCard.setImageResource(R.drawable.bg_bonus_card_red);
        } else {
            bonusIcon.setImageResource(R.drawable.ic_watch_a_video_disable);
            bonusCard.setImageResource(R.drawable.bg_gray_card);

            if ((System.currentTimeMillis() - lastRewardTime) > frozenMinutes * 60 * 1000L) {
                // can not load reward ad
                bonusTextView.setText(R.string.prepare_ad);
            } else {
                // still frozen, show the countdown
                handler.sendEmptyMessage(111);
            }

        }
    }

    /**
     * Skipped without a user, for VIP users, or while the scanning dialog is open. The dialog
     * appears only when signRewards is nonzero.
     */
    public void showSignRewardDialog() {
        if (VpnData.user == null || VpnData.isVipUser() || (scanningDialog != null && scanningDialog.isShowing())) {
            return;
        }

        if (VpnData.user.signRewards != 0) {
            RewardDialogFragment fragment = new RewardDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("bundle_key_earn_reward", VpnData.user.signRewards);
            fragment.setArguments(bundle);
            // commitAllowingStateLoss lets the dialog be added even after state was saved, at the
            // cost of losing it on restore.
            getSupportFragmentManager().beginTransaction().add(fragment, "reward").commitAllowingStateLoss();
            fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (VpnData.user != null) {
                        // signRewards is already included in timeLeft. With timeLeft 3600 and
                        // signRewards 600 the animation runs from 3000 to 3600; zeroing and saving
                        // it keeps the dialog from appearing again.
                        animateTimeLeft(VpnData.user.timeLeft - VpnData.user.signRewards, VpnData.user.timeLeft);

                        VpnData.user.signRewards = 0;
                        LocalDataStore.saveUserInfoBroadcast(context, VpnData.user, false);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!gdprAgreed) {
            return;
        }

        // Timers 107 and 111 stop while paused and restart from onResume. Countdown 110 is not
        // stopped here.
        paused = true;
        handler.removeMessages(107);
        handler.removeMessages(111); // stop the bonus card countdown while the activity is inactive.
    }

    private void initViews() {
        messageTextView = findViewById(R.id.msgTextView);
        messageActionTextView = findViewById(R.id.msgActionTextView);
        messageActionTextView.setOnClickListener(this);

        connectButton = findViewById(R.id.btnImg);
        connectTextView = findViewById(R.id.btnTextView);
        decoTextView = findViewById(R.id.decoTextView);

        eyeImage = findViewById(R.id.eyeImg);
        mouthImage = findViewById(R.id.mouthImg);

        serverTextView = findViewById(R.id.serverTextView);

        // Index 0 is the navigation header, which holds the account type and version labels.
        View headerView = navigationView.getHeaderView(0);
        accountTypeTextView = headerView.findViewById(R.id.accountTypeTextView);
        TextView appVersionTextView = headerView.findViewById(R.id.appVersionTextView);
        String versionName = getString(R.string.app_name) + "  " + AppInfo.getVersionName(context);
        appVersionTextView.setText(versionName);

        expireTextView = findViewById(R.id.expireTextView);

        connectButton.setOnClickListener(this);
        serverTextView.setOnClickListener(this);

        bonusIcon = findViewById(R.id.currentBonusIconImg);

        bonusInfoTextView = findViewById(R.id.currentBonusInfoTextView);
        bonusTextView = findViewById(R.id.currentBonusTextView);
        timeLeftTextView = findViewById(R.id.timeLeftTextView);

        bonusCard = findViewById(R.id.bonusViewCard);
        bonusCard.setOnClickListener(this);

        premiumCard = findViewById(R.id.premiumViewCard);
        premiumCard.setOnClickListener(this);
        premiumImage = findViewById(R.id.premiumImg);
        premiumInfoTextView = findViewById(R.id.premiumInfoView);
        premiumDecTextView = findViewById(R.id.premiumDecView);

        // The server label is set before READY; READY replaces it with the auto-select text when
        // no server is preferred.
        updateServerText();

        setButtonState(ButtonState.READY);

        //init premium item color
        MenuItem premiumItem = navigationView.getMenu().findItem(R.id.item_subscribe);
        if (premiumItem != null) {
            premiumItem.setTitle(Html.fromHtml("<font color='#ffbd13'>" + getString(R.string.go_premium) + "</font>"));
        }

        // Overrides the label while the server list is not valid yet.
        if (!VpnData.isServerValid()) {
            serverTextView.setText(context.getString(R.string.loading_servers));
        }

        // Must be loaded before any bonus card update or reward ad load, which compare against it.
        lastRewardTime = PrefHelper.getLong(context, "pref_time_stamp_get_video_reward", 0L);
    }

    /**
     * INVISIBLE, not GONE, in hidePremiumViews keeps the layout's space when these cards are
     * toggled.
     */
    private void showPremiumViews() {
        bonusIcon.setVisibility(View.VISIBLE);
        bonusInfoTextView.setVisibility(View.VISIBLE);
        bonusTextView.setVisibility(View.VISIBLE);
        bonusCard.setVisibility(View.VISIBLE);

        premiumImage.setVisibility(View.VISIBLE);
        premiumInfoTextView.setVisibility(View.VISIBLE);
        premiumDecTextView.setVisibility(View.VISIBLE);
        premiumCard.setVisibility(View.VISIBLE);
    }

    private void hidePremiumViews() {
        bonusIcon.setVisibility(View.INVISIBLE);
        bonusInfoTextView.setVisibility(View.INVISIBLE);
        bonusTextView.setVisibility(View.INVISIBLE);
        bonusCard.setVisibility(View.INVISIBLE);

        premiumImage.setVisibility(View.INVISIBLE);
        premiumInfoTextView.setVisibility(View.INVISIBLE);
        premiumDecTextView.setVisibility(View.INVISIBLE);
        premiumCard.setVisibility(View.INVISIBLE);
    }

    /**
     * Locks the drawer shut, ignoring failures; unlockDrawer reverses it.
     */
    public void lockDrawer() {
        try {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception ignored) {
        }
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The action is kept in the message view's tag and run later by hideMessage. Each view slides
     * up over 250 ms only if it is hidden or moved off place; a call while the banner is up only
     * replaces the text and action.
     */
    public void showMessage(String message, String action, Runnable run) {
        messageTextView.setText(message);
        messageActionTextView.setText(action);
        messageTextView.setTag(run);
        if (!messageTextView.isShown() || messageTextView.getTranslationY() != 0) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setTranslationY(messageTextView.getHeight());
            messageTextView.animate().translationY(0).setDuration(250);
        }

        if (!messageActionTextView.isShown() || messageActionTextView.getTranslationY() != 0) {
            messageActionTextView.setVisibility(View.VISIBLE);
            messageActionTextView.setTranslationY(messageActionTextView.getHeight());
            messageActionTextView.animate().translationY(0).setDuration(250);
        }
    }

    /**
     * Slides both views down and runs the stored action after 250 ms, matching the slide. Clearing
     * the tag makes the action run once; callers that clear the tag first dismiss the banner
     * without running it.
     */
    public void hideMessage() {
        if (messageTextView.isShown() && messageTextView.getTranslationY() == 0) {
            messageTextView.animate().translationY(messageTextView.getHeight()).setDuration(250);
        }

        if (messageActionTextView.isShown() && messageActionTextView.getTranslationY() == 0) {
            messageActionTextView.animate().translationY(messageActionTextView.getHeight()).setDuration(250);
        }

        if (messageTextView.getTag() != null) {
            Runnable run = (Runnable) messageTextView.getTag();
            handler.postDelayed(run, 250);
            messageTextView.setTag(null);
        }
    }

    /**
     * App's flag is cleared the first time, so the splash is added over the drawer layout once per
     * process. Otherwise the sign-in reward and bonus card are shown directly, which the splash
     * path leaves to later code.
     */
    private void showStartupFragment() {
        if (((App) getApplication()).shouldShowSplash()) {
            ((App) getApplication()).setShowSplash(false);
            splashFragment = new SplashFragment();
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(R.id.drawer_layout, splashFragment).commitAllowingStateLoss();
        } else {
            showSignRewardDialog();
            if (!VpnData.isVipUser()) {
                updateBonusCard();
            }
        }
    }

    /**
     * Stamping the interstitial time here means onStart will not show another one within 30 s of
     * coming back. It also drops any queued start retry, and preloads both ad types for non-VIP
     * users unless a reward is pending or the user left for the server picker while disconnected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!gdprAgreed) {
            return;
        }

        handler.removeMessages(113);
        ((App) getApplicationContext()).setLastInterstitialTime(System.currentTimeMillis());

        if (!VpnData.isVipUser() && !rewardPending && (StateReporter.isConnected() || !serverChanged)) {
            loadRewardAd();
            new AdLoader.Builder(context)
                    .setPlacement("interstitial")
                    .build().load();
        }
    }

    /**
     * VIP users get no rewarded video. Remote values override the defaults; a missing amount or
     * cooldown keeps 20 and 30. The video instance is created only when both the ad id and the
     * card text are present, so a null rewardedAd turns off every bonus path through their null
     * checks.
     */
    private void loadRewardConfig() {
        if (VpnData.isVipUser()) {
            return;
        }

        JSONObject rewardConfigJson = FirebaseConfigManager.getRemoteJson("admob_reward_ad_config");
        if (rewardConfigJson != null) {
            rewardAdId = rewardConfigJson.optString("reward_ad_id");
            rewardAdText = rewardConfigJson.optString("reward_ad_text");
            rewardAmount = rewardConfigJson.optInt("reward_ad_amount", 20);
            frozenMinutes = rewardConfigJson.optInt("reward_ad_frozen_minutes", 30);
        }
        if (TextUtils.isEmpty(rewardAdId) || TextUtils.isEmpty(rewardAdText)) { // no reward ad without an id and a text
            return;
        }
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * No request without a user, with no watches left, or during the cooldown; with frozenMinutes
     * 30 and a reward 10 minutes ago it returns. An ad already loaded is not requested again. The
     * request is built with a test-device entry.
     */
    private void loadRewardAd() {
        if (VpnData.user == null
                || VpnData.user.watchLeft <= 0
                || (System.currentTimeMillis() - lastRewardTime < frozenMinutes * 60 * 1000L)) {
            return;
        }

        if (rewardedAd != null && !rewardedAd.isLoaded()) {
            AdRequest request = new AdRequest.Builder().addTestDevice("EEEB83DB83CECC4A9B83278A910BDEF0").build();
            rewardedAd.loadAd(rewardAdId, request);
            StatAgent.logEvent(context, "Stat_2_3_2_incent_ad_start_to_load");
        }
    }

    private void showRewardAd() {
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    /**
     * Clearing the field lets onStart, onBackPressed and the broadcast receiver treat the splash
     * as gone.
     */
    public void removeAdFragment() {
        try {
            if (splashFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
                splashFragment = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // A loaded video can turn the card red if the cooldown is over.
        if (!VpnData.isVipUser()) {
            updateBonusCard();
        }
        StatAgent.logEvent(getApplicationContext(), "Stat_2_3_2_incent_ad_load_success");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Marks that a reward may now be credited; the card is grayed at once so it cannot be
        // tapped again.
        rewardPending = true;
        StatAgent.logEvent(getApplicationContext(), "Stat_2_3_2_incent_ad_display");

        bonusIcon.setImageResource(R.drawable.ic_watch_a_video_disable);
        bonusCard.setImageResource(R.drawable.bg_gray_card);
        bonusTextView.setText("30m");
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing without earning a reward lets the next video load right away; after a reward the
        // new cooldown makes loadRewardAd return anyway.
        if (!rewardEarned) {
            loadRewardAd();
        }

        rewardEarned = false;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        StatAgent.logEvent(context, "Stat_2_3_2_incent_ad_click");
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewardEarned = true;
        StatAgent.logEvent(context, "incent_ad_play_end_close");
        if (rewardPending) {
            VpnData.user.timeLeft += rewardAmount * 60;
            LocalDataStore.saveUserInfoBroadcast(context, VpnData.user, false);

            lastRewardTime = System.currentTimeMillis();
            PrefHelper.putLong(context, "pref_time_stamp_get_video_reward", lastRewardTime);

            rewardPending = false;

            final RewardDialogFragment fragment = new RewardDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("bundle_key_earn_reward", rewardAmount);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(fragment, "reward").commitAllowingStateLoss();
            fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Animates from the value before the reward to the new one, while there is a
                    // user (a rejected session clears it).
                    if (VpnData.user != null) {
                        animateTimeLeft(VpnData.user.timeLeft - rewardAmount * 60, VpnData.user.timeLeft);
                    }

                    // The button returns to READY only if no tunnel is up, no transition is
                    // animating and no error is being shown.
                    if (!StateReporter.isConnected()
                            && (connectingAnimator == null || !connectingAnimator.isRunning())
                            && !errorState) {
                        setButtonState(ButtonState.READY);
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiClient.reportRewardWatched(context, VpnData.user.session, rewardAmount);
                }
            }).start();
        }
    }

    /**
     * While a transition pulse is running, its repeat callback switches to CONNECTED at the end of
     * a cycle, so this does nothing.
     */
    private void onConnected() {
        if (connectingAnimator == null || !connectingAnimator.isRunning()) {
            setButtonState(ButtonState.CONNECTED);
        }
    }

    /**
     * A disconnect started for a server or settings change reconnects here instead of showing
     * READY.
     */
    private void onDisconnected() {
        if (autoConnect) {
            autoConnect = false;
            connectVpn();
        } else if (connectingAnimator == null || !connectingAnimator.isRunning()) {
            setButtonState(ButtonState.READY);
        }

    }

    /**
     * VpnService.prepare returns null once the user has granted VPN permission, and then this
     * returns true. Otherwise the system consent screen is launched with request code 100 and this
     * returns false, so callers connect from onActivityResult. When the device has no VPN support,
     * a blocking dialog ends the process on OK.
     */
    private boolean prepareVpnService() {
        try {
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                StatAgent.logEvent(context, "vpn_4_vpn_auth_show");
                startActivityForResult(intent, 100);
                return false;
            }
            return true;
        } catch (ActivityNotFoundException | NullPointerException e) {
            // VpnService not supported on this Device
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.no_vpn_support_system)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();

            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!gdprAgreed) {
            return;
        }

        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                StatAgent.logEvent(context, "vpn_4_vpn_auth_success");
                connectVpn();
            } else {
                StatAgent.logEvent(context, "vpn_4_vpn_auth_cancel");
                // A refused consent offers a retry dialog instead of failing silently.
                showAuthDialog();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // Without a network the tunnel is stopped and a banner is shown; no reconnect is
                // attempted.
                if (!AppInfo.isNetworkAvailable(context)) {
                    if (StateReporter.isConnected()) {
                        disconnectVpn();
                    }
                    showMessage(context.getString(R.string.network_unavailable), context.getString(R.string.dialog_ok), null);
                } else {
                    if (data != null) {
                        // The picker can ask for a video instead of a server; that is handled as a
                        // bonus card tap and skips the reconnect.
                        if (data.getBooleanExtra("watch_a_video", false)) {
                            onClick(bonusCard);
                            return;
                        }
                    }

                    // update server text
                    if (VpnData.currentVpnServer != null) {
                        // A preferred server shows its flag and tier label; with none, the
                        // auto-select icon and fastest-server text are shown.
                        if (VpnData.preferredServer != null) {
                            Drawable flag = AppInfo.getFlagDrawable(context, VpnData.currentVpnServer.flag);
                            if (flag != null) {
                                flag.setBounds(0, 0, flag.getIntrinsicWidth(), flag.getIntrinsicHeight());
                                serverTextView.setCompoundDrawables(flag, null, null, null);
                            }
                            serverTextView.setText(VpnData.currentVpnServer.country);
                            if (VpnData.currentVpnServer.isVipServer) {
                                String strHighSpeed = getString(R.string.high_speed);
                                setServerLabel(VpnData.currentVpnServer.country, strHighSpeed, getResources().getColor(R.color.red_high_speed));
                            } else {
                                String strFree = getString(R.string.free_type);
                                setServerLabel(VpnData.currentVpnServer.country, strFree, getResources().getColor(R.color.green_free_server));
                            }
                        } else {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_auto_select);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            serverTextView.setCompoundDrawables(drawable, null, null, null);
                            serverTextView.setText(context.getString(R.string.fastest_server));
                        }
                    }

                    // When connected, the new choice is applied by disconnecting with autoConnect
                    // set, and onDisconnected then calls connectVpn. When disconnected, the normal
                    // permission check and connect run.
                    if (StateReporter.isConnected()) {
                        autoConnect = true;
                        disconnectVpn();
                        startConnecting();
                    } else if (prepareVpnService()) {
                        connectVpn();
                    }
                }
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                updateServerText();

                if (StateReporter.isConnected()) {
                    autoConnect = true;
                    disconnectVpn();
                    startConnecting();
                } else if (prepareVpnService()) {
                    connectVpn();
                }
            }
        }
    }

    /**
     * Joins the country and label with five spaces and colors only the label. For "Japan" and
     * "Free" the text is "Japan     Free" and the span is [10, 14). indexOf takes the first match.
     */
    private void setServerLabel(String country, String label, int labelColor) {
        String text = country + "     " + label;
        SpannableString spannable = new SpannableString(text);
        int labelStart = text.indexOf(label);
        ForegroundColorSpan span = new ForegroundColorSpan(labelColor);
        spannable.setSpan(span, labelStart, labelStart + label.length(), 0);
        serverTextView.setText(spannable);
    }


    /**
     * Sets each state's images, texts and whether the button is enabled. READY and CONNECTED clear
     * disconnectRequested. READY and DISCONNECTING manage the idle blink, and ERROR also stops the
     * pulse and shakes the controls.
     */
    private void setButtonState(ButtonState state) {
        switch (state) {
            case READY:
                connectButton.setEnabled(true);
                disconnectRequested = false;
                eyeImage.setImageResource(R.drawable.ic_eye_connect);
                mouthImage.setImageResource(R.drawable.ic_mouth_connect);
                connectTextView.setTextColor(getResources().getColor(android.R.color.white));
                connectTextView.setText(getString(R.string.vpn_connect));
                decoTextView.setText(null);
                // With no preferred server, READY shows the auto-select label in place of the last
                // server.
                if (VpnData.preferredServer == null) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_auto_select);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    serverTextView.setCompoundDrawables(drawable, null, null, null);
                    serverTextView.setText(context.getString(R.string.fastest_server));
                }

                connectButton.setImageResource(R.drawable.ic_btn_connect);
                startIdleAnimation();
                break;

            case CONNECTING:
                // A new attempt clears the error flag so later account refreshes may reset the
                // button again.
                errorState = false;
                connectButton.setEnabled(false);

                connectButton.setImageResource(R.drawable.ic_btn_connecting);
                eyeImage.setImageResource(R.drawable.ic_eye_connecting);
                mouthImage.setImageResource(R.drawable.ic_mouth_connecting);
                connectTextView.setText(getString(R.string.vpn_connecting));
                connectTextView.setTextColor(getResources().getColor(R.color.text_color_connecting));
                decoTextView.setTextColor(getResources().getColor(R.color.text_color_connecting));
                break;

            case DISCONNECTING:
                connectButton.setEnabled(false);
                connectButton.setImageResource(R.drawable.ic_btn_disconnecting);
                eyeImage.setImageResource(R.drawable.ic_eye_disconnecting);
                mouthImage.setImageResource(R.drawable.ic_mouth_disconnecting);
                connectTextView.setText(getString(R.string.vpn_disconnecting));
                connectTextView.setTextColor(getResources().getColor(R.color.text_color_disconnecting));
                stopIdleAnimation();
                break;

            case CONNECTED:
                errorState = false;

                connectButton.setEnabled(true);
                disconnectRequested = false;
                connectButton.setImageResource(R.drawable.ic_btn_connected);
                eyeImage.setImageResource(R.drawable.ic_eye_connected);
                mouthImage.setImageResource(R.drawable.ic_mouth_connected);
                connectTextView.setTextColor(getResources().getColor(android.R.color.white));
                connectTextView.setText(getString(R.string.vpn_connected));
                decoTextView.setText(null);

                // A restored process may have lost the static server, so the one saved at connect
                // time is loaded.
                if (VpnData.currentVpnServer == null) {
                    VpnData.currentVpnServer = LocalDataStore.loadConnectedServer(context);
                }

                Drawable flag = AppInfo.getFlagDrawable(context, VpnData.currentVpnServer.flag);
                if (flag != null) {
                    flag.setBounds(0, 0, flag.getIntrinsicWidth(), flag.getIntrinsicHeight());
                    serverTextView.setCompoundDrawables(flag, null, null, null);
                }
                serverTextView.setText(VpnData.currentVpnServer.country);
                if (VpnData.currentVpnServer.isVipServer) {
                    String strHighSpeed = getString(R.string.high_speed);
                    setServerLabel(VpnData.currentVpnServer.country, strHighSpeed, getResources().getColor(R.color.red_high_speed));
                } else {
                    String strFree = getString(R.string.free_type);
                    setServerLabel(VpnData.currentVpnServer.country, strFree, getResources().getColor(R.color.green_free_server));
                }
                // The rate prompt is considered only for connections started while this screen was
                // listening, half a second after the state changes.
                if (connecting) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRateDialog();
                        }
                    }, 500);
                }
                break;

            case ERROR:
                errorState = true;

                connectButton.setEnabled(true);
                connectButton.setImageResource(R.drawable.ic_btn_connect_error);
                mouthImage.setImageResource(R.drawable.ic_mouth_connect_error);
                eyeImage.setImageResource(R.drawable.ic_eye_connect_error);
                connectTextView.setText(getString(R.string.vpn_connect_retry));
                connectTextView.setTextColor(getResources().getColor(android.R.color.white));
                decoTextView.setText(null);
                stopIdleAnimation();
                stopConnectingAnimation();

                shakeConnectButton();
                break;
        }
    }

    /**
     * Shakes the button, face and label sideways by 10 dp, which is 30 px at density 3. The
     * keyframes flip sides every tenth of a 1500 ms run, and one repeat makes two runs, 3 s in
     * total. All four animators share the same values holder.
     */
    private void shakeConnectButton() {
        float dp = Resources.getSystem().getDisplayMetrics().density;
        float d = 10 * dp;

        PropertyValuesHolder translateXValuesHolder = PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_X,
                Keyframe.ofFloat(0.0f, 0f),
                Keyframe.ofFloat(0.1f, -d),
                Keyframe.ofFloat(0.2f, d),
                Keyframe.ofFloat(0.3f, -d),
                Keyframe.ofFloat(0.4f, d),
                Keyframe.ofFloat(0.5f, -d),
                Keyframe.ofFloat(0.6f, d),
                Keyframe.ofFloat(0.7f, -d),
                Keyframe.ofFloat(0.8f, d),
                Keyframe.ofFloat(0.9f, -d),
                Keyframe.ofFloat(1.0f, 0f)
        );

        ObjectAnimator buttonAnimator = ObjectAnimator.ofPropertyValuesHolder(connectButton, translateXValuesHolder);
        buttonAnimator.setRepeatCount(1);
        buttonAnimator.setDuration(1500L);
        buttonAnimator.start();

        ObjectAnimator eyeAnimator = ObjectAnimator.ofPropertyValuesHolder(eyeImage, translateXValuesHolder);
        eyeAnimator.setRepeatCount(1);
        eyeAnimator.setDuration(1500L);
        eyeAnimator.start();

        ObjectAnimator mouthAnimator = ObjectAnimator.ofPropertyValuesHolder(mouthImage, translateXValuesHolder);
        mouthAnimator.setRepeatCount(1);
        mouthAnimator.setDuration(1500L);
        mouthAnimator.start();

        ObjectAnimator textAnimator = ObjectAnimator.ofPropertyValuesHolder(connectTextView, translateXValuesHolder);
        textAnimator.setRepeatCount(1);
        textAnimator.setDuration(1500L);
        textAnimator.start();
    }

    /**
     * Built once and reused. It squashes the eye vertically down to 0.45 at mid-cycle and back
     * over one second, repeating until stopIdleAnimation cancels it.
     */
    private void startIdleAnimation() {
        if (idleAnimator == null) {
            PropertyValuesHolder toScaleY = PropertyValuesHolder.ofKeyframe(
                    View.SCALE_Y,
                    Keyframe.ofFloat(0.0f, 1.0f),
                    Keyframe.ofFloat(0.1f, 0.85f),
                    Keyframe.ofFloat(0.2f, 0.7f),
                    Keyframe.ofFloat(0.3f, 0.55f),
                    Keyframe.ofFloat(0.4f, 0.45f),
                    Keyframe.ofFloat(0.5f, 0.55f),
                    Keyframe.ofFloat(0.6f, 0.7f),
                    Keyframe.ofFloat(0.7f, 0.85f),
                    Keyframe.ofFloat(0.8f, 0.9f),
                    Keyframe.ofFloat(0.9f, 1.0f),
                    Keyframe.ofFloat(1.0f, 1.0f)
            );

            idleAnimator = ObjectAnimator.ofPropertyValuesHolder(eyeImage, toScaleY).setDuration(1000L);
            idleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            idleAnimator.setRepeatMode(ObjectAnimator.RESTART);
        }
        if (!idleAnimator.isRunning()) {
            idleAnimator.start();
        }
    }

    private void stopIdleAnimation() {
        if (idleAnimator != null && idleAnimator.isRunning()) {
            idleAnimator.cancel();
        }
    }

    /**
     * Built once and shared by the connect and disconnect transitions: a 1.5 s pulse of up to 1.12
     * horizontally and 1.16 vertically, repeated without end. The repeat callback is a checkpoint:
     * an early return keeps the pulse going, and reaching the end cancels it.
     */
    private void startConnectingAnimation() {
        if (connectingAnimator == null) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(
                    View.SCALE_X,
                    Keyframe.ofFloat(0.0f, 1f),
                    Keyframe.ofFloat(0.1f, 1.03f),
                    Keyframe.ofFloat(0.2f, 1.06f),
                    Keyframe.ofFloat(0.3f, 1.09f),
                    Keyframe.ofFloat(0.4f, 1.12f),
                    Keyframe.ofFloat(0.5f, 1.09f),
                    Keyframe.ofFloat(0.6f, 1.06f),
                    Keyframe.ofFloat(0.7f, 1.0f),
                    Keyframe.ofFloat(0.8f, 1.08f),
                    Keyframe.ofFloat(0.9f, 1.12f),
                    Keyframe.ofFloat(1.0f, 1.0f)
            );
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(
                    View.SCALE_Y,
                    Keyframe.ofFloat(0.0f, 1f),
                    Keyframe.ofFloat(0.1f, 1.04f),
                    Keyframe.ofFloat(0.2f, 1.08f),
                    Keyframe.ofFloat(0.3f, 1.12f),
                    Keyframe.ofFloat(0.4f, 1.16f),
                    Keyframe.ofFloat(0.5f, 1.12f),
                    Keyframe.ofFloat(0.6f, 1.08f),
                    Keyframe.ofFloat(0.7f, 1.0f),
                    Keyframe.ofFloat(0.8f, 1.04f),
                    Keyframe.ofFloat(0.9f, 1.1f),
                    Keyframe.ofFloat(1.0f, 1.0f)
            );
            connectingAnimator = ObjectAnimator.ofPropertyValuesHolder(connectButton, scaleX, scaleY);
            connectingAnimator.setDuration(1500L);
            connectingAnimator.setRepeatMode(ValueAnimator.RESTART);
            connectingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            connectingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disconnectRequested) {
                        // The dots play only for a connect pulse, not a disconnect.
                        decoTextView.post(dotsAnimation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);

                    if (!isFinishing()) {
                        // A disconnect pulse continues until the tunnel is neither connected nor
                        // connecting; then the button shows READY and a non-VIP user who is not
                        // paused may see an interstitial.
                        if (disconnectRequested) {
                            if (StateReporter.isConnected() || StateReporter.isConnecting()) {
                                return;
                            }
                            setButtonState(ButtonState.READY);
                            disconnectRequested = false;
                            if (!VpnData.isVipUser()) {
                                AdManager adManager = AdLoader.getAd(context, "interstitial", false);
                                if (!paused && adManager != null && !(adManager instanceof NativeAdBase)) {
                                    adManager.setListener(interstitialListener);
                                    adManager.show();
                                }
                            }
                        } else {
                            // A connect pulse restarts the dots each cycle until the tunnel
                            // reports connected, then switches to CONNECTED and logs success by
                            // tier.
                            if (!StateReporter.isConnected()) {
                                decoTextView.post(dotsAnimation);
                                return;
                            }
                            setButtonState(ButtonState.CONNECTED);
                            if (VpnData.currentVpnServer.isVipServer) {
                                StatAgent.logEvent(context, "Stat_2_3_2_ss_paid_connect_vpn_success");
                            } else {
                                StatAgent.logEvent(context, "Stat_2_3_2_ss_trial_connect_vpn_success");
                            }
                        }
                    }

                    // Also reached when the activity is finishing, which stops the pulse.
                    animation.cancel();
                }
            });
        }

        if (!connectingAnimator.isRunning()) {
            connectingAnimator.start();
        }
    }

    private void stopConnectingAnimation() {
        if (connectingAnimator != null && connectingAnimator.isRunning()) {
            connectingAnimator.cancel();
        }
    }

    /**
     * The tag walks null to 2 to 3 to 0, showing ".", ".." and "..." 400 ms apart. The fourth
     * step, at 1.2 s, clears and hides the text and stops. The pulse's 1.5 s repeat posts it
     * again, giving one dot cycle per pulse.
     */
    private Runnable dotsAnimation = new Runnable() {
        @Override
        public void run() {
            if (decoTextView.getTag() == null) {
                decoTextView.setTag(2);
                decoTextView.setText(".");
                decoTextView.setVisibility(View.VISIBLE);
            } else if ((Integer) decoTextView.getTag() == 2) {
                decoTextView.setTag(3);
                decoTextView.setText("..");
            } else if ((Integer) decoTextView.getTag() == 3) {
                decoTextView.setTag(0);
                decoTextView.setText("...");
            } else {
                decoTextView.setText(null);
                decoTextView.setVisibility(View.INVISIBLE);
                decoTextView.setTag(null);
                return;
            }
            decoTextView.postDelayed(dotsAnimation, 400);
        }
    };

    /**
     * Binds the VPN service (onDestroy unbinds it) and shows a tunnel that is already up or
     * coming up.
     */
    private void initBaseState() {
        bindVpnService();
        if (StateReporter.isConnected()) {
            setButtonState(ButtonState.CONNECTED);
        } else if (StateReporter.isConnecting()) {
            // A recreated activity whose tunnel is still coming up resumes the connecting look and
            // pulse.
            startConnecting();
        }
    }

    public void disconnectVpn() {
        stopVpn();
    }

    /**
     * Connect and disconnect use the same pulse animator; disconnectRequested tells its callback
     * which one it is.
     */
    private void startConnecting() {
        setButtonState(ButtonState.CONNECTING);
        startConnectingAnimation();
    }

    private void startDisconnecting() {
        setButtonState(ButtonState.DISCONNECTING);
        startConnectingAnimation();
    }

    /**
     * Blocked regions get an exit dialog. With no server, a banner is shown and onDisconnected
     * resets the button. During a session refresh the connect is deferred through connectOnResume.
     * A non-VIP user out of time on a VIP server has a LEVEL_AUTH_NOT_VIP state pushed through
     * StateReporter, so onStateChanged shows the out-of-time banner. Otherwise the advertising id
     * is fetched, empty on any failure, and passed to startVpn.
     */
    public void connectVpn() {
        if (isChinaRegion()) {
            showRegionBlockDialog();
            return;
        }

        if (VpnData.currentVpnServer == null) {
            showMessage(getString(R.string.current_server_unavailable), getString(R.string.dialog_ok), null);
            onDisconnected();
            return;
        }

        if (UserSessionUpdater.getRefreshing()) {
            connectOnResume = true;
            startConnecting();
        } else if (!StateReporter.isConnected()
                && !VpnData.isVipUser()
                && VpnData.currentVpnServer != null
                && VpnData.currentVpnServer.isVipServer
                && VpnData.user != null
                && VpnData.user.timeLeft <= 0) {
            StateReporter.updateState("API_AUTH_FAILED", "api_auth_failed", R.string.state_auth_failed, ConnectionLevel.LEVEL_AUTH_NOT_VIP);
        } else {
            String advertisingId = "";
            try {
                AdvertisingIdClient.Info adInfo = ((App) getApplication()).getAdvertisingInfo();
                if (adInfo != null) {
                    advertisingId = adInfo.getId();
                }
            } catch (Exception ignored) {
            }
            startVpn(advertisingId);
        }
    }

    /**
     * On an accepted start, the connecting look is shown and the server is saved so that a
     * restarted process can restore it. An IllegalStateException schedules a retry one second
     * later through message 113, carrying the id if there is one; onStateChanged, onStop and
     * onDestroy cancel pending retries.
     */
    private void startVpn(String advertisingId) {
        try {
            boolean ok = OpenVpnLauncher.connect(getBaseContext(), advertisingId, VpnMainActivity.class.getName());
            if (ok) {
                startConnecting();
                LocalDataStore.saveConnectedServer(context, VpnData.currentVpnServer);
            }
        } catch (IllegalStateException e) {
            if (!TextUtils.isEmpty(advertisingId)) {
                Message message = Message.obtain();
                message.what = 113;
                message.obj = advertisingId;
                handler.sendMessageDelayed(message, 1000);
            } else {
                handler.sendEmptyMessageDelayed(113, 1000);
            }
        }
    }

    /**
     * Returns true only when the network country is empty or "cn" and the device locale is
     * language zh with country CN. A "us" network gives false whatever the locale; an empty
     * network country with a zh_CN locale gives true; an empty locale part gives false.
     */
    private boolean isChinaRegion() {
        String region = AppInfo.getNetworkCountry(context);
        if (TextUtils.isEmpty(region) || "cn".equalsIgnoreCase(region)) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) {
                return false;
            } else {
                //language code: ISO 639-1, country code: ISO 3166-1
                return "zh".equalsIgnoreCase(language) && "cn".equalsIgnoreCase(country);
            }
        }

        return false;
    }

    /**
     * The dialog cannot be cancelled, and its only button ends the process.
     */
    public void showRegionBlockDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.text_dlg_note)
                .setMessage(R.string.text_dlg_avoid_msg)
                .setPositiveButton(R.string.text_dlg_avoid_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();

                        } catch (Exception e) {
                            //ignore by design
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Retry calls connectVpn directly, without the permission check in prepareVpnService.
     */
    private void showAuthDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(getString(R.string.no_authorization_tip))
                .setPositiveButton(R.string.dialog_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        connectVpn();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.setCanceledOnTouchOutside(false);
        // Dialog buttons exist only once the dialog is shown, so the negative button is recolored
        // in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_gray_negative));
            }
        });

        dialog.show();
    }


    /**
     * The dialog is created once, and only then are its step texts queued at 4 s, 8 s and 11 s and
     * the 109 timeout at 28 s. Later calls just show the same dialog again, with no new steps or
     * timeout.
     */
    private void showScanningDialog() {
        if (scanningDialog == null) {
            scanningDialog = new ProgressDialog(context);
            scanningDialog.setMessage(getString(R.string.scanning));
            scanningDialog.setCanceledOnTouchOutside(false);
            scanningDialog.setCancelable(false);

            Message message = new Message();
            message.what = 108;
            message.obj = getString(R.string.checking_network);
            handler.sendMessageDelayed(message, 4000L);

            message = new Message();
            message.what = 108;
            message.obj = getString(R.string.checking_security);
            handler.sendMessageDelayed(message, 8000L);

            message = new Message();
            message.what = 108;
            message.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(message, 11000L);

            message = new Message();
            message.what = 109;
            message.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(message, 28000L);
        }
        scanningDialog.show();
    }

    /**
     * Only a dialog that was actually showing leads to a simulated connect tap, and only when a
     * server exists and the activity is not paused. The pending timeout is cancelled; queued step
     * texts are ignored because case 108 checks that the dialog is showing.
     */
    private void dismissScanningDialog() {
        if (scanningDialog != null && scanningDialog.isShowing()) {
            scanningDialog.dismiss();

            if (VpnData.currentVpnServer != null && !paused) {
                onClick(connectButton);
            }
        }

        if (handler.hasMessages(109)) {
            handler.removeMessages(109);
        }
    }

    /**
     * Lets outside callers, such as fragments, skip work once onDestroy has run.
     */
    public boolean isActivityDestroyed() {
        return destroyed;
    }

    @Override
    protected void onDestroy() {
        if (!gdprAgreed) {
            super.onDestroy();
            return;
        }
        // Set before super.onDestroy so that code running during teardown already sees the flag.
        destroyed = true;

        super.onDestroy();
        // Drops every queued message and posted runnable, including timers, start retries and
        // banner actions, so none run against this destroyed activity.
        handler.removeCallbacksAndMessages(null);
        unbindVpnService();
        unregisterReceiver(statusReceiver);
        StateReporter.removeListener(this);
        // The rewarded video instance is shared; it must not keep this screen as its listener.
        if (rewardedAd != null) {
            rewardedAd.setRewardedVideoAdListener(null);
        }
    }

    /**
     * The drawer closes first. While a connect is running or deferred, the task only moves to the
     * background so the screen survives. A visible splash decides for itself through
     * finishIfAdReady. Errors from the default back handling are ignored.
     */
    @Override
    public void onBackPressed() {
        if (!gdprAgreed) {
            super.onBackPressed();
            return;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (connectOnResume || StateReporter.isConnecting()) {
                moveTaskToBack(true);
            } else if (splashFragment != null && splashFragment.isVisible()) {
                splashFragment.finishIfAdReady();
            } else {
                try {
                    super.onBackPressed();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Only records which action to run; onDrawerClosed performs it through the handler once the
     * drawer is closed. An unknown item leaves the previous tag as it was.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.item_subscribe) {
            drawerLayout.setTag(100);
        } else if (id == R.id.item_account) {
            drawerLayout.setTag(101);
        } else if (id == R.id.item_feedback) {
            drawerLayout.setTag(102);
        } else if (id == R.id.item_like) {
            drawerLayout.setTag(103);
        } else if (id == R.id.item_faq) {
            drawerLayout.setTag(104);
        } else if (id == R.id.item_setting) {
            drawerLayout.setTag(105);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The banner's action button runs the stored action through hideMessage.
        if (id == R.id.msgActionTextView) {
            hideMessage();

        } else if (id == R.id.btnImg) {
            if (isChinaRegion()) {
                showRegionBlockDialog();
                return;
            } else if (!VpnData.isServerValid() && ServerListLoader.isRunning()) {
                showScanningDialog();
                return;
            } else if (!StateReporter.isConnected()
                    && !VpnData.isVipUser()
                    && VpnData.currentVpnServer != null
                    && VpnData.currentVpnServer.isVipServer
                    && VpnData.user != null
                    && VpnData.user.timeLeft <= 0
                    && !UserSessionUpdater.getRefreshing()) {
                // The out-of-time toast is skipped during a session refresh, because connectVpn
                // will defer instead.
                ToastUtil.showToastRes(context, R.string.run_out_time);
                StatAgent.logEvent(context, "vpn_4_connect_button_click");
                return;
            }

            // Clearing the tag first dismisses any banner without running its action.
            messageTextView.setTag(null);
            hideMessage();

            if (StateReporter.isConnected()) {
                if (VpnData.currentVpnServer != null) {
                    if (VpnData.currentVpnServer.isVipServer) {
                        StatAgent.logEvent(context, "vpn_5_disconnect_premium");
                    } else {
                        StatAgent.logEvent(context, "vpn_5_disconnect_trial");
                    }
                }
                // disconnectRequested must be set before the pulse starts so its callbacks treat
                // it as a disconnect and skip the dots.
                disconnectRequested = true;
                startDisconnecting();
                disconnectVpn();
            } else {
                StatAgent.logEvent(context, "vpn_4_connect_button_click");
                if (prepareVpnService()) {
                    connectVpn();
                }
            }

        } else if (id == R.id.serverTextView) {
            // Disabled for 200 ms to ignore double taps that would open the picker twice.
            serverTextView.setEnabled(false);
            serverTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    serverTextView.setEnabled(true);
                }
            }, 200L);

            // The server cannot be changed while a connection is being set up.
            if (StateReporter.isConnecting()) {
                ToastUtil.showToast(context, getString(R.string.refresh_server_tip));
                return;
            }

            messageTextView.setTag(null);
            hideMessage();

            StatAgent.logEvent(context, "Stat_2_3_2_server_list_button_click");
            Intent intent = new Intent(context, ServerActivity.class);
            intent.putExtra("frozen_minutes", frozenMinutes);
            startActivityForResult(intent, 101);
            serverChanged = true;

        } else if (id == R.id.bonusViewCard) {
            onBonusCardClick();

        } else if (id == R.id.premiumViewCard) {
            StatAgent.logEventWithParams(context, "Stat_2_3_2_go_premium_button_click", "unlimited_usage");
            startActivity(new Intent(context, VipActivity.class));
        }
    }

    /**
     * Uses the same conditions as updateBonusCard: a loaded video and a finished cooldown.
     */
    private void onBonusCardClick() {
        if (rewardedAd != null && rewardedAd.isLoaded() && (System.currentTimeMillis() - lastRewardTime) > frozenMinutes * 60 * 1000L) {
            showRewardAd();
        } else {
            ToastUtil.showToast(context, getString(R.string.wait_for_ad_tip));
        }
    }

    /**
     * Dismisses the scanning dialog once the server loader has stopped, which can start a pending
     * connect. It shows a blocking login prompt when the rebind preference is set, then picks the
     * subscribed, time-limited premium, or free layout. At the end, an idle, error-free button
     * returns to READY.
     */
    private void updateAccountInfo() {
        if (!ServerListLoader.isRunning()) {
            dismissScanningDialog();
        }

        if (VpnData.user != null) {
            if (!paused && PrefHelper.getBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, false)) {
                AlertDialog dialog = new AlertDialog.Builder(context).setMessage(getString(R.string.account_expire_tip)).setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefHelper.putBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, false);
                        dialog.dismiss();
                        startActivity(new Intent(context, AccountInfoActivity.class));
                    }
                }).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                StatAgent.logEvent(context, "Stat_2_3_1_show_log_in_tip_dialog");
            }

            // VIP users have no metered time, so the connected countdown is stopped.
            if (VpnData.isVipUser()) {
                handler.removeMessages(110);
            } else {
                TimeUtil.setText(getResources(), timeLeftTextView, getString(R.string.vpn_time_available, TimeUtil.formatSeconds(getResources(), VpnData.user.timeLeft)));
            }

            if (VpnData.user.isSubscribe) {
                timeLeftTextView.setVisibility(View.INVISIBLE);

                hidePremiumViews();
                String premiumType = getString(R.string.premium_type);
                accountTypeTextView.setText(getString(R.string.account_type) + " " + premiumType);
            } else {
                // With vipExpire an hour ahead the premium layout and expiry date show; once it
                // has passed, the free layout with its time label and cards returns.
                long remainingTime = VpnData.user.vipExpire - System.currentTimeMillis();
                String expire = AccountStorage.formatExpireDate(context, VpnData.user.vipExpire);
                if (remainingTime > 0) {
                    timeLeftTextView.setVisibility(View.INVISIBLE);

                    hidePremiumViews();

                    expireTextView.setVisibility(View.VISIBLE);
                    String premiumType = getString(R.string.premium_type);
                    accountTypeTextView.setText(getString(R.string.account_type) + " " + premiumType);
                    if (!TextUtils.isEmpty(VpnData.user.lastProduct) && VpnData.user.lastProduct.equalsIgnoreCase("vip_6_month")) {
                        expireTextView.setText(getString(R.string.premium_plan, expire));
                    } else if (!TextUtils.isEmpty(VpnData.user.lastProduct) && VpnData.user.lastProduct.equalsIgnoreCase("vip_12_month")) {
                        expireTextView.setText(getString(R.string.premium_plan, expire));
                    } else {
                        expireTextView.setText(getString(R.string.premium_plan, expire));
                    }

                } else {
                    timeLeftTextView.setVisibility(View.VISIBLE);

                    showPremiumViews();

                    expireTextView.setVisibility(View.INVISIBLE);
                    String freeType = getString(R.string.free_type);
                    accountTypeTextView.setText(getString(R.string.account_type) + "  " + freeType);
                }
            }
        }

        if (!StateReporter.isConnected()
                && (connectingAnimator == null || !connectingAnimator.isRunning())
                && !errorState) {
            setButtonState(ButtonState.READY);
        }
    }

    /**
     * A flag and tier label appear when a server is preferred or a tunnel is up; otherwise the
     * auto-select text shows. With no server at all, the label says loading while the loader runs
     * and shows the error text once it has stopped.
     */
    public void updateServerText() {
        if (VpnData.currentVpnServer != null) {
            if (VpnData.preferredServer != null || StateReporter.isConnected()) {
                Drawable flag = AppInfo.getFlagDrawable(context, VpnData.currentVpnServer.flag);
                if (flag != null) {
                    flag.setBounds(0, 0, flag.getIntrinsicWidth(), flag.getIntrinsicHeight());
                    serverTextView.setCompoundDrawables(flag, null, null, null);
                }
                serverTextView.setText(VpnData.currentVpnServer.country);
                if (VpnData.currentVpnServer.isVipServer) {
                    String strHighSpeed = getString(R.string.high_speed);
                    setServerLabel(VpnData.currentVpnServer.country, strHighSpeed, getResources().getColor(R.color.red_high_speed));
                } else {
                    String strFree = getString(R.string.free_type);
                    setServerLabel(VpnData.currentVpnServer.country, strFree, getResources().getColor(R.color.green_free_server));
                }
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_auto_select);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                serverTextView.setCompoundDrawables(drawable, null, null, null);
                serverTextView.setText(context.getString(R.string.fastest_server));
            }
        } else {
            if (ServerListLoader.isRunning()) {
                serverTextView.setText(context.getString(R.string.loading_servers));
            } else {
                serverTextView.setText(context.getString(R.string.server_error));
            }
        }
    }

    /**
     * Two broadcasts drive this screen. A successful user-info query refreshes the account view
     * and ad, and then runs a deferred connect or, when idle, reselects the server and offers the
     * sign-in reward unless the splash is visible. A finished server-list query selects a server
     * when idle and closes the scanning dialog.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, IntentActions.buildActionName(context, IntentActions.Action.ACTIVATE_STATUS))) {
                QueryStep step = (QueryStep) intent.getSerializableExtra("user_info");
                switch (step) {
                    case QUERY_USER_INFO_SUCCESS:
                        loadRewardAd();
                        handler.sendEmptyMessage(107);

                        if (!StateReporter.isConnected()) {
                            // A connect deferred during the session refresh runs now that the user
                            // info is valid.
                            if (connectOnResume) {
                                connectOnResume = false;
                                connectVpn();
                            } else if (!StateReporter.isConnecting()) {
                                VpnData.setSelectedServer();
                                updateServerText();

                                // While the splash is visible the sign-in reward dialog is left
                                // out.
                                if (splashFragment != null && splashFragment.isVisible()) {
                                    break;
                                }
                                showSignRewardDialog();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (TextUtils.equals(action, IntentActions.buildActionName(context, IntentActions.Action.QUERY_SERVER_LIST))) {
                QueryStep step = (QueryStep) intent.getSerializableExtra("step");
                switch (step) {
                    case FINISH:
                        if (!StateReporter.isConnected() && !StateReporter.isConnecting()) {
                            VpnData.setSelectedServer();
                            updateServerText();
                            // The ready event is logged only when at least one valid server was
                            // loaded.
                            if (VpnData.sVALID_SERVERS.size() > 0) {
                                StatAgent.logEvent(context, "vpn_4_ready_to_connect");
                            }
                        }
                        // Runs whether or not a server was selected; a showing dialog then
                        // simulates the connect tap that was waiting for the list.
                        dismissScanningDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
