// Stand-in for Amazon In-App Purchasing's PurchasingListener (com.amazon.device.iap): the callbacks for the two requests this app makes.
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

public interface PurchasingListener {

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
