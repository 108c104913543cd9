/*
 * Runs UserSessionUpdater and ServerListLoader synchronously against the local backend that Host
 * starts. Backend.instance() lets a test zero a user's time, expire sessions or stop a server.
 * setUp starts the backend and clears the VpnData statics, so no earlier session or server list
 * leaks in. loadServers keeps the QueryStep values the loader broadcasts, which show where the
 * list came from and how pinging went. Results are read back from VpnData and from LocalDataStore.
 */
package co.dalnomex.libopenvpn.business.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.Port;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import host.Host;

/**
 * Jobs 2 and 3 against the backend stand-in: the account (UserSessionUpdater) and the server list
 * (ServerListLoader with ServerPinger).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndServerListTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.startBackend();
        VpnData.user = null;
        VpnData.sVALID_SERVERS = new ArrayList<>();
        VpnData.preferredServer = null;
        VpnData.currentVpnServer = null;
    }

    private void updateSession() {
        // run() is called directly, so the update is finished when this returns.
        new UserSessionUpdater(app).run();
    }

    /**
     * Runs a forced load and gives the steps it broadcast.
     */
    private List<QueryStep> loadServers() {
        // Earlier broadcasts are cleared so that only the steps of this load are collected.
        shadowOf(app).clearBroadcastIntents();
        new ServerListLoader(app, true).run();
        List<QueryStep> steps = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only intents that carry a "step" extra are progress reports.
            if (intent.hasExtra("step")) {
                steps.add((QueryStep) intent.getSerializableExtra("step"));
            }
        }
        return steps;
    }

    private static List<String> hosts(List<VpnServer> servers) {
        List<String> hosts = new ArrayList<>();
        for (VpnServer server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    @Test
    public void freshInstallActivatesThenRefreshesSessionNearExpiry() {
        updateSession();
        assertNotNull(VpnData.user);
        String first = VpnData.user.session;
        // 30 free minutes plus the daily sign reward of 10, which the sign dialog shows
        assertEquals(40 * 60, VpnData.user.timeLeft);
        assertEquals(10, VpnData.user.signRewards);
        // The activated session is also persisted, not only held in VpnData.
        assertEquals(first, LocalDataStore.loadUserInfo(app).session);

        // under 6 hours left: a new session, then the user info (the sign reward came once today)
        VpnData.user.sessionExpire = System.currentTimeMillis() + 3600 * 1000L;
        updateSession();
        assertNotEquals(first, VpnData.user.session);
        // The refreshed session expires more than 24 hours ahead, which is past the 6-hour refresh
        // threshold.
        assertTrue(VpnData.user.sessionExpire > System.currentTimeMillis() + 24 * 3600 * 1000L);
        // The second info fetch reports no reward because the daily reward was already given.
        assertEquals(0, VpnData.user.signRewards);
        assertEquals(VpnData.user.session, LocalDataStore.loadUserInfo(app).session);
    }

    @Test
    public void rejectedSessionGivesNewAccount() {
        updateSession();
        String first = VpnData.user.session;
        // Zeroing the time first shows that the new account's 40 minutes come from a fresh
        // activation rather than the old account.
        Backend.instance().setTimeLeft(first, 0);
        // the user info query is refused (session expired on the backend)
        Backend.instance().expireSession(first, false);
        updateSession();
        String second = VpnData.user.session;
        assertNotEquals(first, second);
        assertEquals(40 * 60, VpnData.user.timeLeft);

        // the refresh is refused (refresh token expired too)
        Backend.instance().expireSession(second, true);
        // Setting sessionExpire to now forces the refresh path, which the backend then refuses.
        VpnData.user.sessionExpire = System.currentTimeMillis();
        updateSession();
        assertNotEquals(second, VpnData.user.session);
        assertTrue(VpnData.user.sessionExpire > System.currentTimeMillis());
    }

    @Test
    public void serverListFromBackendIsPingedAndSorted() {
        // A session is needed before the loader can ask the backend for servers.
        updateSession();
        List<QueryStep> steps = loadServers();
        assertTrue(steps.contains(QueryStep.GET_SERVER_FROM_API));
        assertTrue(steps.contains(QueryStep.PING_SERVER_SUCCESS));
        List<VpnServer> servers = VpnData.sVALID_SERVERS;
        assertEquals(5, servers.size());
        // a user with minutes left gets the VIP servers first
        assertTrue(servers.get(0).isVipServer && servers.get(1).isVipServer && servers.get(2).isVipServer);
        for (VpnServer server : servers) {
            assertTrue(server.delay > 0);
            assertEquals(2, server.getTotalPorts().size());
            for (Port port : server.getTotalPorts()) {
                assertTrue(port.delay > 0);
            }
        }
        // The jp server is looked up by host because its position depends on the measured delays.
        VpnServer jp = servers.get(hosts(servers).indexOf("127.0.0.5"));
        assertEquals("jp", jp.flag);
        assertEquals("Japan", jp.country);
        // The pinged list is also cached, which the cache fallback in the last test relies on.
        assertEquals(5, LocalDataStore.loadValidServers(app).size());
    }

    @Test
    public void pingDropsDeadServer() {
        updateSession();
        // The finally block restarts the backend, which brings the stopped server back for the
        // tests that follow.
        Backend.instance().stopServer("127.0.0.6");
        try {
            loadServers();
            assertEquals(4, VpnData.sVALID_SERVERS.size());
            assertFalse(hosts(VpnData.sVALID_SERVERS).contains("127.0.0.6"));
        } finally {
            Host.stopBackend();
            Host.startBackend();
        }
    }

    @Test
    public void backendDownUsesCacheThenBundledList() {
        updateSession();
        // This first load fills the cache that the next load falls back on.
        loadServers();
        Host.stopBackend();
        try {
            assertTrue(loadServers().contains(QueryStep.GET_SERVER_FROM_CACHE));

            // With no cache left, the loader falls back to the list bundled in the APK.
            LocalDataStore.clearServerList(app);
            List<QueryStep> steps = loadServers();
            assertTrue(steps.contains(QueryStep.GET_SERVER_FROM_APK));
            assertTrue(LocalDataStore.loadServerAreas(app).contains("jp:vip"));
            // nothing answers while the backend and its servers are down
            assertTrue(steps.contains(QueryStep.PING_SERVER_ERROR));
            assertTrue(VpnData.sVALID_SERVERS.isEmpty());
        } finally {
            Host.startBackend();
        }
    }
}
