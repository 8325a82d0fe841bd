/*
 * Wraps Google Play in-app billing (IabHelper) and Amazon PurchasingService behind RxJava
 * Flowables. The two-argument constructor starts Google setup. When setup succeeds it stores the
 * helper and switches billingSystem from NONE to GOOGLE. buyItem, subscribe and restorePurchases
 * read billingSystem when they are subscribed to, not when they are created, and emit the sku,
 * receipt or product ids, or an error. The hosting Activity must pass its results to
 * handleActivityResult so that Google purchase callbacks fire. destroy disposes the helper and
 * clears the shared singleton.
 */
package com.welrovik.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper;

import com.amazon.device.iap.PurchasingService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BillingHelper {
    /**
     * Used as the tag for every Log.d call here and handed to IabHelper for its debug logging.
     */
    public static final String TAG = "logd";
    /**
     * Shared singleton created by getInstance and cleared by destroy; the constructor reads it
     * only for a log line.
     */
    private static BillingHelper instance;

    /**
     * Stays null until Google setup emits a helper, and becomes null again after destroy, so the
     * public Google paths check it before use.
     */
    IabHelper iabHelper;
    /**
     * Key handed to IabHelper; when it is null, setup emits an error instead of creating a helper.
     */
    String key;
    Activity activity;
    /**
     * Selects the branch taken by buyItem, restorePurchases and subscribe; it becomes GOOGLE only
     * inside the setup success callback.
     */
    BillingSystem billingSystem = BillingSystem.NONE;
    /**
     * Logs the result of an inventory query.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = (result, inv) -> {
        // Shared by setup and receivedBroadcast; the inventory it receives is only logged and not
        // stored.
        Log.d(TAG, "onQueryInventoryFinished() called with: result = [" + result + "], inv = [" + inv + "]");
    };

    /**
     * Neither this constructor nor the one-argument one starts setup, so billingSystem stays NONE
     * and purchase calls error with "No billing system found".
     */
    public BillingHelper() {
    }

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    public BillingHelper(Activity activity, String key) {
        Log.d(TAG, "BillingHelper has instance: " + (instance != null));
        this.activity = activity;
        this.key = key;
        // Flowable.create is cold, so setup begins only at the subscribe below, and its create
        // lambda runs on the constructing thread.
        Flowable<IabHelper> googleInitObservable = tryToInitializeGoogleBilling();
        googleInitObservable.subscribe(helper -> {
            iabHelper = helper;
            // Set from the asynchronous setup callback, so calls made right after construction can
            // still see NONE and a null helper.
            billingSystem = BillingSystem.GOOGLE;
        }, throwable -> {
            throwable.printStackTrace();
            Log.d(TAG, "BillingHelper initialization failed with exception: " + throwable);
        });
    }

    /**
     * Locking on the class lets only one instance be built; later calls return it and ignore their
     * activity and key until destroy clears it.
     */
    public static BillingHelper getInstance(Activity activity, String key) {
        synchronized (BillingHelper.class) {
            if (instance == null) {
                instance = new BillingHelper(activity, key);
            }
            return instance;
        }
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    private void setKey(String key) {
        this.key = key;
    }

    /**
     * tryToInitializeAmazonBilling
     */
    private void tryToInitializeAmazonBilling(OnCompleteListener<Boolean> listener) {
        listener.success(false);
    }

    /**
     * init billing system (google)
     */
    private Flowable<IabHelper> tryToInitializeGoogleBilling() {
        // MISSING backpressure is enough here because at most one helper is emitted.
        return Flowable.create(e -> {
            if (key == null) {
                Log.e(getClass().getSimpleName(), "Billing key is null, in app purchase disabled");
                // The constructor's error handler only logs this, leaving billingSystem at NONE.
                e.onError(new Exception("Billing key is null!"));
            } else {
                IabHelper helper = new IabHelper(activity, key);
                helper.enableDebugLogging(true, TAG);
                helper.startSetup(result -> {
                    if (!result.isSuccess()) {
                        e.onError(new Exception("iab helper setup is not success"));
                        Log.d(TAG, "onIabSetupFinished : setup error !");
                    } else {
                        try {
                            // The inventory result goes only to the logging listener, and any
                            // throw is swallowed so the helper is still emitted.
                            helper.queryInventoryAsync(queryInventoryFinishedListener);
                        } catch (Throwable throwable) {
                            // a failed inventory query does not fail the setup
                        }
                        // Emitted right after the inventory query is started, not after it
                        // finishes.
                        e.onNext(helper);
                        e.onComplete();
                    }
                });
            }
        }, BackpressureStrategy.MISSING);
    }

    /**
     * buy item
     *
     * @param sku item to buy
     * @return item sku
     */
    public Flowable<String> buyItem(String sku) {
        // Checks run per subscription, so the same Flowable can error once and succeed later after
        // setup completes.
        return Flowable.create(e -> {
            switch (billingSystem) {
                case NONE:
                    e.onError(new RuntimeException("No billing system found"));
                    break;
                case GOOGLE:
                    if (iabHelper == null) {
                        e.onError(new RuntimeException("No google play services found"));
                        break;
                    }

                    if (!iabHelper.canStartAnyOperation()) {
                        e.onError(new RuntimeException("Can't start any operation"));
                        break;
                    }
                    try {
                        // Request code 5002 ties the result to this flow through
                        // handleActivityResult. The store gets the lowercased sku, while logs and
                        // onNext use the caller's text: "Gold_Pack" buys "gold_pack" but emits
                        // "Gold_Pack".
                        iabHelper.launchPurchaseFlow(activity, sku.toLowerCase(), 5002, (result, info) -> {
                            if (info != null && result.isSuccess()) {
                                // Only purchase state 0 leads to emission and completion on a
                                // successful result.
                                if (info.getPurchaseState() == 0) {
                                    Log.d(TAG, "Item " + sku + " has been bought!");
                                    e.onNext(sku);
                                    e.onComplete();
                                }
                            } else {
                                // 7: item already owned
                                if (result.getResponse() == 7) {
                                    Log.d(TAG, "Item " + sku + " has been already owned!");
                                    e.onNext(sku);
                                    e.onComplete();
                                } else {
                                    e.onError(new RuntimeException("Google purchase failed"));
                                }
                            }
                        });
                    } catch (Throwable throwable) {
                        e.onError(new RuntimeException("Google purchase failed with error: " + throwable));
                    }
                    break;
                case AMAZON:
                    // A new listener is registered on each call, and it emits the receipt string
                    // rather than the sku.
                    PurchasingService.registerListener(activity, new SamplePurchasingListener() {
                        @Override
                        public void success(String receipt) {
                            e.onNext(receipt);
                            e.onComplete();
                        }

                        @Override
                        public void restore(List<String> receipts) {
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            e.onError(new RuntimeException("Amazon purchase failed with error: " + throwable));
                        }
                    });

                    // Amazon results come back through the listener registered just above, which
                    // must be in place before this call.
                    PurchasingService.purchase(sku.toLowerCase());
                    break;
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Clearing the singleton makes the next getInstance build a fresh helper with its new activity
     * and key; billingSystem on this object is left unchanged.
     */
    public void destroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        instance = null;
    }

    /**
     * Emits iabHelper.getAllSubscriptions, as getAllSubscriptionsObservable does, but without
     * subscribeOn, so the call runs on the subscribing thread.
     */
    public Flowable<ArrayList<String>> getAllPurchasesObservable() {
        return Flowable.create(e -> {
            if (iabHelper == null) {
                e.onError(new RuntimeException("No google play services found"));
            } else if (!iabHelper.canStartAnyOperation()) {
                e.onError(new RuntimeException("Can't start any operation"));
            } else {
                try {
                    e.onNext(iabHelper.getAllSubscriptions());
                    e.onComplete();
                } catch (Throwable t) {
                    e.onError(new RuntimeException("Cant get all subscriptions"));
                }
            }
        }, BackpressureStrategy.BUFFER);
    }

    public Flowable<ArrayList<String>> getAllSubscriptionsObservable() {
        // subscribeOn(io) moves the synchronous getAllSubscriptions call and both checks off the
        // subscribing thread.
        return Flowable.<ArrayList<String>>create(e -> {
            if (iabHelper == null) {
                e.onError(new RuntimeException("No google play services found"));
            } else if (!iabHelper.canStartAnyOperation()) {
                e.onError(new RuntimeException("Can't start any operation"));
            } else {
                try {
                    e.onNext(iabHelper.getAllSubscriptions());
                    e.onComplete();
                } catch (Throwable t) {
                    e.onError(new RuntimeException("Cant get all subscriptions"));
                }
            }
        }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io());
    }

    /**
     * passing result to google helper
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when there is no helper, so the Activity knows the result was not consumed
        // here.
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void receivedBroadcast() {
        Log.d(TAG, "receivedBroadcast: ----------------------------------------------");
        // Skips the refresh when there is no helper or the helper cannot start an operation,
        // rather than throwing.
        if (iabHelper == null || !iabHelper.canStartAnyOperation()) return;
        iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
    }

    public Flowable<List<String>> restorePurchases() {
        return Flowable.create(e -> {
            switch (billingSystem) {
                case NONE:
                    e.onError(new RuntimeException("Billing system not found"));
                    break;
                case GOOGLE:
                    if (iabHelper == null) {
                        e.onError(new RuntimeException("No google play services found"));
                        break;
                    }

                    if (!iabHelper.canStartAnyOperation()) {
                        e.onError(new RuntimeException("Can't start any operation"));
                        break;
                    }
                    try {
                        // Refreshing inventory first means getAllPurchases in the callback reads
                        // the updated state.
                        iabHelper.queryInventoryAsync((result, inventory) -> {
                            ArrayList<String> purchasesJson = new ArrayList<>();
                            try {
                                // A throw here ends the Flowable with an error, and the return
                                // stops any further emission.
                                purchasesJson = iabHelper.getAllPurchases();
                            } catch (Throwable err) {
                                e.onError(new RuntimeException("Error get all purchases: " + err));
                                return;
                            }

                            List<String> ids = new ArrayList<>();
                            // Each entry is a JSON string whose productId is kept:
                            // ["{\"productId\":\"pro\"}"] emits ["pro"]. One malformed entry fails
                            // the whole restore, while no purchases emits an empty list.
                            for (String skuJson : purchasesJson) {
                                try {
                                    ids.add(new JSONObject(skuJson).getString("productId"));
                                } catch (Throwable throwable) {
                                    e.onError(new RuntimeException("Failed get sku: " + throwable));
                                    return;
                                }
                            }
                            e.onNext(ids);
                            e.onComplete();
                        });
                    } catch (Throwable throwable) {
                        e.onError(new RuntimeException("Google restore failed with error: " + throwable));
                    }
                    break;
                case AMAZON:
                    // The success callback is left empty because a restore answers only through
                    // restore or failed.
                    PurchasingService.registerListener(activity, new SamplePurchasingListener() {
                        @Override
                        public void success(String receipt) {
                        }

                        @Override
                        public void restore(List<String> receipts) {
                            // Unlike the Google branch, an empty Amazon receipt list is reported
                            // as an error.
                            if (!receipts.isEmpty()) {
                                e.onNext(receipts);
                                e.onComplete();
                            } else {
                                e.onError(new RuntimeException("The are no purchased items for your account"));
                            }
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            e.onError(new RuntimeException("Amazon purchase failed with error: " + throwable));
                        }
                    });

                    // Results arrive through the restore callback of the listener registered
                    // above.
                    PurchasingService.getPurchaseUpdates(false);
                    break;
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * simple subscribe
     *
     * @param skuId sku to subscribe
     */
    public Flowable<String> subscribe(String skuId) {
        return Flowable.create(e -> {
            switch (billingSystem) {
                case NONE:
                    e.onError(new RuntimeException("No billing system found"));
                    break;
                case GOOGLE:
                    if (iabHelper == null) {
                        e.onError(new RuntimeException("No google play services found"));
                        break;
                    }

                    if (!iabHelper.canStartAnyOperation()) {
                        e.onError(new RuntimeException("Can't start any operation"));
                        break;
                    }
                    try {
                        // Request code 5003 separates subscription results from purchases (5002)
                        // in handleActivityResult; the sku is lowercased as in buyItem.
                        iabHelper.launchSubscriptionPurchaseFlow(activity, skuId.toLowerCase(), 5003, (result, info) -> {
                            Log.d(TAG, "subscribe: ------------------------------------------");
                            Log.d(TAG, "subscribe success: " + result.isSuccess());
                            Log.d(TAG, "subscribe message: " + result.toString());
                            Log.d(TAG, "subscribe info: " + (info == null ? "no info" : info.toString()));
                            Log.d(TAG, "subscribe: ------------------------------------------");
                            // As in buyItem, only a success with purchase state 0 leads to
                            // emission and completion.
                            if (result.isSuccess()) {
                                if (info.getPurchaseState() == 0) {
                                    Log.d(TAG, "Item " + skuId + " has been subscribed!");
                                    e.onNext(skuId);
                                    e.onComplete();
                                }
                            } else {
                                // 7: item already owned
                                if (result.getResponse() == 7) {
                                    Log.d(TAG, "Item " + skuId + " has been already owned!");
                                    e.onNext(skuId);
                                    e.onComplete();
                                } else {
                                    e.onError(new RuntimeException("Google subscribe failed"));
                                }
                            }
                        });
                    } catch (Throwable throwable) {
                        e.onError(new RuntimeException("Google subscribe failed with error: " + throwable));
                    }
                    break;
                case AMAZON:
                    // Amazon subscriptions fail at once, without contacting the store.
                    e.onError(new Exception("Subscribe not supported by amazon"));
                    break;
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * get original iab observable
     */
    private Flowable<IabHelper> getIabHelperObservable() {
        // Emits the helper after an inventory refresh whatever the query result; a null iabHelper
        // throws inside the try and surfaces as "Async query failed".
        return Flowable.create(e -> {
            try {
                iabHelper.queryInventoryAsync((result, inv) -> {
                    e.onNext(iabHelper);
                    e.onComplete();
                });
            } catch (Throwable throwable) {
                e.onError(new RuntimeException("Async query failed"));
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * emits the list, or an error if it is empty
     */
    private Flowable<ArrayList<String>> getCheckPurchaseList(ArrayList<String> list) {
        // fromCallable hands out the list only on subscription, so an empty list gives an error
        // Flowable and a non-empty one emits that same list once.
        return list.isEmpty() ? Flowable.error(new RuntimeException("Purchase list is empty")) : Flowable.fromCallable(() -> list);
    }

    /**
     * Only GOOGLE is assigned in this class; NONE is the starting value.
     */
    public enum BillingSystem {
        NONE,
        GOOGLE,
        AMAZON
    }
}
