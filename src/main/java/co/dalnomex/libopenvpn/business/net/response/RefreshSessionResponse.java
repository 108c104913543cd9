/*
 * Carries a reply code and a new session with its refresh token and expiry, read from snake_case
 * JSON keys.
 */
package co.dalnomex.libopenvpn.business.net.response;

import com.google.gson.annotations.SerializedName;

public class RefreshSessionResponse {
    public int code;
    public NewSession data;

    /**
     * Stays "error" unless the input sets description, because the initializer runs when the
     * object is constructed; toString leaves it out.
     */
    public String description = "error";

    @Override
    public String toString() {
        return "code: " + code + " data: " + data;
    }

    public class NewSession {
        public String session;

        @SerializedName("refresh_token")
        public String refreshToken;

        @SerializedName("session_expire")
        public long sessionExpire;

        @Override
        public String toString() {
            return "session: " + session + " refreshToken: " + refreshToken + " sessionExpire: " + sessionExpire;
        }
    }
}
