/*
 * Checks how VpnData picks a server from its static fields. The server, user and servers helpers
 * build fixtures and write them straight into VpnData.sVALID_SERVERS, user, preferredServer and
 * currentVpnServer. setSelectedServer then sets currentVpnServer, and getNextServer steps through
 * the list and returns the next server. These statics outlive a test, so reset clears them before
 * each one. The expected results show the rules: a server with delay 0 is always skipped, and VIP
 * servers need a VIP user or a free user with time left.
 */
package co.dalnomex.libopenvpn.business.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which server the connect and server jobs get from VpnData. */
@RunWith(RobolectricTestRunner.class)
public class VpnDataTest {

    /**
     * Sets host, VIP flag and delay on a server built from its flag; in these tests a delay of 0
     * marks a server that selection passes over.
     */
    private static VpnServer server(String host, String flag, boolean vip, int delay) {
        VpnServer server = new VpnServer(flag);
        server.host = host;
        server.isVipServer = vip;
        server.delay = delay;
        return server;
    }

    private static UserInfo user(boolean vip, int timeLeft) {
        // Parsing "{}" gives a UserInfo with no JSON field set, so only the two fields assigned
        // below matter.
        UserInfo user = new Gson().fromJson("{}", UserInfo.class);
        // A VIP user has vipExpire 86400000 ms (one day) in the future; 0 makes a free user.
        user.vipExpire = vip ? System.currentTimeMillis() + 86400000L : 0L;
        user.timeLeft = timeLeft;
        return user;
    }

    private static void servers(VpnServer... servers) {
        // Wrapped in an ArrayList because Arrays.asList is fixed-size and VpnData may change the
        // list.
        VpnData.sVALID_SERVERS = new ArrayList<>(Arrays.asList(servers));
    }

    @Before
    public void reset() {
        VpnData.user = null;
        VpnData.preferredServer = null;
        VpnData.currentVpnServer = null;
    }

    @Test
    public void selectedServerIsFirstOneTheUserMayUse() {
        VpnServer vip = server("10.0.0.1", "us", true, 100);
        VpnServer free = server("10.0.0.3", "jp", false, 300);
        servers(vip, server("10.0.0.2", "de", false, 0), free);

        // With no user only free servers count: vip is skipped, then the de server for its zero
        // delay, so free is chosen.
        VpnData.setSelectedServer();
        assertSame(free, VpnData.currentVpnServer);
        VpnData.user = user(false, 0);
        VpnData.setSelectedServer();
        assertSame(free, VpnData.currentVpnServer);
        // A free user with time left may use VIP servers, so the first server, vip, wins.
        VpnData.user = user(false, 60);
        VpnData.setSelectedServer();
        assertSame(vip, VpnData.currentVpnServer);
        // A VIP user reaches VIP servers even with no time left.
        VpnData.user = user(true, 0);
        VpnData.setSelectedServer();
        assertSame(vip, VpnData.currentVpnServer);
    }

    @Test
    public void preferredAreaIsKeptOnlyWhileUsable() {
        VpnServer free = server("10.0.0.2", "us", false, 200);
        servers(server("10.0.0.1", "us", true, 100), free);
        VpnServer preferred = server("10.0.0.9", "us", true, 50);
        VpnData.preferredServer = preferred;
        VpnData.user = user(false, 60);

        // The preferred VIP server is kept while the user has time left, even though it is not in
        // the list.
        VpnData.setSelectedServer();
        assertSame(preferred, VpnData.currentVpnServer);

        VpnData.user = user(false, 0);
        // With no time left the preferred VIP server becomes unusable, so it is cleared and the
        // first usable free server is taken.
        VpnData.setSelectedServer();
        assertNull(VpnData.preferredServer);
        assertSame(free, VpnData.currentVpnServer);
    }

    @Test
    public void nextServerSkipsUnusableOnesAndWrapsAround() {
        VpnServer a = server("10.0.0.1", "us", false, 100);
        VpnServer vip = server("10.0.0.2", "de", true, 100);
        VpnServer d = server("10.0.0.4", "fr", false, 200);
        servers(a, vip, server("10.0.0.3", "jp", false, 0), d);
        VpnData.user = user(false, 0);

        VpnData.currentVpnServer = a;
        // From a, the VIP server and the zero-delay jp server are skipped, giving d; from d the
        // search wraps round to a.
        assertSame(d, VpnData.getNextServer(true, false));
        VpnData.currentVpnServer = d;
        assertSame(a, VpnData.getNextServer(true, false));

        VpnData.user = user(false, 60);
        VpnData.currentVpnServer = a;
        // Once the user has time left the VIP server right after a becomes reachable.
        assertSame(vip, VpnData.getNextServer(true, false));
        assertSame(d, VpnData.getNextServer(true, true));

        servers(a);
        // With a single server, true as the first argument gives null and false gives that same
        // server.
        assertNull(VpnData.getNextServer(true, false));
        assertSame(a, VpnData.getNextServer(false, false));
    }

    @Test
    public void nextServerWithPreferredAreaStaysInThatArea() {
        VpnServer us1 = server("10.0.0.1", "us", false, 100);
        VpnServer de = server("10.0.0.2", "de", false, 50);
        VpnServer us2 = server("10.0.0.3", "us", false, 300);
        servers(us1, de, us2);

        VpnData.preferredServer = us1;
        // Only servers with the preferred server's flag are candidates: us1 and us2 lead to each
        // other, and de, alone in its area, gives null or itself, as in the single-server case.
        assertSame(us2, VpnData.getNextServer(true, false));
        VpnData.preferredServer = us2;
        assertSame(us1, VpnData.getNextServer(true, false));
        VpnData.preferredServer = de;
        assertNull(VpnData.getNextServer(true, false));
        assertSame(de, VpnData.getNextServer(false, false));
    }

    @Test
    public void portsWithoutADelayTieAndGoAfterMeasuredOnes() {
        Port measured = new Port("10.0.0.1", "udp", 1194);
        measured.delay = 80;
        Port a = new Port("10.0.0.1", "udp", 1195);
        Port b = new Port("10.0.0.1", "tcp", 443);
        // Two ports that were never measured compare equal in both directions, whatever their
        // protocol or number.
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
        // A measured port sorts before an unmeasured one.
        assertTrue(measured.compareTo(a) < 0 && a.compareTo(measured) > 0);
    }
}
