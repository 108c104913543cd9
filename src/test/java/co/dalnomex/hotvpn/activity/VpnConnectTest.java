/*
 * Runs one connect, metering and disconnect cycle from the main screen's button. It checks the
 * button text, the server label, the byte counts reported through StateReporter, the deduction of
 * minutes and the service's foreground notification. The VPN consent intent is answered through
 * receiveResult before the tunnel starts. A final connect with a forced auth code must end in the
 * retry state, and the code is reset afterwards.
 */
package co.dalnomex.hotvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ServerListLoader;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;
import co.dalnomex.libopenvpn.core.OpenVPNService;
import co.dalnomex.libopenvpn.core.StateReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import backend.Backend;
import host.Host;
import host.ServiceHost;

/** Connect and disconnect from the main screen, through the OpenVPN stand-in and the backend's VPN server. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private VpnMainActivity main;
    /**
     * volatile because the byte-count listener writes it off the test thread, while the polls read
     * it on the test thread.
     */
    private volatile long bytesOut;

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Compares the whole button label with the string resource, not a prefix.
     */
    private boolean buttonSays(int resId) {
        return text(R.id.btnTextView).equals(main.getString(resId));
    }

    @Test
    public void connectRunsMinutesDownAndDisconnectEndsIt() {
        Host.startBackend();
        App app = (App) RuntimeEnvironment.getApplication();
        app.acceptGdpr();
        app.setShowSplash(false);
        main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> VpnData.user != null && VpnData.isServerValid()
                && !UserSessionUpdater.isRunning() && !ServerListLoader.isRunning(), 30000));
        // The minute deduction checked later depends on the server picked by default being a VIP
        // one.
        assertTrue(VpnData.currentVpnServer.isVipServer);
        StateReporter.addByteCountListener((in, out) -> bytesOut = out);

        // the VPN consent page first, then the launch
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        main.findViewById(R.id.btnImg).performClick();
        // The activity must start the very intent the shadow returned from prepare, for a result.
        assertEquals(consent, shadowOf(main).getNextStartedActivityForResult().intent);
        // A null prepare result means consent is already granted, so the resumed connect doesn't
        // ask again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> buttonSays(R.string.vpn_connected), 30000));
        assertTrue(text(R.id.serverTextView).startsWith(VpnData.currentVpnServer.country));
        // A positive outgoing count shows that traffic flows and that the listener receives
        // updates.
        assertTrue(Host.waitFor(() -> bytesOut > 0, 10000));

        // a minute on the VIP server: the next byte count takes it off the free user's time
        int before = VpnData.user.timeLeft;
        // Moves the connect time back 61000 ms, so 61 seconds count as elapsed; for example, 1800
        // seconds left must drop to 1739 or less.
        VpnData.lastConnectedTimeStamp -= 61000;
        assertTrue(Host.waitFor(() -> VpnData.user.timeLeft <= before - 61, 10000));

        OpenVPNService service = (OpenVPNService) ServiceHost.running(OpenVPNService.class);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        // Turning notifications off while connected must take the service out of the foreground.
        main.setNotificationEnabled(false);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second tap on the same button disconnects.
        main.findViewById(R.id.btnImg).performClick();
        assertTrue(Host.waitFor(() -> buttonSays(R.string.vpn_connect), 20000));
        assertFalse(StateReporter.isConnected());

        // the VPN server refuses: too many logins
        Backend.instance().forceAuthCode(2004);
        main.findViewById(R.id.btnImg).performClick();
        assertTrue(Host.waitFor(() -> text(R.id.msgTextView).equals(main.getString(R.string.vpn_connect_too_frequently_tip)), 30000));
        assertTrue(buttonSays(R.string.vpn_connect_retry));
        // Resets the backend, so the forced refusal doesn't reach later connects.
        Backend.instance().forceAuthCode(0);
    }
}
