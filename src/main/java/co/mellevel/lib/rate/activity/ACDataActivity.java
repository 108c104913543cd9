package co.mellevel.lib.rate.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import co.mellevel.lib.rate.util.PrefsHelper;
import co.mellevel.lib.rate.util.RateLogger;

/**
 * Sends the user off to rate on the app's store page and records when, then closes itself when
 * they come back; a return that comes too soon resets the saved star count.
 */
public class ACDataActivity extends AppCompatActivity {

    private boolean startedOnce = false;
    private int backSecondsLimit = 20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsHelper.putLong(this, "click_star_millis", System.currentTimeMillis());
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        // An extra of 0 or no extra keeps the 20-second default.
        if (getIntent().getIntExtra("back_seconds_limit", 0) != 0) {
            backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back too quickly means the star rating is not counted
        if (startedOnce) {
            // With the default limit, returning within 20 * 1000 = 20000 ms of onCreate counts as
            // not rated, so 15 s resets the star count and 25 s keeps it.
            if ((System.currentTimeMillis() - PrefsHelper.getLong(this, "click_star_millis")) < (backSecondsLimit * 1000)) {
                RateLogger.log("评星操作时长不超过" + backSecondsLimit + "秒，视为未评星");
                PrefsHelper.putInt(this, "click_star_num", 0);
            }
            finish();
        }
        // The first onStart only arms the check; the next one means the user came back.
        startedOnce = true;
    }
}
