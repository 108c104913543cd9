package co.dalnomex.libopenvpn.business.net;

import android.content.Context;

import co.dalnomex.util.AppInfo;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.Account;
import co.dalnomex.libopenvpn.business.model.InvalidPurchase;
import co.dalnomex.libopenvpn.business.model.Port;
import co.dalnomex.libopenvpn.business.model.Purchase;
import co.dalnomex.libopenvpn.business.model.PurchaseRequest;
import co.dalnomex.libopenvpn.business.model.Receipt;
import co.dalnomex.libopenvpn.business.model.StatName;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;
import co.dalnomex.libopenvpn.business.net.response.BindAccountResponse;
import co.dalnomex.libopenvpn.business.net.response.PurchaseResponse;
import co.dalnomex.libopenvpn.business.net.response.RefreshSessionResponse;
import co.dalnomex.libopenvpn.business.net.response.ServersInfoResponse;
import co.dalnomex.libopenvpn.business.net.response.UserInfoResponse;
import co.mellevel.lib.stat.StatAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Blocking calls to the backend through ApiService; callers run them off the main thread. The body
 * code 200 means success. 400 (session does not exist) and 2003 (session no longer valid) reject
 * the session, 1001 refuses an identity bound to another account.
 */
public class ApiClient {
    private static final int CODE_OK = 200;
    private static final int CODE_SESSION_NOT_EXIST = 400;
    private static final int CODE_SESSION_INVALID = 2003;
    private static final int CODE_ALREADY_BOUND = 1001;

    private static String baseUrl;
    private static ApiService service;

    /**
     * Builds the service for the `api_base_url` meta-data; builds again only when that value
     * changed since the last call.
     */
    public static synchronized void init(Context context) {
        String url = AppInfo.getMetaData(context, "api_base_url");
        if (service != null && url.equals(baseUrl)) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        service = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        baseUrl = url;
    }

    private static ApiService api(Context context) {
        init(context);
        return service;
    }

    private static boolean isRejected(int code) {
        return code == CODE_SESSION_NOT_EXIST || code == CODE_SESSION_INVALID;
    }

    /**
     * A new anonymous account, or null on any failure.
     */
    public static UserInfo activate(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", LocalDataStore.generateRandomId());
        try {
            UserInfoResponse resp = api(context).activate(params).execute().body();
            return resp != null && resp.code == CODE_OK ? resp.data : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Throws IllegalStateException when the backend rejects the session; null on other failures.
     */
    public static RefreshSessionResponse.NewSession refreshSession(Context context, String refreshToken, String session) {
        Map<String, String> params = new HashMap<>();
        params.put("session", session);
        params.put("refresh_token", refreshToken);
        RefreshSessionResponse resp;
        try {
            resp = api(context).refreshSession(params).execute().body();
        } catch (Exception e) {
            return null;
        }
        if (resp != null && isRejected(resp.code)) {
            StatAgent.logEvent(context, StatName.STAT_2_3_1_REFRESH_SESSION_REJECT);
            throw new IllegalStateException("session rejected: " + resp.code);
        }
        return resp != null && resp.code == CODE_OK ? resp.data : null;
    }

    /**
     * The current user's info. Throws IllegalStateException when the backend rejects the session;
     * null on other failures.
     */
    public static UserInfo fetchUserInfo(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("session", VpnData.user.session);
        UserInfoResponse resp;
        try {
            resp = api(context).fetchUser(params).execute().body();
        } catch (Exception e) {
            return null;
        }
        if (resp != null && isRejected(resp.code)) {
            StatAgent.logEvent(context, StatName.STAT_2_3_1_QUERY_USER_INFO_REJECT);
            throw new IllegalStateException("session rejected: " + resp.code);
        }
        return resp != null && resp.code == CODE_OK ? resp.data : null;
    }

    /**
     * Binds a login identity (type 1 Facebook, 3 Google) to the session's account and returns the
     * account. ApiException when the identity is bound to another account.
     */
    public static Account bindAccount(Context context, int type, String session, String id, String token)
            throws IOException, NetException, ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", session);
        params.put("type", String.valueOf(type));
        params.put("id", id);
        params.put("token", token);
        Response<BindAccountResponse> response = api(context).bindAccount(params).execute();
        BindAccountResponse resp = response.body();
        if (resp == null) {
            throw new NetException("http " + response.code());
        }
        if (resp.code == CODE_ALREADY_BOUND) {
            throw new ApiException(resp.msg);
        }
        if (resp.code != CODE_OK) {
            throw new NetException("code " + resp.code + ": " + resp.msg);
        }
        return resp.data;
    }

    /**
     * Free servers come from "tries", VIP servers from "vip". Null when the API gives no list.
     */
    public static List<VpnServer> fetchServers(Context context) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (VpnData.user != null) {
            params.put("session", VpnData.user.session);
        }
        ServersInfoResponse resp = api(context).fetchServices(params).execute().body();
        if (resp == null || resp.code != CODE_OK || resp.data == null) {
            return null;
        }
        List<VpnServer> servers = new ArrayList<>();
        addServers(servers, resp.data.tries, false);
        addServers(servers, resp.data.vip, true);
        return servers.isEmpty() ? null : servers;
    }

    private static void addServers(List<VpnServer> servers, List<ServersInfoResponse.RawServers.SimpleServer> raw, boolean vip) {
        if (raw == null) {
            return;
        }
        for (ServersInfoResponse.RawServers.SimpleServer s : raw) {
            VpnServer server = new VpnServer(s.location);
            server.host = s.host;
            server.area = s.area;
            server.load = s.load;
            server.online = s.online;
            server.mss = s.mss;
            server.priority = s.priority;
            server.type = s.type;
            server.isVipServer = vip;
            if (s.tcp != null) {
                for (int port : s.tcp) {
                    server.addPort(new Port(s.host, "tcp", port));
                }
            }
            if (s.udp != null) {
                for (int port : s.udp) {
                    server.addPort(new Port(s.host, "udp", port));
                }
            }
            servers.add(server);
        }
    }

    /**
     * Posts the connection's report info with the stored user's session to the dial report of
     * the outcome. Failures are ignored.
     */
    public static void reportConnectionResult(Context context, Map<String, String> reportInfo, boolean success) {
        Map<String, String> params = new HashMap<>();
        if (reportInfo != null) {
            params.putAll(reportInfo);
        }
        // The VPN service may run in its own process, where VpnData.user is not loaded.
        UserInfo user = LocalDataStore.loadUserInfo(context);
        if (user != null) {
            params.put("session", user.session);
        }
        try {
            if (success) {
                api(context).reportDialSuccess(params).execute();
            } else {
                api(context).reportDialFailure(params).execute();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tells the backend a rewarded video was watched to the end, worth the given minutes.
     */
    public static void reportRewardWatched(Context context, String session, int minutes) {
        Map<String, String> params = new HashMap<>();
        params.put("session", session);
        params.put("reward", String.valueOf(minutes));
        try {
            api(context).fetchRewardInfo(params).execute();
        } catch (Exception e) {
        }
    }

    /**
     * Has the backend verify a paid receipt. The Purchase on success, an InvalidPurchase with the
     * HTTP status or the backend's code on refusal, null on network trouble.
     */
    public static Purchase purchase(Context context, String session, Receipt receipt) {
        PurchaseRequest request = new PurchaseRequest();
        request.session = session;
        request.receipt = receipt;
        try {
            Response<PurchaseResponse> response = api(context).purchase(request).execute();
            PurchaseResponse resp = response.body();
            if (resp == null) {
                return new InvalidPurchase(response.code());
            }
            if (resp.code != CODE_OK || resp.data == null) {
                if (isRejected(resp.code)) {
                    StatAgent.logEvent(context, StatName.STAT_2_3_1_PURCHASE_VIP_REJECT);
                }
                return new InvalidPurchase(resp.code);
            }
            return resp.data;
        } catch (IOException e) {
            return null;
        }
    }
}
