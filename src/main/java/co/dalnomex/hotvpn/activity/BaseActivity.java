/*
 * Shared base for the app's screens: it can bind to the VPN service and pass stop and notification
 * commands through the remote interface. It reports launch and session events to the stats agent
 * only once the user has agreed to GDPR. The pause time kept in the application object links
 * onPause to onStart, so a launch is logged only after the app has been away long enough.
 */
package co.dalnomex.hotvpn.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import co.dalnomex.util.AppInfo;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.core.OpenVPNService;
import co.dalnomex.libopenvpn.core.VpnService;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    /**
     * Remote interface that is null until bound and after a disconnect, so every call through it
     * checks for null first.
     */
    private VpnService vpnService;
    protected boolean gdprAgreed;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = VpnService.Stub.asInterface(service);
            // On each connection the stored notification preference (default true) is pushed to
            // the service, so a change made while unbound still takes effect.
            setNotificationEnabled(PrefHelper.getBoolean(BaseActivity.this, "notification_status", true));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, so if the user agrees later this screen keeps the old value until
        // it is recreated.
        gdprAgreed = ((App) getApplication()).isGdprAgreed();
    }

    public void bindVpnService() {
        Intent intent = new Intent(BaseActivity.this, OpenVPNService.class);
        intent.setAction(IntentActions.buildActionName(this, IntentActions.Action.START_SERVICE));
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    public void unbindVpnService() {
        unbindService(serviceConnection);
    }

    public void stopVpn() {
        // Does nothing when not bound, and a RemoteException from the service is ignored.
        if (vpnService != null) {
            try {
                vpnService.stopVpn(false);
            } catch (RemoteException e) {
            }
        }
    }

    public void setNotificationEnabled(boolean enable) {
        if (vpnService != null) {
            try {
                vpnService.setNotificationEnabled(enable);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (gdprAgreed) {
            long lastPauseTime = ((App) getApplication()).getLastPauseTime();
            // Example: paused at t = 100 000 ms and started at 145 000 ms gives 45 000 > 30 000,
            // so a launch is logged; a return within 30 s counts as the same session. The initial
            // pause time of 0 makes the first start count.
            if (System.currentTimeMillis() - lastPauseTime > 30 * 1000L) {
                if (!AppInfo.isNetworkAvailable(this)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("country", AppInfo.getSimCountryCode(this));
                    StatAgent.logEventWithMap(this, "vpn_0_network_not_available", map);
                }
                StatAgent.logEvent(this, "vpn_0_launch");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gdprAgreed) {
            StatAgent.onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gdprAgreed) {
            ((App) getApplication()).setLastPauseTime(System.currentTimeMillis());
            StatAgent.onActivityPause(this);
        }
    }
}
