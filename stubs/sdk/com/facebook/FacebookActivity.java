// Stand-in for the Facebook SDK: FacebookActivity, the login page. It signs in the device's
// stand-in Facebook user at once and answers its caller with a fresh token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device's user stays the same across logins; each login gets a new token.
        SharedPreferences prefs = getSharedPreferences("com.facebook.stub", MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + (new Random().nextLong() & 0xffffffffffffL));
            prefs.edit().putString("user_id", userId).apply();
        }
        long now = System.currentTimeMillis();
        Intent data = new Intent()
                .putExtra("application_id", getPackageName())
                .putExtra("user_id", userId)
                .putExtra("access_token", "EAA" + UUID.randomUUID().toString().replace("-", ""))
                .putExtra("expires", now + 60L * 24 * 60 * 60 * 1000)
                .putExtra("last_refresh", now);
        setResult(RESULT_OK, data);
        finish();
    }
}
