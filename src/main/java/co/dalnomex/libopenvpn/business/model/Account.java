/*
 * Holds account and subscription fields as Gson maps them from snake_case JSON keys; toString
 * joins every field, including password, into one line. Unlike UserInfo, it is neither
 * Serializable nor Parcelable and has no sign_rewards field, and it maps lastProduct from
 * "last_product".
 */
package co.dalnomex.libopenvpn.business.model;

import com.google.gson.annotations.SerializedName;

public class Account {
    public String session;
    @SerializedName("refresh_token")
    public String refreshToken;
    public String password;
    @SerializedName("session_expire")
    public long sessionExpire;
    @SerializedName("vip_expire")
    public long vipExpire;
    @SerializedName("is_subscribe")
    public boolean isSubscribe;
    @SerializedName("auto_renew")
    public boolean autoRenew;
    @SerializedName("last_product")
    public String lastProduct;
    public String email;
    @SerializedName("time_left")
    public int timeLeft;
    @SerializedName("watch_left")
    public int watchLeft;

    @Override
    public String toString() {
        return " session: " + session +
                " refreshToken: " + refreshToken +
                " password: " + password +
                " sessionExpire: " + sessionExpire +
                " vipExpire: " + vipExpire +
                " isSubscribe: " + isSubscribe +
                " autoRenew: " + autoRenew +
                " lastProduct: " + lastProduct +
                " email: " + email +
                " timeLeft: " + timeLeft +
                " watchLeft: " + watchLeft;
    }
}
