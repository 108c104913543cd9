package co.dalnomex.libopenvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

/**
 * Runs in the VPN process and passes its StateReporter's states and byte counts on to the
 * callbacks that the app process registers (VpnStatusMonitor). When both share one process the
 * callback reports into this same StateReporter again; a relay that is already under way on this
 * thread is not repeated, so such a report ends there.
 */
public class OpenVPNStatusService extends Service implements StateReporter.Listener, StateReporter.ByteCountListener {
    private final RemoteCallbackList<IStatusCallback> callbacks = new RemoteCallbackList<>();
    private boolean relaying;

    private final IStatusService.Stub binder = new IStatusService.Stub() {
        @Override
        public void registerStatusCallback(IStatusCallback callback) {
            callbacks.register(callback);
        }
    };

    private interface Call {
        void run(IStatusCallback callback) throws RemoteException;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StateReporter.addListener(this);
        StateReporter.addByteCountListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StateReporter.removeListener(this);
        StateReporter.removeByteCountListener(this);
        callbacks.kill();
    }

    @Override
    public void onStateChanged(final String state, final String logMessage, final int resId, final ConnectionLevel level) {
        relay(new Call() {
            @Override
            public void run(IStatusCallback callback) throws RemoteException {
                callback.onStateChanged(state, logMessage, resId, level, OpenVPNService.lastConnectedTimeStamp);
            }
        });
    }

    @Override
    public void onByteCountChanged(final long bytesIn, final long bytesOut) {
        relay(new Call() {
            @Override
            public void run(IStatusCallback callback) throws RemoteException {
                callback.onByteCountChanged(bytesIn, bytesOut);
            }
        });
    }

    private synchronized void relay(Call call) {
        if (relaying) {
            return;
        }
        relaying = true;
        try {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    call.run(callbacks.getBroadcastItem(i));
                } catch (RemoteException ignored) {
                    // the app process is gone; RemoteCallbackList drops its callback
                }
            }
            callbacks.finishBroadcast();
        } finally {
            relaying = false;
        }
    }
}
