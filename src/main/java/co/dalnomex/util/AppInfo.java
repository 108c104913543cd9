package co.dalnomex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the installed app, the device and its network.
 */
public class AppInfo {

    /**
     * A file of the app's files directory.
     */
    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    /**
     * The cached server list: the same file that LocalDataStore.loadServerList reads back through
     * getFilePath.
     */
    public static String getCacheFile(Context context, String name) {
        return getFilePath(context, name);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    /**
     * Null when no running process has this pid.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * A value of the application's manifest meta-data as text, null when absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Upper-case ISO country code of the SIM, "" when unknown.
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimCountryIso() != null ? tm.getSimCountryIso().toUpperCase(Locale.US) : "";
    }

    /**
     * Upper-case ISO country code of the mobile network, "" when unknown.
     */
    public static String getNetworkCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getNetworkCountryIso() != null ? tm.getNetworkCountryIso().toUpperCase(Locale.US) : "";
    }

    /**
     * The SIM's country, else the network's, else the locale's.
     */
    public static String getCountry(Context context) {
        String country = getSimCountryCode(context);
        if (TextUtils.isEmpty(country)) {
            country = getNetworkCountry(context);
        }
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry().toUpperCase(Locale.US) : country;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The drawable named flag_ and the lower-case flag code, null when the app has none.
     */
    public static Drawable getFlagDrawable(Context context, String flag) {
        if (TextUtils.isEmpty(flag)) {
            return null;
        }
        int id = context.getResources().getIdentifier("flag_" + flag.toLowerCase(Locale.US), "drawable",
                context.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }

    /**
     * Opens the page in the Facebook app when it is installed, else in the browser.
     */
    public static Intent buildFacebookIntent(Context context, String pageId) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
        }
    }

    /**
     * A setting of the online config: the fetched value, else the bundled default the application
     * gave the remote config.
     */
    public static String getConfigValue(Context context, String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * Forgets the last ping time, so the next server list load pings again.
     */
    public static void resetPingState(Context context) {
        PrefHelper.putLong(context, "server_ping_time", 0L);
    }
}
