// Stand-in for the analytics client StatAgent's amplitude path calls, under its obfuscated names:
// a() gives the client, a(context, key) starts it, a() after that has nothing more to start here;
// a(event) and a(event, properties) record the event locally, in the log under the tag "a_2".
package com.a.a;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class a_2 {
    private static final Client client = new Client();

    public static Client a() {
        return client;
    }

    public static class Client {
        private String apiKey;

        public synchronized Client a(Context context, String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Client a() {
            return this;
        }

        public void a(String event) {
            a(event, null);
        }

        public synchronized void a(String event, JSONObject properties) {
            if (apiKey == null) {
                Log.w("a_2", "not started, event dropped: " + event);
            } else {
                Log.i("a_2", "event " + event + (properties == null ? "" : " " + properties));
            }
        }
    }
}
