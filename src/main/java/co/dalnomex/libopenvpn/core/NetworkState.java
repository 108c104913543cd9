package co.dalnomex.libopenvpn.core;

/**
 * Why a connection is held instead of running.
 */
public enum NetworkState {
    noNetwork
}
