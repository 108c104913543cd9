/*
 * Pairs a session with a store Receipt and flattens both into a single JSON request body.
 */
package co.dalnomex.libopenvpn.business.model;

import org.json.JSONObject;

public class PurchaseRequest {
    public String session;
    public Receipt receipt;

    public String getRequestBody() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("session", session);
            jobj.put("packageName", receipt.packageName);
            jobj.put("orderId", receipt.orderId);
            jobj.put("productId", receipt.productId);
            jobj.put("purchaseTime", receipt.purchaseTime);
            jobj.put("purchaseToken", receipt.purchaseToken);
            jobj.put("autoRenewing", receipt.autoRenewing);
        } catch (Exception e) {
        }
        return jobj.toString();
    }
}
