/*
 * Pairs a reply code with a plain string payload.
 */
package co.dalnomex.libopenvpn.business.net.response;

public class SimpleResponse {
    public int code;
    public String data;

    @Override
    public String toString() {
        return "code: " + code + " data: " + data;
    }
}
