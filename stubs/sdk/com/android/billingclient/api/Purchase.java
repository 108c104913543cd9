// Stand-in for the Play Billing library: Purchase, an order the store reports as paid.
package com.android.billingclient.api;

public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean autoRenewing;

    /**
     * Built from its fields and package-private, unlike the library's Purchase, which is built
     * from the store's JSON and signature.
     */
    Purchase(String orderId, String packageName, String sku, long purchaseTime, String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
