/*
 * Binds to OpenVPNStatusService and, when that service runs in another process, registers a
 * callback that mirrors its state and traffic into StateReporter and the shared VpnData. On
 * CONNECTED it matches the reported IPv4 addresses against the valid server list, then records and
 * persists the current server. A drop from CONNECTED to NOTCONNECTED triggers
 * UserSessionUpdater.recordUserInfoQuery, and byte-count updates debit a non-VIP user's time on a
 * VIP server. Nothing is received until bindStatusService is called.
 */
package co.dalnomex.libopenvpn.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;
import co.dalnomex.libopenvpn.business.net.QueryStep;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;

import java.util.Iterator;

public class VpnStatusMonitor {
    private Context context;
    /**
     * Keeps the previous level so that a CONNECTED to NOTCONNECTED transition can be detected.
     */
    private ConnectionLevel lastState = ConnectionLevel.LEVEL_READY;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IStatusService statusService = IStatusService.Stub.asInterface(service);

            try {
                // 仅在服务位于其他进程时注册回调
                if (service.queryLocalInterface("co.dalnomex.libopenvpn.core.IServiceStatus") == null) {
                    statusService.registerStatusCallback(statusCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private IStatusCallback statusCallback = new IStatusCallback.StatusCallbackStub() {
        @Override
        public void onStateChanged(String currentstate, String ip, int localip, ConnectionLevel level, long lastConnectedTimeStamp) throws RemoteException {
            if (level == ConnectionLevel.LEVEL_CONNECTED) {
                if (!TextUtils.isEmpty(ip)) {
                    // ip may hold several comma-separated addresses; only those containing a dot,
                    // which are IPv4, are compared with server hosts.
                    for (String address : ip.split(",")) {
                        if (!TextUtils.isEmpty(address) && address.contains(".")) {
                            Iterator<VpnServer> iterator = VpnData.sVALID_SERVERS.iterator();

                            while (iterator.hasNext()) {
                                VpnServer vpnServer = iterator.next();
                                if (TextUtils.equals(vpnServer.host, address)) {
                                    // If this server is already the current one, nothing is
                                    // updated or persisted.
                                    if (VpnData.currentVpnServer != null &&
                                            TextUtils.equals(VpnData.currentVpnServer.host, vpnServer.host)) {
                                        break;
                                    }

                                    VpnData.currentVpnServer = vpnServer;
                                    // A preferred server, if one is set, is replaced so that it
                                    // follows the server actually connected to.
                                    if (VpnData.preferredServer != null) {
                                        VpnData.preferredServer = VpnData.currentVpnServer;
                                    }

                                    LocalDataStore.saveConnectedServer(context, VpnData.currentVpnServer);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The service's connect time replaces the local stamp, which restarts the VIP time
                // accounting in onByteCountChanged.
                VpnData.lastConnectedTimeStamp = lastConnectedTimeStamp;
                OpenVpnLauncher.rewindProfileIndex();
            } else if (level == ConnectionLevel.LEVEL_NOTCONNECTED && lastState == ConnectionLevel.LEVEL_CONNECTED) {
                UserSessionUpdater.recordUserInfoQuery(context);
            }

            // Stored before forwarding, so the next callback compares against this level.
            lastState = level;
            StateReporter.updateState(currentstate, ip, localip, level);
        }

        @Override
        public void onByteCountChanged(long bytesIn, long bytesOut) throws RemoteException {
            StateReporter.updateByteCount(bytesIn, bytesOut);
            if (StateReporter.isConnected()) {
                // Falls back to the persisted server when the in-memory one is unset.
                if (VpnData.currentVpnServer == null) {
                    VpnData.currentVpnServer = LocalDataStore.loadConnectedServer(context);
                }

                // Time is debited in whole seconds, and only once more than a minute has passed
                // since the stamp. For example, 75 s since the stamp takes 75 from timeLeft,
                // resets the stamp and broadcasts that the user info changed.
                if (VpnData.currentVpnServer.isVipServer && !VpnData.isVipUser()) {
                    // A zero stamp only starts the clock, without debiting anything.
                    if (VpnData.lastConnectedTimeStamp == 0L) {
                        VpnData.lastConnectedTimeStamp = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - VpnData.lastConnectedTimeStamp > 60000L) {
                        // 扣除非VIP用户使用VIP服务器的时长（秒）
                        VpnData.user.timeLeft -= (int) (System.currentTimeMillis() - VpnData.lastConnectedTimeStamp) / 1000;
                        VpnData.lastConnectedTimeStamp = System.currentTimeMillis();
                        Intent i = new Intent(IntentActions.buildActionName(context, IntentActions.Action.ACTIVATE_STATUS));
                        i.putExtra("user_info", QueryStep.QUERY_USER_INFO_SUCCESS);
                        context.sendBroadcast(i);
                    }
                }
            }

        }
    };

    public VpnStatusMonitor(Context context) {
        // Keeps the application context, so the monitor does not retain the context that was
        // passed in.
        this.context = context.getApplicationContext();
    }

    public void bindStatusService() {
        Intent intent = new Intent(this.context, OpenVPNStatusService.class);
        intent.setAction(IntentActions.buildActionName(this.context, IntentActions.Action.START_SERVICE));
        // BIND_AUTO_CREATE starts the status service if it is not running; the callback is
        // registered once onServiceConnected fires.
        this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
