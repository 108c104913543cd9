/*
 * Checked exception with only a message, kept apart from ApiException so callers can catch each
 * separately.
 */
package co.dalnomex.libopenvpn.business.net;

public class NetException extends Exception {
    public NetException(String errorMessage) {
        super(errorMessage);
    }
}
