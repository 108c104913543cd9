package co.dalnomex.libopenvpn.core;

/**
 * Control of a running OpenVPN process.
 */
public interface VpnManagement {
    void onNetworkChanged(boolean samenetwork);

    void setReadyCallback(ReadyCallback callback);

    void setNetworkState(NetworkState state);

    void onNetworkDown();

    /**
     * Returns whether the stop signal could be sent.
     */
    boolean stop(boolean waitForCompletion);
}
