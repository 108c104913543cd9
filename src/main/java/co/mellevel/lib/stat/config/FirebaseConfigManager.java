/*
 * Reads configuration values from Firebase Remote Config and, when a value is required but missing
 * remotely, falls back to a bundled asset file named after the key with ".json" appended. Parsed
 * asset content is kept in a static JSONObject cache, so each asset is normally read once per
 * process. fetchConfig must run first because it stores the application context that asset reads
 * use; before that, asset reads fail quietly and yield null. Remote and cache lookups use the key
 * with any ".json" suffix removed, while asset file names always carry it.
 */
package co.mellevel.lib.stat.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.DebugLog;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConfigManager {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Keyed by the stripped key; a value is a JSONObject when added by getJsonWithFallback or a
     * String when added by getStringWithFallback, and entries are never removed.
     */
    private static JSONObject cache = new JSONObject();

    /**
     * 获取firebase配置参数
     */
    public static void fetchConfig(Map<String, Object> defaultSettings) {
        // The asset fallback reads through the context App started Firebase with.
        appContext = FirebaseApp.getInstance().getApplicationContext();
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(defaultSettings);
        // Values fetched less than 7200 seconds ago are reused; activateFetched runs only on
        // success, so a failed fetch leaves the defaults or the earlier active values in use.
        firebaseRemoteConfig.fetch(7200L).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    FirebaseRemoteConfig.getInstance().activateFetched();
                }
            }
        });
    }

    /**
     * For example "ads.json" and "ads" both read the remote key "ads"; an unknown key with no
     * default gives an empty string.
     */
    public static String getRemoteString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
    }

    /**
     * Returns null when the remote value is empty or is not a valid JSON object.
     */
    public static JSONObject getRemoteJson(String key) {
        JSONObject remoteJson = null;
        try {
            String value = FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
            if (!TextUtils.isEmpty(value)) {
                remoteJson = new JSONObject(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return remoteJson;
    }

    public static JSONObject getJson(@NonNull String key) {
        return getJsonWithFallback(key, true);
    }

    /**
     * Lookup order is remote value, then cache, then asset; an empty key, or a missing remote
     * value when not required, gives null.
     */
    public static JSONObject getJsonWithFallback(String key, boolean required) {
        if (TextUtils.isEmpty(key)) return null;

        JSONObject json = null;
        String remote = getRemoteString(key);
        if (!TextUtils.isEmpty(remote)) {
            try {
                json = new JSONObject(remote);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (json != null) {
            return json;
        }

        if (!required) return null;

        // fallback
        try {
            // This is a hit only when the cached entry is a JSONObject; a String stored under the
            // same key by getStringWithFallback reads as null, so the asset is read again.
            JSONObject cached = getCachedJson(stripJsonSuffix(key));
            if (cached != null) {
                return cached;
            }

            String content = readAssetJson(key);
            if (TextUtils.isEmpty(content)) {
                return null;
            }

            json = new JSONObject(content);
            // If the asset text is not a JSON object the constructor throws before this put, the
            // error goes to Crashlytics and json stays null.
            cache.put(stripJsonSuffix(key), json);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return json;
    }

    public static String getString(@NonNull String key) {
        return getStringWithFallback(key, true);
    }

    public static String getStringWithFallback(String key, boolean required) {
        String value = getRemoteString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        if (!required) return null;

        // fallback
        try {
            String cached = getCachedString(stripJsonSuffix(key));
            // An empty cached string counts as a miss; a cached JSONObject comes back as its JSON
            // text.
            if (!TextUtils.isEmpty(cached)) return cached;

            String content = readAssetJson(key);
            if (!TextUtils.isEmpty(content)) {
                try {
                    // The bracket test picks the parser, so "[1,2]" is stored as re-serialized
                    // array text; text that looks like JSON but fails to parse is logged and not
                    // cached, yet still returned below.
                    if (content.startsWith("[") && content.endsWith("]")) {
                        cache.put(stripJsonSuffix(key), new JSONArray(content).toString());
                    } else if (content.startsWith("{") && content.endsWith("}")) {
                        cache.put(stripJsonSuffix(key), new JSONObject(content).toString());
                    } else {
                        cache.put(stripJsonSuffix(key), content);
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
            }

            // Returns the raw asset text rather than the cached form, or null when the asset could
            // not be read.
            return content;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * The asset file is not checked, so a key that exists only as an asset and has not been read
     * yet still counts as unset.
     */
    public static boolean isUnset(String key) {
        return TextUtils.isEmpty(getRemoteString(key))
                && !cache.has(stripJsonSuffix(key));
    }

    /**
     * Cuts at the first ".json" anywhere in the key, so "a.json.bak" and "a.jsonp" both become
     * "a".
     */
    private static String stripJsonSuffix(String key) {
        int pos = key.indexOf(".json");
        return pos != -1 ? key.substring(0, pos) : key;
    }

    /**
     * Appends only when ".json" appears nowhere in the key, so "a" becomes "a.json" and
     * "a.json.bak" stays as is.
     */
    private static String addJsonSuffix(String key) {
        if (!key.contains(".json")) {
            return key + ".json";
        }
        return key;
    }

    private static String readAssetJson(String key) {
        String content = null;
        try {
            // When appContext is still null, or the asset is absent, the Throwable is caught and
            // null is returned.
            InputStream is = appContext.getAssets().open(addJsonSuffix(key));
            content = readStream(is);
        } catch (Throwable e) {
            DebugLog.logDebug("stat_FirebaseConfigManager", "getJsonFromAssets:" + e.getMessage());
        }

        return content;
    }

    private static JSONObject getCachedJson(String key) {
        if (cache.has(key)) {
            return cache.optJSONObject(key);
        } else {
            return null;
        }
    }

    private static String getCachedString(String key) {
        if (cache.has(key)) {
            return cache.optString(key);
        } else {
            return null;
        }
    }

    /**
     * Decodes UTF-8 in 8 KB chunks until read reports end of stream; an EOFException keeps the
     * text read so far, other IOExceptions reach the caller, and the reader is closed either way.
     */
    private static String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder();
        try {
            char[] buffer = new char[8 * 1024];
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, count);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }

        return builder.toString();
    }
}
