/*
 * Settings screen with a link to the about page and a switch that turns the VPN service
 * notification on or off. The switch writes the preference and forwards it to the bound service,
 * and the base class applies the same preference again when the binding comes up.
 */
package co.dalnomex.hotvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import co.dalnomex.util.PrefHelper;
import co.dalnomex.hotvpn.R;

public class SettingsActivity extends BaseActivity {
    private Context context;
    private CompoundButton.OnCheckedChangeListener notificationSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switchNotification:
                    // The preference is saved first; if the service is not connected yet the
                    // forwarding call does nothing, and the saved value is applied on connect.
                    PrefHelper.putBoolean(context, "notification_status", isChecked);
                    setNotificationEnabled(isChecked);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Bound here and released in onDestroy, so the binding lasts as long as this activity.
        bindVpnService();

        setContentView(R.layout.activity_setting);

        // Must be set before initViews, because the listeners read it.
        context = this;

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unbindVpnService();
        super.onDestroy();
    }

    private void initViews() {
        findViewById(R.id.textview_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AboutActivity.class));
            }
        });

        SwitchCompat notificationSwitch = findViewById(R.id.switchNotification);
        // The checked state is set before the listener is attached, so loading the stored value
        // neither writes it back nor calls the service.
        notificationSwitch.setChecked(PrefHelper.getBoolean(context, "notification_status", true));
        notificationSwitch.setOnCheckedChangeListener(notificationSwitchListener);
    }
}
