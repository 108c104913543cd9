/*
 * Application object that starts the SDKs only in the app's main process and only after GDPR
 * consent, either at launch or when acceptGdpr is called. It also holds process-wide state that
 * activities read and write: last pause time, splash and interstitial flags, and whether a server
 * list query is due. Config values are built from bundled asset defaults and handed to the remote
 * config fetch at most every five minutes. A reactivate broadcast clears the stored linked
 * accounts and rebinds the first one found on a background thread.
 */
package co.dalnomex.hotvpn.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import co.dalnomex.util.AppInfo;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.Account;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ApiClient;
import co.dalnomex.libopenvpn.business.net.ServerListLoader;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.dalnomex.libopenvpn.core.VpnStatusMonitor;
import co.mellevel.lib.ad.AdPrefs;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Initial the SDK in Application onCreate().
 */
public class App extends MultiDexApplication {
    /**
     * Filled by a one-thread executor started in initSdks, and stays null while consent has not
     * been given.
     */
    private Future<AdvertisingIdClient.Info> advertisingInfoFuture;
    /**
     * Stays 0 until the first pause, so the first onStart in BaseActivity always counts as a
     * launch.
     */
    private long lastPauseTime = 0;
    /**
     * Starts true so the first initComponents call runs a query; for non-VIP users only the setter
     * changes it.
     */
    private boolean serverListQueryNeeded = true;
    /**
     * Keys from the asset files, each value stored as its toString text.
     */
    private Map<String, Object> configValues = new HashMap<>();
    /**
     * A value of 0 makes the first loadOnlineConfig call fetch at once.
     */
    private long lastConfigTime = 0;
    private boolean gdprAgreed = false;
    /**
     * True in every new process; callers set it to false once the splash has been shown.
     */
    private boolean showSplash = true;
    private long lastInterstitialTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = AppInfo.getProcessName(this, android.os.Process.myPid());
        // Any other process of the app returns here and starts nothing, so the SDKs, receiver and
        // status monitor exist only in the main process.
        if (!TextUtils.equals(processName, getPackageName())) {
            return;
        }

        gdprAgreed = PrefHelper.getBoolean(this, "agree_to_gdpr");
        if (gdprAgreed) {
            initSdks();
        }
    }

    private void initSdks() {
        // Firebase is set up before loadOnlineConfig, which uses analytics and the config manager.
        FirebaseApp.initializeApp(getApplicationContext());
        loadOnlineConfig();
        StatAgent.init(this);
        StatAgent.initFlurry(this, AppInfo.getMetaData(this, "flurry_api_key"));
        ApiClient.init(this);
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        AdPrefs.init(this, "app.prefs", "pref_first_launch_time");
        VpnData.loadAppData(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.buildActionName(this, IntentActions.Action.REACTIVATE_ACCOUNT));
        // Only senders holding this package-scoped permission can deliver the reactivate action.
        registerReceiver(new ReactivateReceiver(), filter, getPackageName() + ".permission.REACTIVATE_ACCOUNT", null);

        VpnStatusMonitor statusMonitor = new VpnStatusMonitor(App.this);
        statusMonitor.bindStatusService();

        // shutdown lets the one submitted task finish and then frees the thread; the result is
        // read through getAdvertisingInfo.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        advertisingInfoFuture = executor.submit(new AdvertisingInfoTask(App.this));
        executor.shutdown();
    }

    public void acceptGdpr() {
        gdprAgreed = true;
        // Saved before the SDKs start, so later launches start them from onCreate.
        PrefHelper.putBoolean(this, "agree_to_gdpr", true);
        initSdks();
    }

    public boolean isGdprAgreed() {
        return gdprAgreed;
    }

    /**
     * Called by the main screen when it is created: the online config (refetched at most every 5
     * minutes) and, when one is needed, a server list query.
     */
    public void initComponents() {
        loadOnlineConfig();
        // A loader that is already running is not started again, and the flag is cleared as soon
        // as one is started.
        if (isServerListQueryNeeded() && !ServerListLoader.isRunning()) {
            new ServerListLoader(this).start();
            setServerListQueryNeeded(false);
        }
    }

    /**
     * The splash shows once per process.
     */
    public boolean shouldShowSplash() {
        return showSplash;
    }

    public void setShowSplash(boolean showSplash) {
        this.showSplash = showSplash;
    }

    public long getLastInterstitialTime() {
        return lastInterstitialTime;
    }

    public void setLastInterstitialTime(long lastInterstitialTime) {
        this.lastInterstitialTime = lastInterstitialTime;
    }

    public void loadOnlineConfig() {
        // The asset files are read only while the map is empty, so if both fail to parse the next
        // call tries again.
        if (configValues.isEmpty()) {
            String content = LocalDataStore.readAssetText(this, "configs/online_config_defaults.json");
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject json = new JSONObject(content);
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        configValues.put(key, json.get(key).toString());
                    }
                } catch (Exception e) {
                }
            }
            // When the SIM country code matches one of these three, the alternative ad config file
            // replaces the default one.
            final String[] AD_ADMOB = {"YE", "CN", "IR"};
            String currCountry = AppInfo.getSimCountryCode(this);
            String adCfg = "configs/ad_config_default.json";
            for (String country : AD_ADMOB) {
                if (TextUtils.equals(currCountry, country)) {
                    adCfg = "configs/ad_config_admob.json";
                    break;
                }
            }

            // Read after the defaults, so a key found in both files takes the ad file's value.
            content = LocalDataStore.readAssetText(this, adCfg);
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject json = new JSONObject(content);
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        configValues.put(key, json.get(key).toString());
                    }
                } catch (Exception e) {
                }
            }
        }

        // Example: with lastConfigTime = 1 000 000 ms, a call at 1 200 000 ms (200 000 < 300 000)
        // skips the fetch, and a call at 1 400 000 ms fetches and updates the time.
        if (System.currentTimeMillis() - lastConfigTime > 5 * 60 * 1000L) {
            FirebaseAnalytics.getInstance(this).setUserProperty("sim_country_code", AppInfo.getSimCountryCode(this));
            FirebaseAnalytics.getInstance(this).setUserProperty("version_code", String.valueOf(AppInfo.getVersionCode(this)));
            FirebaseAnalytics.getInstance(this).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            FirebaseConfigManager.fetchConfig(configValues);
            lastConfigTime = System.currentTimeMillis();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public AdvertisingIdClient.Info getAdvertisingInfo() throws InterruptedException, ExecutionException, TimeoutException {
        // Waits at most 100 ms: a lookup still running gives TimeoutException, and a failed one
        // gives ExecutionException.
        return advertisingInfoFuture.get(100, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    private class AdvertisingInfoTask implements Callable {
        private Context appContext;

        AdvertisingInfoTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public Object call() throws Exception {
            return fetchAdvertisingInfo();
        }

        public AdvertisingIdClient.Info fetchAdvertisingInfo() throws Exception {
            // This lookup must not run on the main thread, which is why it runs on the executor
            // thread.
            return AdvertisingIdClient.getAdvertisingIdInfo(appContext);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isServerListQueryNeeded() {
        // Only VIP users have the flag recomputed here; for everyone else the stored value is
        // returned unchanged.
        if (VpnData.isVipUser()) {
            // No query is made while the VPN is connected.
            if (StateReporter.isConnected()) {
                serverListQueryNeeded = false;
            } else {
                long lastPingTime = PrefHelper.getLong(this, VpnConstants.SERVER_PING_TIME);
                serverListQueryNeeded = (lastPingTime == 0) || System.currentTimeMillis() - lastPingTime > VpnConstants.MIN_PING_SERVER_INTERVAL; // 24 hours
                if (!serverListQueryNeeded) {
                    int cachedCode = PrefHelper.getInt(this, VpnConstants.SP_FILE_VERSION_CODE, VpnConstants.PREF_QUERY_SERVER_LIST_VERSION_CODE, 0);
                    // A version code newer than the one cached at the last query forces a query
                    // even inside the interval.
                    if (AppInfo.getVersionCode(this) > cachedCode) {
                        // app upgrade, app needs to requery configuration.
                        serverListQueryNeeded = true;
                    }
                }
            }
        }
        return serverListQueryNeeded;
    }

    public void setServerListQueryNeeded(boolean queryNeeded) {
        this.serverListQueryNeeded = queryNeeded;
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    /**
     * 保存帐号相关信息，例如 Facebook 账号，Google 账号等信息
     *
     * @param provider 账号提供商
     * @param account  账号信息
     * @param serverAcc  订阅信息等
     */
    public void saveAccount(String provider, JSONObject account, Account serverAcc) {
        // User fields are copied only from a server account with a non-empty session; otherwise
        // the in-memory user is left as it is.
        if (serverAcc != null && !TextUtils.isEmpty(serverAcc.session)) {
            VpnData.user.autoRenew = serverAcc.autoRenew;
            VpnData.user.isSubscribe = serverAcc.isSubscribe;
            VpnData.user.lastProduct = serverAcc.lastProduct;
            VpnData.user.password = serverAcc.password;
            VpnData.user.refreshToken = serverAcc.refreshToken;
            VpnData.user.session = serverAcc.session;
            VpnData.user.sessionExpire = serverAcc.sessionExpire;
            VpnData.user.vipExpire = serverAcc.vipExpire;
            VpnData.user.email = serverAcc.email;
            VpnData.user.timeLeft = serverAcc.timeLeft;
            VpnData.user.watchLeft = serverAcc.watchLeft;
        }

        try {
            // Only the "google" and "facebook" providers are stored, and any exception from
            // storage is ignored.
            if (TextUtils.equals(provider, "google")) {
                AccountStorage.saveAccount(getApplicationContext(), account);
            } else if (TextUtils.equals(provider, "facebook")) {
                AccountStorage.saveAccount(getApplicationContext(), account);
            }
        } catch (Exception e) {
        }

        // User info is persisted under the same condition, after the account JSON has been
        // written.
        if (serverAcc != null && !TextUtils.isEmpty(serverAcc.session)) {
            LocalDataStore.saveUserInfo(getApplicationContext(), VpnData.user);
        }
    }

    private class ReactivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, so any other action reaching this receiver is
            // ignored.
            if (TextUtils.equals(intent.getAction(), IntentActions.buildActionName(context, IntentActions.Action.REACTIVATE_ACCOUNT))) {
                boolean activateUser = intent.getBooleanExtra(VpnConstants.EXTRA_KEY_ACTIVATE_USER, false);
                if (activateUser) {
                    // Accounts are loaded before storage is cleared, and saveAccount writes them
                    // back after a successful rebind.
                    final JSONObject accounts = AccountStorage.loadAccount(App.this.getApplicationContext());
                    AccountStorage.clearAccount(context);

                    //检查是否绑定 Facebook 或者 Google
                    if (accounts.has("facebook")) {
                        // The facebook entry is tried first, and only while its expiry is later
                        // than now; an expired one just sets the flag asking the user to bind
                        // again.
                        long expire = accounts.optJSONObject("facebook").optLong("expires", 0L);
                        if (expire > System.currentTimeMillis()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject facebook = accounts.getJSONObject("facebook");
                                        // The network call runs on a new thread; success clears
                                        // the bind-again flag and any exception sets it.
                                        Account result = ApiClient.bindAccount(getApplicationContext(), 1, VpnData.user.session,
                                                facebook.getString("user_id"), facebook.getString("token"));
                                        saveAccount("facebook", accounts, result);
                                        PrefHelper.putBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, false);
                                    } catch (Exception e) {
                                        PrefHelper.putBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, true);
                                    }
                                }
                            }).start();
                        } else {
                            // facebook token 已过期
                            PrefHelper.putBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, true);
                        }
                    } else if (accounts.has("google")) {
                        // The google entry is used only when there is no facebook entry, and
                        // unlike that branch it has no expiry check.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject google = accounts.getJSONObject("google");
                                    Account result = ApiClient.bindAccount(getApplicationContext(), 3, VpnData.user.session,
                                            google.getString("id"), google.getString("token"));
                                    saveAccount("google", accounts, result);
                                    PrefHelper.putBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, false);
                                } catch (Exception e) {
                                    PrefHelper.putBoolean(getApplicationContext(), VpnConstants.PREF_BIND_ACCOUNT_AGAIN, true);
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }
}
