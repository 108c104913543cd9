/*
 * Holds the VPN client's shared state in static fields: the cached user, the server list, the
 * user's preferred server and the server chosen to connect to. loadAppData reads the user and
 * servers from local storage, sorts the servers, then starts background loaders for anything
 * missing or old. refreshAppData runs similar loader checks without reading local storage.
 * setSelectedServer and getNextServer pick from the list in its order, skipping servers whose
 * delay is not above zero. They allow a VIP server only when a user exists who is VIP or has time
 * left.
 */
package co.dalnomex.libopenvpn.business.model;

import android.content.Context;
import android.text.TextUtils;

import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.net.ServerListLoader;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnData {
    /**
     * Sorted in loadAppData, so the selection methods meet the best-ranked allowed servers first.
     */
    public static List<VpnServer> sVALID_SERVERS = new ArrayList<VpnServer>();
    public static UserInfo user;
    public static VpnServer preferredServer;
    public static VpnServer currentVpnServer;
    public static long lastConnectedTimeStamp = 0;

    /**
     * Clears currentVpnServer, then keeps preferredServer only if some list entry in the same area
     * is usable: allowed for this user and with delay above zero. The kept preference becomes
     * current. Otherwise the first usable entry is chosen, and current stays null if none
     * qualifies or the list is empty.
     */
    public static synchronized void setSelectedServer() {
        List<VpnServer> serverList = sVALID_SERVERS;

        currentVpnServer = null;
        if (preferredServer != null) {
            boolean inServerList = false;
            for (VpnServer server : serverList) {
                if (server.isSameArea(preferredServer)) {
                    // Access rule used throughout: free servers always pass, while VIP servers
                    // need a user who is VIP or has timeLeft above zero.
                    if (!server.isVipServer || (user != null && (isVipUser() || user.timeLeft > 0))) {
                        if (server.delay > 0) {
                            inServerList = true;
                            break;
                        }
                    }
                }
            }

            if (!inServerList) {
                preferredServer = null;
            }
        }

        if (preferredServer != null) {
            // The preferred object itself becomes current, not the matching list entry.
            currentVpnServer = preferredServer;
            return;
        }

        if (serverList.size() > 0) {
            for (VpnServer server : serverList) {
                if (server.delay > 0 && (!server.isVipServer || (user != null && (isVipUser() || user.timeLeft > 0)))) {
                    currentVpnServer = server;
                    break;
                }
            }
        }
    }

    /**
     * Scans forward from the entry whose host matches the reference server and returns the first
     * later usable one. The reference is preferredServer if set, else currentVpnServer. A second
     * pass then wraps over the whole list, excluding that host. With a preference, candidates must
     * also be in the same area; with isVipChoice, they must share the reference's VIP flag.
     * Example with usable hosts A, B, C and current B: the result is C. With current C, the first
     * pass finds nothing and the wrap returns A.
     */
    public static VpnServer getNextServer(boolean isSwitch, boolean isVipChoice) {
        List<VpnServer> serverList = sVALID_SERVERS;

        if (preferredServer != null) {
            boolean start = false;
            for (VpnServer server : serverList) {
                if (TextUtils.equals(server.host, preferredServer.host)) {
                    start = true;
                } else if (start) {
                    if (isVipChoice && server.isVipServer != preferredServer.isVipServer) {
                        continue;
                    }

                    if (server.isSameArea(preferredServer)) {
                        if (!server.isVipServer || (user != null && (isVipUser() || user.timeLeft > 0))) {
                            if (server.delay > 0) {
                                return server;
                            }
                        }
                    }
                }
            }
            for (VpnServer server : serverList) {
                if (server.isSameArea(preferredServer) && !TextUtils.equals(server.host, preferredServer.host)) {
                    if (!server.isVipServer || (user != null && (isVipUser() || user.timeLeft > 0))) {
                        if (server.delay > 0) {
                            if (!isVipChoice || server.isVipServer == preferredServer.isVipServer) {
                                return server;
                            }
                        }
                    }
                }
            }

            // With isSwitch the caller wants a different server, so a failed search yields null
            // rather than the same one.
            return isSwitch ? null : preferredServer;
        } else {
            // currentVpnServer must be non-null here, because its host is read directly.
            boolean start = false;

            for (VpnServer server : serverList) {
                if (TextUtils.equals(server.host, currentVpnServer.host)) {
                    start = true;
                } else if (start) {
                    if (isVipChoice && server.isVipServer != currentVpnServer.isVipServer) {
                        continue;
                    }

                    if (server.isVipServer && (user == null || (!isVipUser() && user.timeLeft <= 0))) {
                        continue;
                    }
                    if (server.delay <= 0) {
                        continue;
                    }
                    return server;
                }
            }

            for (VpnServer server : serverList) {
                // Wrap around: any other usable server, including those before the current one
                if (!TextUtils.equals(currentVpnServer.host, server.host)) {
                    if (server.isVipServer && (user == null || (!isVipUser() && user.timeLeft <= 0))) {
                        continue;
                    }
                    if (server.delay <= 0) {
                        continue;
                    }

                    if (!isVipChoice || server.isVipServer == currentVpnServer.isVipServer) {
                        return server;
                    }
                }
            }

            return isSwitch ? null : currentVpnServer;
        }
    }

    /**
     * Null-safe: with no user loaded, nobody counts as VIP.
     */
    public static boolean isVipUser() {
        return user != null && user.isVip();
    }

    /**
     * True only when at least one server has delay above zero. A null or empty list gives false.
     */
    public static boolean isServerValid() {
        List<VpnServer> list = sVALID_SERVERS;
        if (list == null || list.size() == 0) {
            return false;
        }

        boolean valid = false;
        for (VpnServer server : list) {
            if (server.delay > 0) {
                valid = true;
                break;
            }
        }

        return valid;
    }

    /**
     * No user gives "free". With a user, subscription wins over VIP, and a user with neither is
     * reported as "expired".
     */
    public static String getUserType() {
        String userType = "free";
        if(user != null) {
            userType = "expired";
            if(user.isSubscribe) {
                userType = "subscribe";
            } else if(isVipUser()) {
                userType = "vip";
            }
        }
        return userType;
    }

    public static boolean isBillingSupported() {
        // Billing needs a loaded user with a non-empty session string.
        return user != null && !TextUtils.isEmpty(user.session);
    }

    /**
     * Each loader starts only if not already running. The user is fetched when absent or when
     * shouldQueryUserInfo asks for it. Without a usable server, the list loader starts with the
     * extra true argument; otherwise it starts only when the list is stale.
     */
    public static void refreshAppData(Context context){
        if (!UserSessionUpdater.isRunning()) {
            if (user == null || UserSessionUpdater.shouldQueryUserInfo(context)) {
                new UserSessionUpdater(context).start();
            }
        }

        if (!ServerListLoader.isRunning()) {
            if (!isServerValid()) {
                new ServerListLoader(context, true).start();
            } else {
                if (ServerListLoader.isServerListStale(context)) {
                    new ServerListLoader(context).start();
                }
            }
        }
    }

    /**
     * Narrower than refreshAppData: the user is fetched only when absent, and servers use
     * isServerListOutdated instead of isServerListStale.
     */
    private static void checkDataFromAPI(Context context) {

        if (!UserSessionUpdater.isRunning()) {
            if (user == null) {
                new UserSessionUpdater(context).start();
            }
        }

        if (!ServerListLoader.isRunning()) {
            if (!isServerValid()) {
                new ServerListLoader(context, true).start();
            } else {
                if (ServerListLoader.isServerListOutdated(context)) {
                    new ServerListLoader(context).start();
                }
            }
        }
    }

    public static void loadAppData(Context context){
        // When an upgrade is needed, stored data is cleared instead of loaded, and the field keeps
        // its previous value until a loader fills it.
        if (UserSessionUpdater.needsActivationUpgrade(context)) {
            LocalDataStore.clearUserInfo(context);
        } else {
            user = LocalDataStore.loadUserInfo(context);
        }

        if (ServerListLoader.needsServerListUpgrade(context)) {
            LocalDataStore.clearServerList(context);
        } else {
            sVALID_SERVERS = LocalDataStore.loadValidServers(context.getApplicationContext());
            // The user is loaded first because compareTo reads VpnData.user to decide whether VIP
            // servers sort ahead.
            Collections.sort(sVALID_SERVERS);
        }

        checkDataFromAPI(context);
    }
}
