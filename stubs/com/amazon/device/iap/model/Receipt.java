// Stand-in for Amazon In-App Purchasing's Receipt (com.amazon.device.iap.model): a bought SKU.
package com.amazon.device.iap.model;

import org.json.JSONObject;

public class Receipt {

    private final String sku;

    public Receipt(String sku) {
        this.sku = sku;
    }

    /**
     * The receipt as JSON text: {"sku":"..."}.
     */
    public String toJSONString() {
        return "{\"sku\":" + JSONObject.quote(sku) + "}";
    }
}
