package co.dalnomex.libopenvpn.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.StringUtils;
import co.dalnomex.libopenvpn.business.model.Port;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;

import java.util.HashMap;
import java.util.List;

/**
 * Starts a connection to VpnData.currentVpnServer: builds the profile, saves it for the VPN
 * process and starts OpenVPNService.
 */
public class OpenVpnLauncher {
    /**
     * The port the next profile starts with. Each launch moves it on, so a retry after a failed
     * attempt tries the server's next port first; a connection brings it back to the best port.
     */
    private static int profileIndex = 0;

    /**
     * Returns whether the service was started.
     *
     * @throws IllegalStateException while the account that logs in is not loaded yet
     */
    public static boolean connect(Context context, String advertisingId, String activityClassName) {
        UserInfo user = VpnData.user;
        VpnServer server = VpnData.currentVpnServer;
        if (user == null || TextUtils.isEmpty(user.session)) {
            throw new IllegalStateException("No account yet");
        }
        List<Port> ports = server.getTotalPorts();
        if (ports.isEmpty()) {
            return false;
        }

        StringUtils profile = new StringUtils();
        profile.connections = new StringUtils.Connection[ports.size()];
        for (int i = 0; i < ports.size(); i++) {
            Port port = ports.get((profileIndex + i) % ports.size());
            profile.connections[i] = new StringUtils.Connection(port.host, String.valueOf(port.port),
                    "udp".equalsIgnoreCase(port.proto));
        }
        profileIndex++;
        profile.username = user.session;
        profile.password = user.password;
        profile.reportInfo = new HashMap<>();
        profile.reportInfo.put("host", server.host);
        profile.reportInfo.put("country", server.flag);
        if (!TextUtils.isEmpty(advertisingId)) {
            profile.reportInfo.put("advertising_id", advertisingId);
        }
        ConfigStorage.save(context, profile);

        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(IntentActions.buildActionName(context, IntentActions.Action.START_SERVICE));
        intent.putExtra(VpnConstants.EXTRA_KEY_NOTIFICATION_CLASS, activityClassName);
        return context.startService(intent) != null;
    }

    public static void rewindProfileIndex() {
        profileIndex = 0;
    }
}
