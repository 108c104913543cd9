// Stand-in for Google Play services: SignInHubActivity, the sign-in page. It signs in the device's
// stand-in Google account at once and answers its caller with a fresh token.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device's account stays the same across sign-ins; each sign-in gets a new token.
        SharedPreferences prefs = getSharedPreferences("com.google.stub", MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = "1" + String.format("%020d", new Random().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("id", id).apply();
        }
        Intent data = new Intent()
                .putExtra("id", id)
                .putExtra("token", "gid." + getIntent().getStringExtra("client_id") + "." + UUID.randomUUID())
                .putExtra("email", "user" + id.substring(id.length() - 6) + "@gmail.example")
                .putExtra("name", "Device User")
                .putExtra("code", "4/" + UUID.randomUUID());
        setResult(RESULT_OK, data);
        finish();
    }
}
