// Stand-in for Amazon In-App Purchasing's PurchasingService (com.amazon.device.iap): no Amazon store here, so it answers unpaid (purchases fail, no receipts) to the registered listener on the main looper; only the members this app calls.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;

public final class PurchasingService {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /**
     * Later requests answer this listener; a new registration replaces the previous one.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void purchase(String sku) {
        final PurchasingListener target = listener;
        handler.post(() -> target.onPurchaseResponse(
                new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)));
    }

    /**
     * @param reset true asks for the whole purchase history, false only for changes since the
     *              last call; either way there are no receipts.
     */
    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener target = listener;
        handler.post(() -> target.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>())));
    }
}
