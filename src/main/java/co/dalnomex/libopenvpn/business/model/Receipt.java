/*
 * Purchase receipt fields that PurchaseRequest copies into its JSON body; autoRenewing is true
 * unless set otherwise, and toString lists every field on one line.
 */
package co.dalnomex.libopenvpn.business.model;

public class Receipt {
    public String packageName;
    public String orderId;
    public String productId;
    public long purchaseTime;
    public String purchaseToken;
    public boolean autoRenewing = true;

    @Override
    public String toString() {
        return  "packageName: " + packageName +
                " orderId: " + orderId +
                " productId: " + productId +
                " purchaseTime: " + purchaseTime +
                " purchaseToken: " + purchaseToken +
                " autoRenewing: " + autoRenewing;
    }
}
