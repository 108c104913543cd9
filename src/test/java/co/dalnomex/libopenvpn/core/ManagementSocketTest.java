/*
 * Runs ManagementSocket on its own thread, bound to the mgmtsocket path in the service's cache
 * dir, while the test connects as the OpenVPN process through ShadowLocalSocket. A reader thread
 * puts each line the socket writes into commands, and a StateReporter listener records the last
 * state text and level. send writes one line as the process would, next waits for the socket's
 * reply, and levelAfter sends a line and waits for the level it reports. setUp must bind the
 * socket before the process connects, and close resets the shared StateReporter.
 */
package co.dalnomex.libopenvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.dalnomex.libopenvpn.StringUtils;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnServer;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.ShadowLocalSocket;

/** ManagementSocket over its own local socket, with the test playing the OpenVPN process. */
@RunWith(RobolectricTestRunner.class)
public class ManagementSocketTest {
    /**
     * Filled by the reader thread, drained by next.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * volatile because the listener runs on the socket's thread while the test thread reads.
     */
    private volatile String last = "";
    private volatile ConnectionLevel level;
    /**
     * Returned by the ready callback; false makes a hold wait as if the network were down.
     */
    private volatile boolean ready = true;
    private final StateReporter.Listener listener = (state, msg, resId, l) -> {
        last = state + " " + msg;
        level = l;
    };
    private OpenVPNService service;
    private ManagementSocket socket;
    private SocketChannel openvpn;

    @Before
    public void connect() throws Exception {
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        StringUtils profile = new StringUtils();
        // The username contains a space so that the quoting of credentials is exercised.
        profile.connections = new StringUtils.Connection[]{new StringUtils.Connection("127.0.0.1", "1194", false)};
        profile.username = "user 1";
        profile.password = "pw";
        profile.reportDisabled = true;
        socket = new ManagementSocket(profile, service);
        socket.setReadyCallback(() -> ready);
        // Binding must succeed before the socket thread starts and the process connects to the
        // same path.
        assertTrue(socket.bindSocket(service));
        new Thread(socket).start();
        openvpn = (SocketChannel) ShadowLocalSocket.open(SocketChannel.class);
        openvpn.connect(ShadowLocalSocket.address(service.getCacheDir() + "/mgmtsocket"));
        // The reader thread ends when readLine returns null after the channel closes.
        new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(openvpn)));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (IOException ignored) {
            }
        }).start();
        StateReporter.addListener(listener);
        // Cleared after the listener is added so that only reports from this test count.
        level = null;
    }

    @After
    public void close() throws IOException {
        StateReporter.removeListener(listener);
        // StateReporter is static, so the state is put back to READY for the next test.
        StateReporter.updateState("READY", "", co.dalnomex.libopenvpn.R.string.state_disconnected, ConnectionLevel.LEVEL_READY);
        openvpn.close();
    }

    private void send(String line) throws IOException {
        // Cleared first so that levelAfter waits for a report caused by this line, not an earlier
        // one.
        level = null;
        openvpn.write(ByteBuffer.wrap((line + "\n").getBytes("UTF-8")));
    }

    private String next(long ms) {
        // Returns null if no command arrives in time, which the tests use to show that nothing was
        // sent.
        Host.waitFor(() -> !commands.isEmpty(), ms);
        return commands.poll();
    }

    private ConnectionLevel levelAfter(String line) throws IOException {
        send(line);
        // The sent line is the failure message when no level arrives within 3 s.
        assertTrue(line, Host.waitFor(() -> level != null, 3000));
        return level;
    }

    @Test
    public void eachRefusalCodeShowsItsLevel() throws Exception {
        send(">PASSWORD:Need 'Auth' username/password");
        // The username is quoted because of its space; the password goes unquoted.
        assertEquals("username 'Auth' \"user 1\"", next(3000));
        assertEquals("password 'Auth' pw", next(3000));
        // Each refusal code maps to its level; an unknown number such as 7 and a non-number such
        // as "x" both fall back to LEVEL_AUTH_FAILED.
        Object[][] codes = {{1003, ConnectionLevel.LEVEL_AUTH_WRONG_PASSWORD}, {2000, ConnectionLevel.LEVEL_AUTH_MAX_CLIENT},
                {2001, ConnectionLevel.LEVEL_AUTH_NOT_VIP}, {2002, ConnectionLevel.LEVEL_AUTH_FATAL_ERROR},
                {2003, ConnectionLevel.LEVEL_AUTH_SESSION_NOT_VALID}, {2004, ConnectionLevel.LEVEL_AUTH_TOO_OFTEN},
                {400, ConnectionLevel.LEVEL_AUTH_SESSION_NOT_EXIST}, {7, ConnectionLevel.LEVEL_AUTH_FAILED},
                {"x", ConnectionLevel.LEVEL_AUTH_FAILED}};
        for (Object[] code : codes) {
            assertEquals(code[1], levelAfter(">PASSWORD:Verification Failed: 'Auth' ['" + code[0] + "']"));
        }

        // a free user out of minutes on a VIP server is refused before any credentials go out
        LocalDataStore.saveUserInfoBroadcast(service, new Gson().fromJson("{\"session\":\"s\",\"time_left\":0}", UserInfo.class), false);
        VpnServer vip = new VpnServer("us");
        vip.isVipServer = true;
        LocalDataStore.saveConnectedServer(service, vip);
        assertEquals(ConnectionLevel.LEVEL_AUTH_NOT_VIP, levelAfter(">PASSWORD:Need 'Auth' username/password"));
        assertEquals("AUTH_FAILED out_of_vip_time", last);
        // No username or password followed the refusal.
        assertEquals(null, next(500));
    }

    @Test
    public void holdWaitsForTheNetworkThenForTheRetryTime() throws Exception {
        ready = false;
        // While not ready, the hold is reported as no network and no release goes out.
        assertEquals(ConnectionLevel.LEVEL_NONETWORK, levelAfter(">HOLD:Waiting for hold release:10"));
        assertEquals(null, next(500));
        ready = true;
        // A network change once ready releases the hold, then sends bytecount 2 and state on, in
        // that order.
        socket.onNetworkChanged(false);
        assertEquals("hold release", next(3000));
        assertEquals("bytecount 2", next(3000));
        assertEquals("state on", next(3000));

        assertEquals(ConnectionLevel.LEVEL_CONNECTED, levelAfter(">STATE:1,CONNECTED,SUCCESS,10.8.0.2,127.0.0.1"));
        // Reaching CONNECTED also stamps OpenVPNService.lastConnectedTimeStamp.
        assertTrue(System.currentTimeMillis() - OpenVPNService.lastConnectedTimeStamp < 3000);
        long held = System.currentTimeMillis();
        // A hold after a connection waits out the retry time in the line (3 s) before releasing,
        // so next waits up to 10 s.
        assertEquals(ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, levelAfter(">HOLD:Waiting for hold release:3"));
        assertEquals("CONNECTRETRY 3", last);
        assertEquals("hold release", next(10000));
        assertTrue(System.currentTimeMillis() - held >= 3000);
    }

    @Test
    public void stateLinesMapToLevels() throws Exception {
        // Each state name maps to a level; an unknown name gives UNKNOWN_LEVEL.
        Object[][] states = {{"WAIT", ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET},
                {"RECONNECTING", ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET},
                {"AUTH", ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED}, {"ADD_ROUTES", ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED},
                {"CONNECTED", ConnectionLevel.LEVEL_CONNECTED}, {"EXITING", ConnectionLevel.LEVEL_NOTCONNECTED},
                {"NEW_STATE", ConnectionLevel.UNKNOWN_LEVEL}};
        for (Object[] state : states) {
            assertEquals(state[1], levelAfter(">STATE:1," + state[0] + ",,,"));
            // The message part is empty, so the recorded text is the state name followed by a
            // space.
            assertEquals(state[0] + " ", last);
        }
        send(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.2 255.255.255.0 1500 subnet");
        // The IFCONFIG confirmation request is answered with ok.
        assertEquals("needok 'IFCONFIG' ok", next(3000));

        assertTrue(socket.stop(false));
        // stop(false) returns true and signals the process with SIGINT.
        assertEquals("signal SIGINT", next(3000));
    }

    @Test
    public void aProcessThatHasEndedIsNotSignalledAnyMore() throws Exception {
        // A second socket binds the same path; its process connects and then closes at once.
        ManagementSocket ended = new ManagementSocket(new StringUtils(), service);
        assertTrue(ended.bindSocket(service));
        new Thread(ended).start();
        SocketChannel process = (SocketChannel) ShadowLocalSocket.open(SocketChannel.class);
        process.connect(ShadowLocalSocket.address(service.getCacheDir() + "/mgmtsocket"));
        process.close();
        // The pause gives the ended socket's thread time to see the close.
        Thread.sleep(500);

        // the stop reaches the live process, whatever became of the one that ended
        assertTrue(socket.stop(false));
        assertEquals("signal SIGINT", next(3000));
    }
}
