/*
 * Purchase result carrying only an HTTP status code, with the inherited purchase fields left at
 * their defaults; toString gives, for example, "InvalidPurchase:403".
 */
package co.dalnomex.libopenvpn.business.model;

import com.google.gson.annotations.SerializedName;

public class InvalidPurchase extends Purchase {
    @SerializedName("http_code")
    public int httpCode;

    public InvalidPurchase(int httpCode) {
        this.httpCode = httpCode;
    }

    @Override
    public String toString() {
        return "InvalidPurchase:" + httpCode;
    }
}
