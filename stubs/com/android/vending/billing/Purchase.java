// Stand-in for Google Play in-app billing's Purchase (com.android.vending.billing): one purchase, kept as its JSON; only the members this app calls.
package com.android.vending.billing;

import org.json.JSONObject;

public class Purchase {

    private final String sku;
    private final int purchaseState;

    /**
     * @param purchaseState 0 = purchased
     */
    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * The purchase as Google Play reports it: {"productId":"...","purchaseState":0}.
     */
    String getOriginalJson() {
        return "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseState\":" + purchaseState + "}";
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + getOriginalJson();
    }
}
