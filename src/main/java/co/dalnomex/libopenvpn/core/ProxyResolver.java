/*
 * Finds the system proxy for the profile's first server by building an https URL from its name and
 * port and asking the default ProxySelector. The first proxy with an address wins. Any failure, a
 * direct connection or an address that is not an InetSocketAddress gives null.
 */
package co.dalnomex.libopenvpn.core;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import co.dalnomex.libopenvpn.StringUtils;

public class ProxyResolver {
    static SocketAddress resolveProxyAddress(StringUtils profile) {
        try {
            URL url = new URL(String.format("https://%s:%s", profile.connections[0].serverName, profile.connections[0].serverPort));
            Proxy proxy = selectProxy(url);
            if (proxy == null) {
                return null;
            } else {
                SocketAddress addr = proxy.address();
                return addr instanceof InetSocketAddress ? addr : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    static Proxy selectProxy(URL url) throws URISyntaxException {
        // Setting useSystemProxies makes the default selector read the platform's proxy settings;
        // it is set on every call, before selecting.
        System.setProperty("java.net.useSystemProxies", "true");
        List<Proxy> proxylist = ProxySelector.getDefault().select(url.toURI());
        if (proxylist != null) {
            for (Proxy proxy : proxylist) {
                if (proxy.address() != null) {
                    return proxy;
                }
            }
        }
        return null;
    }
}
