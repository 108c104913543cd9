/*
 * States a VPN connection can be in, from disconnected through connected to failure kinds.
 */
package co.dalnomex.libopenvpn.business.model;

public enum VpnStatus {
    DISCONNECTED,
    STARTING,
    CONNECTED,
    ROUTE_ERROR,
    CONNECT_ERROR,
    AUTH_ERROR,
    EXPIRE_ERROR,
    AUTH_TIMEOUT,
}
