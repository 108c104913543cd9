/*
 * Runs on its own thread to obtain the VPN server list and rank the servers by measured delay. run
 * fetches the list from the API, falling back to the cache file and then the bundled asset. It
 * then either pings a chosen subset in batches or, when no ping is due or a VPN is connected,
 * refreshes the priorities of the known valid servers. Results go through the shared static
 * VpnData.sVALID_SERVERS and are saved with LocalDataStore, each stage is broadcast as a QueryStep
 * and some are logged to StatAgent. A static field marks the loader as running from construction
 * until run ends, just before the FINISH broadcast.
 */
package co.dalnomex.libopenvpn.business.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import co.dalnomex.util.AppInfo;
import co.dalnomex.util.FileStore;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.Port;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListLoader extends Thread {
    /**
     * Milliseconds added to every positive delay of the previously valid servers before the first
     * partial batch of a multi-batch ping is merged into them.
     */
    private static final int DELAY_PENALTY = 500;

    @SuppressLint("StaticFieldLeak")
    private static ServerListLoader runningInstance;

    private Context appContext;
    /**
     * When true, pinging happens even if the last ping is within MIN_PING_SERVER_INTERVAL; it does
     * not override the connected check.
     */
    private boolean forceCheck;
    /**
     * Time of the previous report attempt, starting at construction; reportStep reads and resets
     * it.
     */
    private long startTime;

    public static boolean isRunning() {
        synchronized (ServerListLoader.class) {
            return runningInstance != null;
        }
    }

    /**
     * True when more than 20 minutes (1,200,000 ms) have passed since the stored SERVER_LOAD_TIME.
     */
    public static boolean isServerListStale(Context context) {
        long lastLoad = PrefHelper.getLong(context, VpnConstants.SERVER_LOAD_TIME);
        return System.currentTimeMillis() - lastLoad > 20 * 60 * 1000L;
    }

    /**
     * Same test as isServerListStale with a 12-hour limit (43,200,000 ms).
     */
    public static boolean isServerListOutdated(Context context) {
        long lastLoad = PrefHelper.getLong(context, VpnConstants.SERVER_LOAD_TIME);
        return System.currentTimeMillis() - lastLoad > 12 * 60 * 60 * 1000L;
    }

    /**
     * Compares the version code stored on the last successful API fetch with a fixed threshold;
     * with 0 as the default, a version never stored counts as needing an upgrade.
     */
    public static boolean needsServerListUpgrade(Context context) {
        int cacheVersion = PrefHelper.getInt(context, VpnConstants.SP_FILE_VERSION_CODE, VpnConstants.PREF_QUERY_SERVER_LIST_VERSION_CODE, 0);
        return cacheVersion < 2017062110;
    }

    /**
     * Registers this object as the running instance at construction, before start is called, so
     * isRunning is already true for a loader that has not started yet.
     */
    public ServerListLoader(Context context) {
        this.forceCheck = false;
        this.appContext = context.getApplicationContext();
        this.startTime = System.currentTimeMillis();
        synchronized (ServerListLoader.class) {
            runningInstance = this;
        }
    }

    /**
     * forceCheck is assigned after the delegated constructor has already registered the instance.
     */
    public ServerListLoader(Context context, boolean forceCheck) {
        this(context);
        this.forceCheck = forceCheck;
    }

    @Override
    public void run() {
        // Any exception from fetching or filtering is swallowed, so the running flag is still
        // cleared and FINISH still broadcast.
        try {
            List<VpnServer> servers = fetchServerList();
            if (servers.size() > 0) {
                pingAndFilterServers(servers);
            } else {
                // No server from any source, so the current server selection is cleared.
                VpnData.currentVpnServer = null;
            }
        } catch (Exception e) {
        }
        // The instance is cleared before FINISH is sent, so a receiver of FINISH sees isRunning
        // return false.
        synchronized (ServerListLoader.class) {
            runningInstance = null;
        }
        sendStep(QueryStep.FINISH);
    }

    private void pingAndFilterServers(List<VpnServer> fullServers) {
        long lastPingTime = PrefHelper.getLong(this.appContext, VpnConstants.SERVER_PING_TIME);
        // A ping is due when none was recorded (time 0) or the recorded one is older than
        // MIN_PING_SERVER_INTERVAL.
        boolean shouldPing = lastPingTime == 0 || System.currentTimeMillis() - lastPingTime > VpnConstants.MIN_PING_SERVER_INTERVAL;
        // Pinging happens only while no VPN is connected; a forced check does not bypass that.
        if (!StateReporter.isConnected() && (shouldPing || forceCheck)) {
            List<VpnServer> pingServers = new ArrayList<>();
            // Takes the three lowest priority values of each area, non-VIP and VIP separately.
            // Example: an area with non-VIP priorities 1 to 5 contributes the servers with 1, 2
            // and 3.
            pingServers.addAll(selectTopServersPerArea(fullServers, 3, false));
            // VIP picks go to the front, so for a host present in both sets the later non-VIP
            // entry is the one removeDuplicateHosts keeps.
            pingServers.addAll(0, selectTopServersPerArea(fullServers, 3, true));
            pingServers = removeDuplicateHosts(pingServers);
            sendStep(QueryStep.FILTER_SERVER_SUCCESS);
            sendStep(QueryStep.PING_SERVER);
            reportStepCount(QueryStep.PING_SERVER, "count", pingServers.size());
            List<VpnServer> validServers = filterServers(pingServers);
            // null means the candidate list was empty or pinging stopped because a VPN connected;
            // the previous valid list then stays and no result step is sent.
            if (validServers != null) {
                // The new list replaces the shared one, then is sorted by VpnServer's natural
                // order and persisted.
                VpnData.sVALID_SERVERS = validServers;
                Collections.sort(VpnData.sVALID_SERVERS);
                LocalDataStore.saveValidServers(this.appContext, VpnData.sVALID_SERVERS);
                QueryStep step;
                if (VpnData.sVALID_SERVERS.size() > 0) {
                    step = QueryStep.PING_SERVER_SUCCESS;
                } else {
                    step = QueryStep.PING_SERVER_ERROR;
                }
                sendStep(step);
                reportStepCount(step, "count", VpnData.sVALID_SERVERS.size());
                return;
            }
            return;
        }
        // Path without pinging: existing valid servers keep their old delays but take the priority
        // of the fetched server with the same host, then are re-sorted and saved.
        AppInfo.resetPingState(this.appContext);
        for (VpnServer validServer : VpnData.sVALID_SERVERS) {
            for (VpnServer fetched : fullServers) {
                if (TextUtils.equals(validServer.host, fetched.host)) {
                    validServer.priority = fetched.priority;
                }
            }
        }
        Collections.sort(VpnData.sVALID_SERVERS);
        LocalDataStore.saveValidServers(this.appContext, VpnData.sVALID_SERVERS);
        sendStep(QueryStep.FILTER_SERVER_WITHOUT_PING);
    }

    /**
     * Keyed by host, so the last server in the input wins for a repeated host; the result order
     * follows HashMap and is unspecified, and filterServers sorts it afterwards.
     */
    private List<VpnServer> removeDuplicateHosts(List<VpnServer> servers) {
        Map<String, VpnServer> uniqueServers = new HashMap<>();
        for (VpnServer server : servers) {
            uniqueServers.put(server.host, server);
        }
        return new ArrayList<>(uniqueServers.values());
    }

    /**
     * Groups servers of the requested VIP kind by LocalDataStore.serverAreaKey, sorts each group
     * by ascending priority and keeps the first maxCountPerArea of it; a group smaller than that
     * is kept whole.
     */
    private List<VpnServer> selectTopServersPerArea(List<VpnServer> servers, int maxCountPerArea, boolean isVip) {
        Map<String, List<VpnServer>> areaMap = new HashMap<>();
        for (VpnServer server : servers) {
            if (server.isVipServer == isVip) {
                String areaKey = LocalDataStore.serverAreaKey(server);
                if (!areaMap.containsKey(areaKey)) {
                    areaMap.put(areaKey, new ArrayList<>());
                }
                areaMap.get(areaKey).add(server);
            }
        }
        Comparator<VpnServer> comparator = new Comparator<VpnServer>() {
            public int compare(VpnServer lhs, VpnServer rhs) {
                if (lhs.priority > rhs.priority) {
                    return 1;
                }
                if (lhs.priority < rhs.priority) {
                    return -1;
                }
                return 0;
            }
        };
        List<VpnServer> topServers = new ArrayList<>();
        for (List<VpnServer> areaServers : areaMap.values()) {
            Collections.sort(areaServers, comparator);
            topServers.addAll(areaServers.subList(0, Math.min(maxCountPerArea, areaServers.size())));
        }
        return topServers;
    }

    /**
     * Pings the candidates in batches and returns those left with at least one port, or null when
     * the input is empty or pinging stopped. Order and batch size depend on the user: VIP users
     * get VIP servers first in batches of 25 (over 40 candidates) or 20, other users batches of
     * 30.
     */
    private List<VpnServer> filterServers(List<VpnServer> servers) {
        if (servers == null || servers.size() == 0) {
            return null;
        }
        boolean isPingFailed = false;
        List<VpnServer> validServers = new ArrayList<>();
        List<VpnServer> duplicateServers = new ArrayList<>();
        List<VpnServer> serversToPing;
        int pingCount;
        int end;
        // For VIP users every VIP server is pinged, but of the non-VIP servers only the first one
        // per area and type; the rest go to duplicateServers and later copy delays from that
        // pinged one.
        if (VpnData.isVipUser()) {
            List<VpnServer> vipServers = new ArrayList<>();
            List<String> uniqueKeys = new ArrayList<>();
            for (VpnServer server : servers) {
                if (server.isVipServer) {
                    vipServers.add(server);
                } else {
                    String uniqueKey = LocalDataStore.serverAreaKey(server) + server.type;
                    if (!uniqueKeys.contains(uniqueKey)) {
                        vipServers.add(server);
                        uniqueKeys.add(uniqueKey);
                    } else {
                        duplicateServers.add(server);
                    }
                }
            }
            // VIP servers first, then ascending priority within each kind.
            Collections.sort(vipServers, new Comparator<VpnServer>() {
                public int compare(VpnServer lhs, VpnServer rhs) {
                    if (lhs.isVipServer == rhs.isVipServer) {
                        if (lhs.priority > rhs.priority) {
                            return 1;
                        }
                        if (lhs.priority < rhs.priority) {
                            return -1;
                        }
                        return 0;
                    } else if (lhs.isVipServer) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
            serversToPing = vipServers;
            // Example: 41 candidates give batches 0-25 and 25-41; 40 candidates give 0-20 and
            // 20-40.
            pingCount = vipServers.size() > 40 ? 25 : 20;
        } else {
            Comparator<VpnServer> comparator;
            // Users with no record or with time left see VIP servers first; users whose time has
            // run out see non-VIP servers first. This branch sorts the caller's list in place.
            if (VpnData.user == null || VpnData.user.timeLeft > 0) {
                comparator = new Comparator<VpnServer>() {
                    public int compare(VpnServer lhs, VpnServer rhs) {
                        if (lhs.isVipServer == rhs.isVipServer) {
                            if (lhs.priority > rhs.priority) {
                                return 1;
                            }
                            if (lhs.priority < rhs.priority) {
                                return -1;
                            }
                            return 0;
                        } else if (lhs.isVipServer) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                };
            } else {
                comparator = new Comparator<VpnServer>() {
                    public int compare(VpnServer lhs, VpnServer rhs) {
                        if (lhs.isVipServer == rhs.isVipServer) {
                            if (lhs.priority > rhs.priority) {
                                return 1;
                            }
                            if (lhs.priority < rhs.priority) {
                                return -1;
                            }
                            return 0;
                        } else if (lhs.isVipServer) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                };
            }
            Collections.sort(servers, comparator);
            serversToPing = servers;
            pingCount = 30;
        }
        int start = 0;
        while (start < serversToPing.size()) {
            // end is clamped to the list size, so the last batch can be shorter.
            end = start + pingCount;
            if (end > serversToPing.size()) {
                end = serversToPing.size();
            }
            ServerPinger pinger = new ServerPinger();
            pinger.setServers(serversToPing.subList(start, end));
            pinger.ping();
            // Continues after a batch while no VPN is connected, or on API 21 and above when a
            // user is loaded; otherwise the loop stops and the whole result is discarded.
            if (!StateReporter.isConnected() || (Build.VERSION.SDK_INT >= 21 && VpnData.user != null)) {
                // Only non-final batches publish partial results; the final list goes back to
                // pingAndFilterServers. With 45 servers in batches of 25, only the first batch is
                // merged early, after the delay penalty.
                if (end < serversToPing.size()) {
                    if (start == 0) {
                        addDelayPenalty();
                    }
                    // A copy of the batch is passed, so the shared list holds no subList view of
                    // serversToPing, which grows later through addAll.
                    mergeValidServers(new ArrayList<>(serversToPing.subList(start, end)));
                    sendStep(QueryStep.PING_PARTIAL_SERVERS);
                }
                start = end;
            } else {
                isPingFailed = true;
                break;
            }
        }
        if (isPingFailed) {
            return null;
        }
        // Duplicates were not pinged: take the port delays from a pinged server of the same area and type
        if (!duplicateServers.isEmpty()) {
            for (VpnServer duplicate : duplicateServers) {
                for (VpnServer source : serversToPing) {
                    if (duplicate.isSameArea(source) && TextUtils.equals(duplicate.type, source.type)) {
                        List<Port> originPorts = source.getTotalPorts();
                        if (duplicate.getTotalPorts() != null && !duplicate.getTotalPorts().isEmpty()) {
                            for (Port port : duplicate.getTotalPorts()) {
                                // Each duplicate port starts at -1 and takes the delay of the
                                // pinged port with the same number and protocol, if one exists.
                                port.delay = -1;
                                if (!(originPorts == null || originPorts.isEmpty())) {
                                    for (Port pingedPort : originPorts) {
                                        if (pingedPort.port == port.port && TextUtils.equals(pingedPort.proto, port.proto)) {
                                            port.delay = pingedPort.delay;
                                            break;
                                        }
                                    }
                                }
                            }
                            // After invalid ports are dropped, the server delay becomes that of
                            // the first port in the ports' sorted order, or -1 when none remain.
                            duplicate.removeInvalidPorts();
                            if (duplicate.getTotalPorts() != null && !duplicate.getTotalPorts().isEmpty()) {
                                Collections.sort(duplicate.getTotalPorts());
                                duplicate.delay = (int) duplicate.getTotalPorts().get(0).delay;
                            } else {
                                duplicate.delay = -1;
                            }
                        } else {
                            duplicate.delay = -1;
                        }
                        // Only the first matching pinged server is used; a duplicate with no match
                        // keeps its ports and delay untouched.
                        break;
                    }
                }
            }
            // Duplicates are appended only after pinging, so they join the returned list without
            // being pinged.
            serversToPing.addAll(duplicateServers);
        }
        // A server counts as valid only if it still has ports after pinging.
        for (VpnServer server : serversToPing) {
            if (server.getTotalPorts() != null && server.getTotalPorts().size() > 0) {
                validServers.add(server);
            }
        }
        // The ping time is stamped only when something was found, so an empty result leaves the
        // next ping due.
        if (validServers.size() > 0) {
            PrefHelper.putLong(this.appContext, VpnConstants.SERVER_PING_TIME, System.currentTimeMillis());
        }
        return validServers;
    }

    /**
     * Only positive delays change, e.g. 180 becomes 680; zero or negative delays stay as they are.
     */
    private void addDelayPenalty() {
        for (VpnServer server : VpnData.sVALID_SERVERS) {
            if (server.delay > 0) {
                server.delay += DELAY_PENALTY;
            }
        }
    }

    /**
     * Works on a copy of the shared list: each server whose host matches one from the batch is
     * replaced by it, then the copy is sorted and published. Batch servers not already in the list
     * are not added, and an empty shared list stays as it is.
     */
    private void mergeValidServers(List<VpnServer> partServers) {
        List<VpnServer> validServers = new ArrayList<>(VpnData.sVALID_SERVERS);
        if (!validServers.isEmpty()) {
            for (VpnServer partServer : partServers) {
                int i = 0;
                while (i < validServers.size()) {
                    VpnServer server = validServers.get(i);
                    if (TextUtils.equals(partServer.host, server.host)) {
                        validServers.set(i, partServer);
                        break;
                    }
                    i++;
                }
            }
            Collections.sort(validServers);
            VpnData.sVALID_SERVERS = validServers;
        }
    }

    /**
     * Sends the step as a serializable extra under "step" on the QUERY_SERVER_LIST action built
     * for this app.
     */
    private void sendStep(QueryStep code) {
        Intent update = new Intent(IntentActions.buildActionName(this.appContext, IntentActions.Action.QUERY_SERVER_LIST));
        update.putExtra("step", code);
        this.appContext.sendBroadcast(update);
    }

    /**
     * Sources are tried in order: API, cache file, bundled asset. A source counts only if it
     * yields servers, and each success is broadcast and logged with its count; an empty result
     * skips saving areas and GET_SERVER_SUCCESS.
     */
    private List<VpnServer> fetchServerList() {
        sendStep(QueryStep.GET_SERVER);
        reportStepOnly(QueryStep.GET_SERVER);
        List<VpnServer> fullServers = fetchServerListFromApi();
        if (fullServers == null) {
            fullServers = LocalDataStore.loadServerList(this.appContext, VpnConstants.FILENAME_SERVER_LIST);
            if (fullServers.size() > 0) {
                sendStep(QueryStep.GET_SERVER_FROM_CACHE);
                reportStepCount(QueryStep.GET_SERVER_FROM_CACHE, "count", fullServers.size());
            }
            if (fullServers.size() == 0) {
                fullServers = loadServersFromApk();
                if (fullServers.size() > 0) {
                    sendStep(QueryStep.GET_SERVER_FROM_APK);
                    reportStepCount(QueryStep.GET_SERVER_FROM_APK, "count", fullServers.size());
                }
            }
        } else {
            sendStep(QueryStep.GET_SERVER_FROM_API);
            reportStepCount(QueryStep.GET_SERVER_FROM_API, "count", fullServers.size());
        }
        if (fullServers.size() == 0) {
            return fullServers;
        }
        LocalDataStore.saveServerAreas(this.appContext, fullServers);
        sendStep(QueryStep.GET_SERVER_SUCCESS);
        reportStepCount(QueryStep.GET_SERVER_SUCCESS, "count", fullServers.size());
        return fullServers;
    }

    /**
     * Returns null on a null response or any Throwable, which makes the caller fall back to the
     * cache. On success it stores the app version code that needsServerListUpgrade checks and
     * writes the list under the file name that fallback loads.
     */
    private List<VpnServer> fetchServerListFromApi() {
        try {
            List<VpnServer> servers = ApiClient.fetchServers(this.appContext);
            if (servers == null) {
                return null;
            }
            PrefHelper.putInt(this.appContext, VpnConstants.SP_FILE_VERSION_CODE, VpnConstants.PREF_QUERY_SERVER_LIST_VERSION_CODE, AppInfo.getVersionCode(this.appContext));
            FileStore.writeObject(AppInfo.getCacheFile(this.appContext, VpnConstants.FILENAME_SERVER_LIST), servers);
            return servers;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Parses the bundled JSON: an object whose "server" array holds entries with flag, host, mss,
     * is_vip, tcp and udp arrays and an optional type. A missing asset gives an empty list; a
     * parse error stops parsing and returns the servers read before it.
     */
    private List<VpnServer> loadServersFromApk() {
        List<VpnServer> defaultServers = new ArrayList<>();
        try {
            String content = LocalDataStore.readAssetText(this.appContext, VpnConstants.FILENAME_SERVERS_JSON);
            if (content == null) {
                return defaultServers;
            }
            JSONArray serverArray = new JSONObject(content).getJSONArray("server");
            for (int i = 0; i < serverArray.length(); i++) {
                JSONObject serverJson = serverArray.getJSONObject(i);
                VpnServer server = new VpnServer(serverJson.getString("flag"));
                server.host = serverJson.getString("host");
                server.mss = serverJson.getInt("mss");
                server.isVipServer = serverJson.getBoolean("is_vip");
                server.type = serverJson.optString("type");
                JSONArray tcpPorts = serverJson.getJSONArray("tcp");
                for (int j = 0; j < tcpPorts.length(); j++) {
                    // Every tcp port, then every udp port, is added as a Port bound to the
                    // server's host.
                    server.addPort(new Port(server.host, "tcp", tcpPorts.getInt(j)));
                }
                JSONArray udpPorts = serverJson.getJSONArray("udp");
                for (int j = 0; j < udpPorts.length(); j++) {
                    server.addPort(new Port(server.host, "udp", udpPorts.getInt(j)));
                }
                defaultServers.add(server);
            }
        } catch (Exception e) {
        }
        return defaultServers;
    }

    // Only steps that followed the previous one within two minutes are reported
    private void reportStep(QueryStep step, String key, String value) {
        // Seconds since the previous report attempt; the timestamp is reset even when nothing is
        // logged. Example: a step 150 s after the last is dropped, and one 10 s after that is
        // logged.
        int diff = (int) ((System.currentTimeMillis() - this.startTime) / 1000);
        this.startTime = System.currentTimeMillis();
        if (diff >= 0 && diff <= 120) {
            Map<String, String> prop = new HashMap<>();
            prop.put("vpn_connected", StateReporter.isConnected() ? "yes" : "no");
            // The extra property is added only when both key and value are given.
            if (key != null && value != null) {
                prop.put(key, value);
            }
            StatAgent.logEventWithMap(this.appContext, step.eventName, prop);
        }
    }

    private void reportStepCount(QueryStep step, String key, int value) {
        reportStep(step, key, String.valueOf(value));
    }

    private void reportStepOnly(QueryStep step) {
        reportStep(step, null, null);
    }
}
