// Stand-in for the VPN provider's backend: serves every path of ApiService over HTTP on loopback
// with in-memory state, and runs the loopback VPN servers it lists (VpnNode). Run:
// java -cp <test classpath> backend.Backend <port>
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    static final String PACKAGE = "co.dalnomex.hotvpn";
    static final long DAY = 24 * 3600 * 1000L;
    static final long SESSION_LIFE = 7 * DAY;
    static final long REFRESH_LIFE = 30 * DAY;
    static final int FREE_MINUTES = 30;
    static final int SIGN_MINUTES = 10;
    static final int WATCH_LIMIT = 10;
    static final int MAX_TUNNELS = 3;
    static final int MAX_AUTHS_PER_MINUTE = 10;
    static final Pattern PRODUCT = Pattern.compile("vip_(\\d+)_months?\\d*");
    // host, location, area, tier: every server has its own loopback address
    static final String[][] SERVERS = {
            {"127.0.0.2", "us", "", "free"}, {"127.0.0.3", "de", "", "free"},
            {"127.0.0.4", "us", "east", "vip"}, {"127.0.0.5", "jp", "", "vip"}, {"127.0.0.6", "gb", "", "vip"}};

    private static volatile Backend instance;

    private final int port;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService httpPool;
    private ScheduledExecutorService clock;

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, User> identities = new HashMap<>();
    private final Map<String, User> purchaseTokens = new HashMap<>();
    private final List<Map<String, String>> dialReports = new ArrayList<>();
    private final List<VpnNode> nodes = new ArrayList<>();
    private final List<Tunnel> tunnels = new ArrayList<>();
    private int forcedCode;

    static class User {
        String password;
        String lastProduct;
        String email;
        long vipExpire;
        long signDay = -1;
        long watchDay;
        int timeLeft;
        int signRewards;
        int watches;
        boolean subscribe;
        boolean autoRenew;
        List<Long> auths = new ArrayList<>();

        boolean isVip(long now) {
            return vipExpire > now;
        }

        int watchLeft(long now) {
            if (watchDay != now / DAY) {
                watchDay = now / DAY;
                watches = 0;
            }
            return WATCH_LIMIT - watches;
        }
    }

    static class Session {
        String id;
        String refresh;
        long expire;
        long refreshExpire;
        User user;
    }

    static class Tunnel {
        User user;
        VpnNode node;
        Socket socket;
    }

    /**
     * port 0 picks a free one (see getPort).
     */
    public Backend(int port) {
        this.port = port;
    }

    /**
     * The most recently started backend, for test controls.
     */
    public static Backend instance() {
        return instance;
    }

    public static void main(String[] args) {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        backend.start();
        System.out.println("backend on http://127.0.0.1:" + backend.getPort() + "/");
        for (VpnNode node : backend.nodes) {
            System.out.println("  " + (node.vip ? "vip " : "free") + " " + node.location + " " + node.host
                    + " tcp " + node.tcpPort() + " udp " + node.udpPort());
        }
    }

    /**
     * Starts the HTTP API and the VPN servers; a stopped backend may be started again with its
     * state kept (its VPN servers get new ports).
     */
    public synchronized void start() {
        try {
            for (int i = 0; i < SERVERS.length; i++) {
                String[] s = SERVERS[i];
                nodes.add(new VpnNode(this, s[0], s[1], s[2], s[3].equals("vip"), i));
            }
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen: " + e, e);
        }
        http.createContext("/", this::handle);
        httpPool = Executors.newCachedThreadPool();
        http.setExecutor(httpPool);
        http.start();
        clock = Executors.newSingleThreadScheduledExecutor();
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        instance = this;
    }

    public synchronized void stop() {
        http.stop(0);
        httpPool.shutdownNow();
        clock.shutdownNow();
        for (VpnNode node : nodes) {
            node.close();
        }
        nodes.clear();
        for (Tunnel t : tunnels) {
            closeQuietly(t.socket);
        }
        tunnels.clear();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- test controls ----

    public synchronized void setTimeLeft(String session, int seconds) {
        user(session).timeLeft = seconds;
    }

    public synchronized void setVipExpire(String session, long epochMs) {
        user(session).vipExpire = epochMs;
    }

    public synchronized void expireSession(String session, boolean refreshTokenToo) {
        Session s = sessions.get(session);
        s.expire = System.currentTimeMillis() - 1;
        if (refreshTokenToo) {
            s.refreshExpire = s.expire;
        }
    }

    /**
     * Every AUTH answers ERR code until this is set back to 0.
     */
    public synchronized void forceAuthCode(int code) {
        forcedCode = code;
    }

    /**
     * Closes the listeners of one VPN server; the list still names it.
     */
    public synchronized void stopServer(String host) {
        for (VpnNode node : nodes) {
            if (node.host.equals(host)) {
                node.close();
            }
        }
    }

    public synchronized List<Map<String, String>> dialReports() {
        return new ArrayList<>(dialReports);
    }

    private User user(String session) {
        return sessions.get(session).user;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String out;
        try {
            if (path.equals("/ping")) {
                out = "pong";
            } else {
                String text = read(ex.getRequestBody());
                JsonElement body = text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text);
                Object answer = answer(path, body.getAsJsonObject());
                if (answer == null) {
                    status = 404;
                    answer = map("code", 404, "msg", "no such path");
                }
                out = gson.toJson(answer);
            }
        } catch (RuntimeException e) {
            status = 400;
            out = gson.toJson(map("code", 2002, "msg", "malformed request"));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", path.equals("/ping") ? "text/plain" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized Object answer(String path, JsonObject body) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/1/activate": {
                User u = new User();
                u.password = token(8);
                u.timeLeft = FREE_MINUTES * 60;
                Session s = newSession(u);
                sign(u, now);
                return ok(userJson(s, now));
            }
            case "/1/user/session": {
                Session old = refreshTokens.get(str(body, "refresh_token"));
                if (old == null || old.refreshExpire < now) {
                    return fail(2003, "refresh token not valid");
                }
                sessions.remove(old.id);
                refreshTokens.remove(old.refresh);
                Session s = newSession(old.user);
                return ok(map("session", s.id, "refresh_token", s.refresh, "session_expire", s.expire));
            }
            case "/1/service/list":
                return ok(serverList());
            case "/1/dial/succ":
            case "/1/dial/failed": {
                Map<String, String> report = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    report.put(e.getKey(), e.getValue().getAsString());
                }
                report.put("result", path.substring("/1/dial/".length()));
                dialReports.add(report);
                return ok(map("msg", "recorded"));
            }
            default:
                break;
        }
        Session s = sessions.get(str(body, "session"));
        if (s == null) {
            return fail(400, "session does not exist");
        }
        if (s.expire < now) {
            return fail(2003, "session expired");
        }
        User u = s.user;
        switch (path) {
            case "/1/user":
                sign(u, now);
                return ok(userJson(s, now));
            case "/1/user/bind": {
                String identity = str(body, "type") + ":" + str(body, "id");
                User owner = identities.get(identity);
                if (owner != null && owner != u) {
                    return fail(1001, "already bound to another account");
                }
                identities.put(identity, u);
                return ok(userJson(s, now));
            }
            case "/1/admob": {
                if (u.watchLeft(now) <= 0) {
                    return fail(1004, "no rewarded videos left today");
                }
                int minutes = Math.max(1, Math.min(60, Integer.parseInt(str(body, "reward"))));
                u.watches++;
                u.timeLeft += minutes * 60;
                return ok(map("watch_left", u.watchLeft(now), "time_left", u.timeLeft, "last_watch", now,
                        "watch_reward", minutes));
            }
            case "/1/purchase":
                return purchase(u, body.getAsJsonObject("receipt"), now);
            default:
                return null;
        }
    }

    private Object purchase(User u, JsonObject receipt, long now) {
        String token = str(receipt, "purchaseToken");
        String product = str(receipt, "productId");
        Matcher m = PRODUCT.matcher(product == null ? "" : product);
        if (!PACKAGE.equals(str(receipt, "packageName")) || !m.matches() || isEmpty(token)
                || isEmpty(str(receipt, "orderId"))) {
            return fail(1002, "receipt not valid");
        }
        User owner = purchaseTokens.get(token);
        if (owner != null && owner != u) {
            return fail(1002, "receipt belongs to another account");
        }
        // The same receipt sent again by its account is a retry: it does not extend twice.
        if (owner == null) {
            purchaseTokens.put(token, u);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Math.max(now, u.vipExpire));
            c.add(Calendar.MONTH, Integer.parseInt(m.group(1)));
            u.vipExpire = c.getTimeInMillis();
            u.subscribe = u.autoRenew = !receipt.has("autoRenewing") || receipt.get("autoRenewing").getAsBoolean();
            u.lastProduct = product;
        }
        return ok(map("vip_expire", u.vipExpire, "is_subscribe", u.subscribe, "auto_renew", u.autoRenew,
                "lastProduct", u.lastProduct));
    }

    /**
     * The daily sign reward: granted by the first call of a (UTC) day, reported (in minutes) in
     * that answer.
     */
    private void sign(User u, long now) {
        u.signRewards = 0;
        if (u.signDay != now / DAY) {
            u.signDay = now / DAY;
            u.signRewards = SIGN_MINUTES;
            u.timeLeft += SIGN_MINUTES * 60;
        }
    }

    private Session newSession(User u) {
        Session s = new Session();
        s.id = token(16);
        s.refresh = token(16);
        s.expire = System.currentTimeMillis() + SESSION_LIFE;
        s.refreshExpire = System.currentTimeMillis() + REFRESH_LIFE;
        s.user = u;
        sessions.put(s.id, s);
        refreshTokens.put(s.refresh, s);
        return s;
    }

    private Map<String, Object> userJson(Session s, long now) {
        User u = s.user;
        return map("session", s.id, "refresh_token", s.refresh, "password", u.password,
                "session_expire", s.expire, "vip_expire", u.vipExpire, "is_subscribe", u.subscribe,
                "auto_renew", u.autoRenew, "lastProduct", u.lastProduct, "last_product", u.lastProduct,
                "email", u.email, "time_left", u.timeLeft, "sign_rewards", u.signRewards,
                "watch_left", u.watchLeft(now));
    }

    private Map<String, Object> serverList() {
        List<Object> free = new ArrayList<>();
        List<Object> vip = new ArrayList<>();
        for (VpnNode node : nodes) {
            int online = 0;
            for (Tunnel t : tunnels) {
                online += t.node == node ? 1 : 0;
            }
            (node.vip ? vip : free).add(map("host", node.host, "area", node.area, "location", node.location,
                    "load", online, "online", online, "mss", 1400, "priority", node.priority,
                    "tcp", new int[]{node.tcpPort()}, "udp", new int[]{node.udpPort()}, "type", "openvpn"));
        }
        return map("tries", free, "vip", vip);
    }

    // ---- VPN server side ----

    /**
     * Checks an "AUTH <session> <password>" line of a VPN server; 0 registers the tunnel.
     */
    synchronized int auth(VpnNode node, String line, Socket socket) {
        if (forcedCode != 0) {
            return forcedCode;
        }
        String[] a = line.trim().split(" ");
        if (a.length != 3 || !a[0].equals("AUTH")) {
            return 2002;
        }
        long now = System.currentTimeMillis();
        Session s = sessions.get(a[1]);
        if (s == null) {
            return 400;
        }
        if (s.expire < now) {
            return 2003;
        }
        User u = s.user;
        if (!u.password.equals(a[2])) {
            return 1003;
        }
        u.auths.removeIf(t -> t < now - 60 * 1000L);
        u.auths.add(now);
        if (u.auths.size() > MAX_AUTHS_PER_MINUTE) {
            return 2004;
        }
        if (node.vip && !u.isVip(now) && u.timeLeft <= 0) {
            return 2001;
        }
        int open = 0;
        for (Tunnel t : tunnels) {
            open += t.user == u ? 1 : 0;
        }
        if (open >= MAX_TUNNELS) {
            return 2000;
        }
        Tunnel t = new Tunnel();
        t.user = u;
        t.node = node;
        t.socket = socket;
        tunnels.add(t);
        return 0;
    }

    synchronized void endTunnel(Socket socket) {
        tunnels.removeIf(t -> t.socket == socket);
    }

    /**
     * Once a second: a free user's minutes run down while a tunnel to a VIP server is open; at
     * zero those tunnels are closed.
     */
    private synchronized void tick() {
        long now = System.currentTimeMillis();
        Set<User> charged = new HashSet<>();
        for (Tunnel t : tunnels) {
            if (t.node.vip && !t.user.isVip(now) && charged.add(t.user)) {
                t.user.timeLeft = Math.max(0, t.user.timeLeft - 1);
            }
        }
        for (Tunnel t : tunnels) {
            if (t.node.vip && !t.user.isVip(now) && t.user.timeLeft <= 0) {
                closeQuietly(t.socket);
            }
        }
    }

    // ---- helpers ----

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> ok(Object data) {
        return map("code", 200, "data", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
