/*
 * Carries a reply code and login details (a numeric id and a token), whose own toString text is
 * nested into the outer text.
 */
package co.dalnomex.libopenvpn.business.net.response;

public class EmailLoginResponse {
    public int code;
    public LoginInfo data;

    @Override
    public String toString() {
        return "code: " + code + " data: " + data;
    }

    public static class LoginInfo {
        public int hotId;
        public String loginToken;

        @Override
        public String toString() {
            return "hotId: " + hotId + " loginToken: " + loginToken;
        }
    }
}
