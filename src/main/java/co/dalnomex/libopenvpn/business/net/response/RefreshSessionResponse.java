package co.dalnomex.libopenvpn.business.net.response;

import com.google.a.a.c_2;

public class RefreshSessionResponse {
    public int code;
    public NewSession data;

    /**
     * Starts as "error" until assigned; toString never prints it.
     */
    public String description = "error";

    @Override
    public String toString() {
        return "code: " + code + " data: " + data;
    }

    /**
     * Inner non-static class, so creating one needs an enclosing RefreshSessionResponse.
     */
    public class NewSession {
        public String session;

        @c_2(a = "refresh_token")
        public String refreshToken;

        @c_2(a = "session_expire")
        public long sessionExpire;

        @Override
        public String toString() {
            return "session: " + session + " refreshToken: " + refreshToken + " sessionExpire: " + sessionExpire;
        }
    }
}
