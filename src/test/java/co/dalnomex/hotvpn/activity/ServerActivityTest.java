/*
 * Exercises the server screen reached from the main screen's server label. It uses static VpnData
 * state, which setUp resets and then waits on until a user and a valid server exist and both
 * loaders are idle. pick taps the label, follows to the server screen and clicks the row tagged
 * with the given server; Host.finish then hands the screen's result back to main, whose label and
 * VpnData fields are checked. The second test answers the dialog shown when a free user with no
 * minutes picks a VIP server.
 */
package co.dalnomex.hotvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;
import co.dalnomex.libopenvpn.business.net.ServerListLoader;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import host.Host;

/** The server screen opened from the main screen's label, and what a pick hands back. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    /**
     * Built anew by setUp for every test.
     */
    private VpnMainActivity main;

    @Before
    public void setUp() {
        Host.startBackend();
        // VpnData is static, so a preferred server left over from an earlier test would otherwise
        // carry into this one.
        VpnData.preferredServer = null;
        // stop at the VPN consent page: this test is about the label, not the tunnel
        ShadowVpnService.setPrepareResult(new Intent());
        ((App) RuntimeEnvironment.getApplication()).acceptGdpr();
        main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // Waiting for both loaders to be idle keeps a late update from replacing the VpnData
        // fields that the tests compare by identity.
        assertTrue(Host.waitFor(() -> VpnData.user != null && VpnData.isServerValid()
                && !UserSessionUpdater.isRunning() && !ServerListLoader.isRunning(), 20000));
    }

    /** Taps the server label and picks the row of the server (null: the automatic row). */
    private ServerActivity pick(VpnServer server) {
        main.findViewById(R.id.serverTextView).performClick();
        ServerActivity screen = (ServerActivity) Host.follow(main);
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.serverListLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares references: it matches only the exact VpnServer instance from
            // sVALID_SERVERS, and a null argument matches a row whose tag is null.
            if (list.getChildAt(i).getTag() == server) {
                list.getChildAt(i).performClick();
                return screen;
            }
        }
        throw new AssertionError("not listed: " + server);
    }

    private VpnServer first(boolean vip) {
        for (VpnServer server : VpnData.sVALID_SERVERS) {
            // Skips servers whose delay isn't positive; it throws if no server of the asked kind
            // qualifies.
            if (server.isVipServer == vip && server.delay > 0) {
                return server;
            }
        }
        throw new AssertionError("no server, vip " + vip);
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.serverTextView)).getText().toString();
    }

    @Test
    public void pickedServerOrAutomaticShowsOnTheMainScreen() {
        VpnServer free = first(false);
        ServerActivity screen = pick(free);
        Host.finish(screen, main);
        assertSame(free, VpnData.preferredServer);
        assertSame(free, VpnData.currentVpnServer);
        // Country and plan type are separated by five spaces in the label.
        assertEquals(free.country + "     " + main.getString(R.string.free_type), label());

        // Picking the automatic row clears the preference, and the label falls back to the
        // fastest_server text.
        Host.finish(pick(null), main);
        assertNull(VpnData.preferredServer);
        assertEquals(main.getString(R.string.fastest_server), label());
    }

    @Test
    public void freeUserOutOfMinutesIsOfferedAVideoForAHighSpeedServer() {
        // Zeroing the shared user's minutes makes the VIP pick raise a dialog instead of returning
        // straight away.
        VpnData.user.timeLeft = 0;
        ServerActivity screen = pick(first(true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work, so the finish triggered by the click has taken effect
        // before the checks.
        Host.pump();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("watch_a_video", false));
        // The result only asks for a video, so no preferred server was stored.
        assertNull(VpnData.preferredServer);
    }
}
