// Stand-in for Firebase Remote Config: getString gives the activated fetched value, else the
// default, else "". There is no remote project here: fetch() reads the published values from the
// file "firebase_remote_config.json" (a JSON object) in the app's files folder when there is one,
// at most once per cache expiration, and completes its Task on the main thread.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Task<Void> task = new Task<>();
        boolean ok = true;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (lastFetchMillis == 0 || now - lastFetchMillis >= cacheExpirationSeconds * 1000L) {
                try {
                    File file = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(),
                            "firebase_remote_config.json");
                    Map<String, String> values = new HashMap<>();
                    if (file.isFile()) {
                        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            values.put(key, json.get(key).toString());
                        }
                    }
                    fetched = values;
                    lastFetchMillis = now;
                } catch (Exception e) {
                    ok = false;
                }
            }
        }
        task.complete(ok);
        return task;
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
