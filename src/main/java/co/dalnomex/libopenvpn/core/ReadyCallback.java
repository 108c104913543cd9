package co.dalnomex.libopenvpn.core;

/**
 * Asked before OpenVPN's hold is released: false keeps the connection paused.
 */
public interface ReadyCallback {
    boolean shouldBeRunning();
}
