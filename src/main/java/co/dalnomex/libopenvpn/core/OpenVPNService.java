/*
 * Runs the VPN connection in its own thread. Each start command stops any earlier connection,
 * binds a ManagementSocket, writes a config file and runs the OpenVPN executable until it exits.
 * While it runs, ManagementSocket feeds the tun settings in through setLocalIP, addRoute,
 * addDnsServer and the other setters, then calls openTun. openTun builds the device from what has
 * gathered and clears the per-tun lists. StateReporter state changes drive a foreground
 * notification. The volatile fields are written on the process thread and read from binder and
 * main threads.
 */
package co.dalnomex.libopenvpn.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.R;
import co.dalnomex.libopenvpn.StringUtils;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.util.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one OpenVPN process at a time with the profile OpenVpnLauncher saved. The executable is
 * named by the manifest meta-data "openvpn_executable"; ManagementSocket talks to it and passes
 * the tun settings it asks for to this service.
 */
public class OpenVPNService extends android.net.VpnService implements ReadyCallback, StateReporter.Listener {
    /**
     * Set by ManagementSocket each time the connection comes up.
     */
    public static long lastConnectedTimeStamp;

    /**
     * One id, so each startForeground call replaces the earlier notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "vpn_state";

    private volatile ManagementSocket management;
    private volatile Thread processThread;
    private volatile Process process;
    private String notificationClass;
    private boolean notificationEnabled = true;
    /**
     * The last state's text, shown again when the notification is turned back on.
     */
    private int lastResId = R.string.state_connecting;

    private String localIP;
    private int prefixLength;
    private int mtu;
    private String localIPv6;
    private String domain;
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    /**
     * The settings string that the last openTun used, compared by getTunReopenStatus.
     */
    private String lastTunConfig;

    /**
     * Handed out only to binds that use the START_SERVICE action; see onBind.
     */
    private final VpnService.Stub binder = new VpnService.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) throws RemoteException {
            return OpenVPNService.this.stopVpn(replaceConnection);
        }

        @Override
        public void setNotificationEnabled(boolean enabled) {
            OpenVPNService.this.setNotificationEnabled(enabled);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The app binds with START_SERVICE; the system binds as for any VpnService.
        if (intent != null && TextUtils.equals(intent.getAction(),
                IntentActions.buildActionName(this, IntentActions.Action.START_SERVICE))) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the extra, the class from an earlier start stays in use.
        if (intent != null && intent.hasExtra(VpnConstants.EXTRA_KEY_NOTIFICATION_CLASS)) {
            notificationClass = intent.getStringExtra(VpnConstants.EXTRA_KEY_NOTIFICATION_CLASS);
        }
        final StringUtils profile = ConfigStorage.load(this);
        if (profile == null) {
            // stopSelf with this startId stops the service only if no later start has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        StateReporter.addListener(this);
        // A running connection is replaced: the new thread stops it first, and only the newest
        // thread reports its process's end.
        final Thread previous = processThread;
        processThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOpenVpn(profile, previous);
            }
        }, "OpenVPNProcessThread");
        // Reported before the thread starts, so START comes ahead of any state from the new
        // process.
        StateReporter.updateState("START", "", R.string.state_connecting, ConnectionLevel.LEVEL_START);
        processThread.start();
        return START_NOT_STICKY;
    }

    private void runOpenVpn(StringUtils profile, Thread previous) {
        if (previous != null) {
            try {
                // management still points at the previous connection's socket, because this thread
                // sets its own only after bindSocket. If no socket is bound, this does nothing.
                stopVpn(true);
                previous.join(5000);
                // After 5 s the old process, still held in process, is destroyed. That ends its
                // output stream, the old thread's read loop and waitFor return, and the join
                // without a timeout completes.
                if (previous.isAlive() && process != null) {
                    process.destroy();
                    previous.join();
                }
            } catch (RemoteException | InterruptedException ignored) {
            }
        }
        ManagementSocket socket = new ManagementSocket(profile, this);
        socket.setReadyCallback(this);
        // When binding fails no process is started and the thread goes straight to the cleanup
        // below.
        if (socket.bindSocket(this)) {
            management = socket;
            new Thread(socket, "OpenVPNManagementThread").start();
            try {
                File config = new File(getCacheDir(), "android.conf");
                FileOutputStream out = new FileOutputStream(config);
                out.write(buildConfig(profile).getBytes("UTF-8"));
                out.close();
                // redirectErrorStream merges stderr into stdout, so the one read loop drains both.
                process = new ProcessBuilder(AppInfo.getMetaData(this, "openvpn_executable"),
                        "--config", config.getAbsolutePath()).redirectErrorStream(true).start();
                // The output is OpenVPN's log: it is only read so that the process never blocks.
                InputStream log = process.getInputStream();
                byte[] buffer = new byte[1024];
                while (log.read(buffer) != -1) {
                }
                process.waitFor();
            } catch (Exception ignored) {
            }
        }
        // Only the newest thread clears the shared fields. Example: thread A is replaced by B;
        // when A ends, processThread is B, so A leaves B's management and process alone.
        if (processThread == Thread.currentThread()) {
            processThread = null;
            management = null;
            process = null;
            // processThread is already null here, so onStateChanged shows no notification and
            // stopForeground below removes it.
            StateReporter.updateState("NOPROCESS", "", R.string.state_disconnected, ConnectionLevel.LEVEL_NOTCONNECTED);
            stopForeground(true);
        }
    }

    /**
     * The profile's remotes, the credentials asked through the management socket, and the
     * management client options that make OpenVPN connect to ManagementSocket and wait for it.
     */
    private String buildConfig(StringUtils profile) {
        // One remote line per connection in profile order, and OpenVPN tries them in that order:
        // host h, port "443", useUdp false gives "remote h 443 tcp-client".
        StringBuilder config = new StringBuilder("client\ndev tun\nauth-user-pass\n");
        config.append("management ").append(getCacheDir().getAbsolutePath()).append("/mgmtsocket unix\n");
        config.append("management-client\nmanagement-query-passwords\nmanagement-hold\nmanagement-query-proxy\n");
        for (StringUtils.Connection connection : profile.connections) {
            config.append("remote ").append(connection.serverName).append(' ').append(connection.serverPort)
                    .append(connection.useUdp ? " udp\n" : " tcp-client\n");
        }
        return config.toString();
    }

    public boolean stopVpn(boolean replaceConnection) throws RemoteException {
        ManagementSocket socket = management;
        // False when no socket is bound; otherwise the socket's own answer.
        return socket != null && socket.stop(replaceConnection);
    }

    @Override
    public boolean shouldBeRunning() {
        // Follows network availability alone.
        return AppInfo.isNetworkAvailable(this);
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        if (!enabled) {
            stopForeground(true);
        } else if (processThread != null) {
            // Shown again only while a process thread exists, with the last state's text.
            showNotification(lastResId);
        }
    }

    @Override
    public void onStateChanged(String state, String logMessage, int resId, ConnectionLevel level) {
        lastResId = resId;
        // No notification is shown without a running process thread, and none while notifications
        // are turned off.
        if (notificationEnabled && processThread != null) {
            showNotification(resId);
        }
    }

    private void showNotification(int resId) {
        // Channels exist from API 26 on; creating the same id again adds no second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(resId))
                .setOngoing(true);
        if (notificationClass != null) {
            Intent intent = new Intent().setClassName(this, notificationClass);
            // FLAG_UPDATE_CURRENT keeps one PendingIntent up to date with the latest intent;
            // tapping the notification opens notificationClass.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        // Matches the addListener in onStartCommand.
        StateReporter.removeListener(this);
        super.onDestroy();
    }

    public void addDnsServer(String dns) {
        // Gathered until the next openTun, which clears the list.
        dnsServers.add(dns);
    }

    public void setDomain(String domain) {
        // The first domain since the last openTun wins; later ones are ignored.
        if (this.domain == null) {
            this.domain = domain;
        }
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        routes.add(dest + "/" + prefixLength(mask));
    }

    public void addRouteV6(String network, String device) {
        // Already in prefix form, such as "fd00::/64"; openTun splits it at the slash.
        routes.add(network);
    }

    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        localIP = local;
        // Kept across openTun calls, unlike the routes and DNS servers.
        prefixLength = prefixLength(netmask);
        this.mtu = mtu;
    }

    public void setLocalIPv6(String ipv6addr) {
        localIPv6 = ipv6addr;
    }

    /**
     * The netmask as a prefix length: 255.255.255.0 gives 24.
     */
    private static int prefixLength(String netmask) {
        int bits = 0;
        for (String part : netmask.split("\\.")) {
            // Adds the set bits of each octet, which equals the prefix length for a contiguous
            // mask: 8+8+8+0.
            bits += Integer.bitCount(Integer.parseInt(part));
        }
        return bits;
    }

    private String getTunConfig() {
        // Lists print with their brackets and null fields as "null"; the string is only compared,
        // never parsed.
        return localIP + "/" + prefixLength + " " + localIPv6 + " " + mtu + " " + routes + " " + dnsServers + " " + domain;
    }

    /**
     * Builds the tun device from the settings OpenVPN sent since the last one; null on failure.
     */
    public ParcelFileDescriptor openTun() {
        Builder builder = new Builder();
        try {
            // A null localIP makes addAddress throw, so setLocalIP must come first or openTun
            // returns null.
            builder.addAddress(localIP, prefixLength);
            if (localIPv6 != null) {
                String[] address = localIPv6.split("/");
                // localIPv6 is expected as "address/prefix".
                builder.addAddress(address[0], Integer.parseInt(address[1]));
            }
            for (String route : routes) {
                String[] parts = route.split("/");
                builder.addRoute(parts[0], Integer.parseInt(parts[1]));
            }
            for (String dns : dnsServers) {
                builder.addDnsServer(dns);
            }
            if (domain != null) {
                builder.addSearchDomain(domain);
            }
            builder.setMtu(mtu);
            builder.setSession(getString(R.string.app_name));
            lastTunConfig = getTunConfig();
            // establish returns null when the app is not prepared as the VPN.
            return builder.establish();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the next round of settings starts empty.
            // localIP, prefixLength and mtu are kept until setLocalIP is called again.
            routes.clear();
            dnsServers.clear();
            localIPv6 = null;
            domain = null;
        }
    }

    /**
     * On a reconnect OpenVPN asks whether the tun must be rebuilt: not when its settings are
     * unchanged.
     */
    public String getTunReopenStatus() {
        // Compares the settings sent since the last openTun with those it used. If OpenVPN resent
        // the same address, routes and DNS, the strings match and the tun is kept.
        return getTunConfig().equals(lastTunConfig) ? "NOACTION" : "OPEN_BEFORE_CLOSE";
    }
}
