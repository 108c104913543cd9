package co.dalnomex.libopenvpn.core;

import co.dalnomex.libopenvpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The current connection state of this process and the listeners that follow it. In the VPN
 * process ManagementSocket and OpenVPNService report here; in the app process VpnStatusMonitor
 * copies the state it receives from the status service.
 */
public class StateReporter {

    public interface Listener {
        void onStateChanged(String state, String logMessage, int resId, ConnectionLevel level);
    }

    public interface ByteCountListener {
        void onByteCountChanged(long bytesIn, long bytesOut);
    }

    private static final List<Listener> listeners = new ArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();

    private static String lastState = "READY";
    private static String lastMessage = "";
    private static int lastResId = R.string.state_disconnected;
    private static ConnectionLevel lastLevel = ConnectionLevel.LEVEL_READY;

    /**
     * A new listener is told the current state at once.
     */
    public static void addListener(Listener listener) {
        String state;
        String msg;
        int resId;
        ConnectionLevel level;
        synchronized (StateReporter.class) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            state = lastState;
            msg = lastMessage;
            resId = lastResId;
            level = lastLevel;
        }
        listener.onStateChanged(state, msg, resId, level);
    }

    public static synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) {
            byteCountListeners.add(listener);
        }
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /**
     * Listeners are called on the reporting thread, outside the lock.
     */
    public static void updateState(String state, String msg, int resId, ConnectionLevel level) {
        List<Listener> current;
        synchronized (StateReporter.class) {
            lastState = state;
            lastMessage = msg;
            lastResId = resId;
            lastLevel = level;
            current = new ArrayList<>(listeners);
        }
        for (Listener listener : current) {
            listener.onStateChanged(state, msg, resId, level);
        }
    }

    /**
     * A state line from OpenVPN: the level and text follow from the state's name.
     */
    public static void updateStateMessage(String state, String msg) {
        ConnectionLevel level = getLevelForState(state);
        updateState(state, msg, getLocalizedState(level), level);
    }

    public static void updateStatePause(NetworkState state) {
        // noNetwork is the only reason a connection is held.
        updateState("NONETWORK", "", R.string.state_nonetwork, ConnectionLevel.LEVEL_NONETWORK);
    }

    public static void updateByteCount(long in, long out) {
        List<ByteCountListener> current;
        synchronized (StateReporter.class) {
            current = new ArrayList<>(byteCountListeners);
        }
        for (ByteCountListener listener : current) {
            listener.onByteCountChanged(in, out);
        }
    }

    /**
     * Maps OpenVPN's state names: before the server answers, after it answered, connected, and
     * going down. Any other name gives UNKNOWN_LEVEL.
     */
    public static ConnectionLevel getLevelForState(String state) {
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "RECONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return ConnectionLevel.LEVEL_CONNECTED;
            case "DISCONNECTED":
            case "EXITING":
                return ConnectionLevel.LEVEL_NOTCONNECTED;
            default:
                return ConnectionLevel.UNKNOWN_LEVEL;
        }
    }

    private static int getLocalizedState(ConnectionLevel level) {
        switch (level) {
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                return R.string.state_connecting;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                return R.string.state_authenticating;
            case LEVEL_CONNECTED:
                return R.string.state_connected;
            case LEVEL_NOTCONNECTED:
                return R.string.state_disconnected;
            default:
                return R.string.state_unknown;
        }
    }

    public static synchronized boolean isConnected() {
        return lastLevel == ConnectionLevel.LEVEL_CONNECTED;
    }

    public static synchronized boolean isConnecting() {
        return lastLevel == ConnectionLevel.LEVEL_START
                || lastLevel == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || lastLevel == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED;
    }
}
