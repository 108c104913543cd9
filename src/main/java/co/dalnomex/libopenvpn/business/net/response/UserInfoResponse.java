/*
 * Pairs a reply code with a UserInfo payload for debug printing.
 */
package co.dalnomex.libopenvpn.business.net.response;

import co.dalnomex.libopenvpn.business.model.UserInfo;

public class UserInfoResponse {
    public int code;

    public UserInfo data;

    @Override
    public String toString() {
        return "code: " + code + " data: " + data;
    }
}
