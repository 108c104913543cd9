/*
 * Subscription state as Gson reads it from JSON; lastProduct has no @SerializedName, so it maps
 * from "lastProduct" rather than a snake_case key. InvalidPurchase extends this class.
 */
package co.dalnomex.libopenvpn.business.model;

import com.google.gson.annotations.SerializedName;

public class Purchase {
    @SerializedName("vip_expire")
    public long vipExpire;
    @SerializedName("is_subscribe")
    public boolean isSubscribe;
    @SerializedName("auto_renew")
    public boolean autoRenew;
    public String lastProduct;

    @Override
    public String toString() {
        return  "vipExpire: " + vipExpire +
                " isSubscribe: " + isSubscribe +
                " autoRenew: " + autoRenew +
                " lastProduct: " + lastProduct;
    }
}
