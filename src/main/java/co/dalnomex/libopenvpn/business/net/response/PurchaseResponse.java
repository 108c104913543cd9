/*
 * Pairs a reply code with a Purchase payload, which toString prints under the label purchase.
 */
package co.dalnomex.libopenvpn.business.net.response;

import co.dalnomex.libopenvpn.business.model.Purchase;

public class PurchaseResponse {
    public int code;
    public Purchase data;

    @Override
    public String toString() {
        return "code: " + code + " purchase: " + data;
    }
}
