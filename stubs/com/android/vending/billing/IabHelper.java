// Stand-in for Google Play in-app billing's IabHelper (com.android.vending.billing): no store here, so it answers unpaid (setup succeeds, nothing is owned, every purchase flow ends "User canceled") unless a test marks a SKU owned with setOwnedForTest; only the members this app calls.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every answer is delivered later on the main looper, as the store's answers arrive on a device.
 * No purchase screen is started, so handleActivityResult never has a result of its own to take.
 */
public class IabHelper {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * SKUs a test has declared bought; see setOwnedForTest.
     */
    private static final Set<String> ownedForTest = new LinkedHashSet<>();

    private final Context context;
    private final String signatureBase64;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private String debugTag = "IabHelper";
    private boolean setupDone = false;
    private boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Test hook only: the account owns this SKU from now on. Its purchase flows succeed and the
     * inventory lists it.
     */
    public static void setOwnedForTest(String sku) {
        synchronized (ownedForTest) {
            ownedForTest.add(sku);
        }
    }

    /**
     * Test hook only: the account owns nothing again.
     */
    public static void clearOwnedForTest() {
        synchronized (ownedForTest) {
            ownedForTest.clear();
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        handler.post(() -> {
            setupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    public boolean canStartAnyOperation() {
        return setupDone && !disposed;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        logDebug("Querying inventory.");
        handler.post(() -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(ownedPurchases())));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchFlow(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchFlow(sku, listener);
    }

    /**
     * No purchase screen was started, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Answers not yet delivered are dropped.
     */
    public void dispose() {
        logDebug("Disposing.");
        handler.removeCallbacksAndMessages(null);
        setupDone = false;
        disposed = true;
    }

    /**
     * The owned in-app items as purchase JSON strings, each with its "productId".
     */
    public ArrayList<String> getAllPurchases() {
        ArrayList<String> result = new ArrayList<>();
        for (Purchase purchase : ownedPurchases()) {
            result.add(purchase.getOriginalJson());
        }
        return result;
    }

    /**
     * No subscription is ever active.
     */
    public ArrayList<String> getAllSubscriptions() {
        return new ArrayList<>();
    }

    private void launchFlow(final String sku, final OnIabPurchaseFinishedListener listener) {
        logDebug("Purchase flow for " + sku);
        handler.post(() -> {
            if (isOwned(sku)) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(sku, 0));
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            }
        });
    }

    private static boolean isOwned(String sku) {
        synchronized (ownedForTest) {
            return ownedForTest.contains(sku);
        }
    }

    private static List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (ownedForTest) {
            for (String sku : ownedForTest) {
                purchases.add(new Purchase(sku, 0));
            }
        }
        return purchases;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(debugTag, msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
