/*
 * Turns Amazon in-app purchasing responses into three abstract callbacks that a subclass supplies.
 * A successful purchase hands over its receipt, a successful restore hands over every receipt of
 * the response, and any other status goes to failed. Each receipt is passed on as its JSON text,
 * so callers never touch Amazon's model types.
 */
package com.welrovik.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Amazon's purchasing responses into three callbacks: a bought item's receipt, the list of
 * receipts for a restore, or the failure. Receipts are passed on as their JSON text.
 */
public abstract class SamplePurchasingListener implements PurchasingListener {

    private static final String TAG = "logd";

    public abstract void success(String receipt);

    public abstract void restore(List<String> receipts);

    public abstract void failed(Throwable throwable);

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(TAG, "onPurchaseResponse: " + response.getRequestStatus());
        // Only SUCCESSFUL counts as a purchase; every other status becomes an Exception naming it
        // and is sent to failed.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            success(response.getReceipt().toJSONString());
        } else {
            failed(new Exception("Amazon purchase status: " + response.getRequestStatus()));
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // An empty receipt list still goes to restore, not to failed, so subclasses must
            // handle zero receipts.
            List<String> receipts = new ArrayList<>();
            for (Receipt receipt : response.getReceipts()) {
                receipts.add(receipt.toJSONString());
            }
            restore(receipts);
        } else {
            failed(new Exception("Amazon purchase updates status: " + response.getRequestStatus()));
        }
    }
}
