/*
 * Runs on its own thread to create or renew the user's VPN account held in the shared
 * VpnData.user. With no user it calls the activation API and stores the result. With a user it
 * first refreshes the session when it expires within six hours, then fetches fresh user info and
 * copies it into the stored user. A rejected session, signalled by IllegalStateException, clears
 * the stored user info and restarts run. Failures are broadcast as QUERY_USER_INFO_ERROR on the
 * ACTIVATE_STATUS action, and the static refreshing flag and running instance show other code that
 * work is in progress.
 */
package co.dalnomex.libopenvpn.business.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import co.dalnomex.util.AppInfo;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.StatName;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.response.RefreshSessionResponse;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.mellevel.lib.stat.StatAgent;

public class UserSessionUpdater extends Thread {
    @SuppressLint("StaticFieldLeak")
    private static UserSessionUpdater runningInstance;
    /**
     * Volatile so other threads see a session refresh in progress; run clears it after the refresh
     * and again at the end.
     */
    private static volatile boolean refreshing;

    private Context appContext;

    public static boolean isRunning() {
        synchronized (UserSessionUpdater.class) {
            return runningInstance != null;
        }
    }

    public static boolean getRefreshing() {
        return refreshing;
    }

    public static void setRefreshing(boolean refreshing) {
        UserSessionUpdater.refreshing = refreshing;
    }

    /**
     * True when the last recorded query is over 10 minutes (600,000 ms) old and no VPN is
     * connected. The same preference is written by recordUserInfoQuery and by run after a
     * successful fetch or activation.
     */
    public static boolean shouldQueryUserInfo(Context context) {
        long lastQueryTime = PrefHelper.getLong(context, "pref_query_user_info", 0L);
        return System.currentTimeMillis() - lastQueryTime > 10 * 60 * 1000L
                && !StateReporter.isConnected();
    }

    public static void recordUserInfoQuery(Context context) {
        PrefHelper.putLong(context, "pref_query_user_info", System.currentTimeMillis());
    }

    /**
     * Compares the version code stored at the last successful activation with a fixed threshold,
     * reading 0 when none was stored.
     */
    public static boolean needsActivationUpgrade(Context context) {
        int cacheVersionCode = PrefHelper.getInt(context, VpnConstants.SP_FILE_VERSION_CODE, "activate_version_code", 0);
        return cacheVersionCode < 2017062110;
    }

    public UserSessionUpdater(Context context) {
        this.appContext = context.getApplicationContext();
        synchronized (UserSessionUpdater.class) {
            runningInstance = this;
        }
    }

    @Override
    public void run() {
        // One intent serves every failure broadcast of this run.
        Intent intent = new Intent(IntentActions.buildActionName(appContext, IntentActions.Action.ACTIVATE_STATUS));
        if (VpnData.user != null) {
            long leftTime = VpnData.user.sessionExpire - System.currentTimeMillis();
            // Example: a session expiring in five hours is refreshed and one expiring in seven is
            // not; an already expired session gives a negative value and is refreshed too.
            if (leftTime < 6 * 60 * 60 * 1000L) {
                refreshing = true;
                StatAgent.logEvent(appContext, StatName.STAT_VPN_1_REFRESH_SESSION_START);
                RefreshSessionResponse.NewSession session = null;
                try {
                    session = ApiClient.refreshSession(appContext, VpnData.user.refreshToken, VpnData.user.session);
                } catch (IllegalStateException e1) {
                    // Session rejected: clear the stored user info and run again
                    LocalDataStore.clearUserInfo(appContext);
                    run();
                    return;
                }
                // A null result leaves the old session fields as they are, but the user is still
                // saved.
                if (session != null) {
                    VpnData.user.session = session.session;
                    VpnData.user.sessionExpire = session.sessionExpire;
                    VpnData.user.refreshToken = session.refreshToken;
                    StatAgent.logEvent(appContext, StatName.STAT_VPN_1_REFRESH_SESSION_SUCC);
                }
                refreshing = false;
                LocalDataStore.saveUserInfo(appContext, VpnData.user);
            }
            if (VpnData.user != null) {
                UserInfo info = null;
                try {
                    StatAgent.logEvent(appContext, StatName.STAT_VPN_1_REFRESH_USER_INFO_START);
                    info = ApiClient.fetchUserInfo(appContext);
                    StatAgent.logEvent(appContext, StatName.STAT_VPN_1_REFRESH_USER_INFO_SUCC);
                } catch (IllegalStateException e1) {
                    // Session rejected: clear the stored user info and run again
                    LocalDataStore.clearUserInfo(appContext);
                    run();
                    return;
                }
                // Only these fields are copied; the session and refresh token set by the refresh
                // above stay in place.
                if (info != null) {
                    VpnData.user.password = info.password;
                    VpnData.user.sessionExpire = info.sessionExpire;
                    VpnData.user.vipExpire = info.vipExpire;
                    VpnData.user.isSubscribe = info.isSubscribe;
                    VpnData.user.autoRenew = info.autoRenew;
                    VpnData.user.email = info.email;
                    VpnData.user.timeLeft = info.timeLeft;
                    VpnData.user.signRewards = info.signRewards;
                    VpnData.user.watchLeft = info.watchLeft;
                    LocalDataStore.saveUserInfo(appContext, VpnData.user);
                    // Records the query time that shouldQueryUserInfo reads.
                    PrefHelper.putLong(appContext, "pref_query_user_info", System.currentTimeMillis());
                } else {
                    intent.putExtra("user_info", QueryStep.QUERY_USER_INFO_ERROR);
                    appContext.sendBroadcast(intent);
                }
            } else {
                intent.putExtra("user_info", QueryStep.QUERY_USER_INFO_ERROR);
                appContext.sendBroadcast(intent);
            }
        } else {
            StatAgent.logEvent(appContext, StatName.STAT_VPN_1_ACTIVATION_START);
            UserInfo info = ApiClient.activate(appContext);
            if (info != null) {
                StatAgent.logEvent(appContext, StatName.STAT_VPN_1_ACTIVATION_SUCC);
                // Checked before the new user is saved below, which would make it true; the
                // reactivation broadcast goes out only when no user info was stored.
                if (!LocalDataStore.hasUserInfo(appContext)) {
                    Intent userIntent = new Intent();
                    userIntent.setAction(IntentActions.buildActionName(appContext, IntentActions.Action.REACTIVATE_ACCOUNT));
                    userIntent.putExtra(VpnConstants.EXTRA_KEY_ACTIVATE_USER, true);
                    appContext.sendBroadcast(userIntent);
                }
                VpnData.user = info;
                LocalDataStore.saveUserInfo(appContext, info);
                PrefHelper.putLong(appContext, "pref_query_user_info", System.currentTimeMillis());
                // Stores the version code that needsActivationUpgrade checks.
                PrefHelper.putInt(appContext, VpnConstants.SP_FILE_VERSION_CODE, "activate_version_code", AppInfo.getVersionCode(appContext));
            } else {
                intent.putExtra("user_info", QueryStep.QUERY_USER_INFO_ERROR);
                appContext.sendBroadcast(intent);
                StatAgent.logEvent(appContext, StatName.STAT_VPN_1_ACTIVATION_FAIL);
            }
        }
        // Cleared again here so the flag is false on every path that reaches the end, including
        // the activation path.
        refreshing = false;
        // Cleared last, so isRunning stays true until all stores and broadcasts of this run are
        // done.
        synchronized (UserSessionUpdater.class) {
            runningInstance = null;
        }
    }
}
