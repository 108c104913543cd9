/*
 * Carries a reply code, an Account payload and a message, and toString leaves msg out.
 */
package co.dalnomex.libopenvpn.business.net.response;

import co.dalnomex.libopenvpn.business.model.Account;

public class BindAccountResponse {
    public int code;

    public Account data;

    public String msg;

    @Override
    public String toString() {
        return "code: " + code + " data: " + data;
    }
}
