/*
 * Wraps an in-app billing helper in RxJava flowables so purchases, subscriptions, restores and
 * owned-item lists can be observed. A lazily built flowable sets the helper up once with the
 * billing key and caches it. Each public operation flat-maps over that flowable and wraps one
 * helper call in its own flowable. Each wrapper checks that an operation can start, then turns the
 * helper's callback or return value into onNext and onComplete, or into onError. The constructor
 * subscribes at once so the ready helper is also kept in a field, which handleActivityResult and
 * destroy rely on.
 */
package com.welrovik.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BillingHelperV2 {

    /**
     * Used as the tag for every log line here and passed to the helper's debug logging.
     */
    public static final String TAG = "logd";
    /**
     * Read only when setup runs; a null key makes setup fail with an error instead of building a
     * helper.
     */
    String key;
    Activity activity;
    /**
     * Set only after setup succeeds through the constructor's subscription, and cleared by
     * destroy; null before then or after a failed setup.
     */
    private IabHelper ih;
    /**
     * Shared singleton, created under the class lock in getInstance and cleared by destroy.
     */
    private static BillingHelperV2 instance;

    public BillingHelperV2(final Activity activity, String key) {
        this.activity = activity;
        this.key = key;
        // Subscribing here starts setup right away; because the flowable is cached, later
        // operations reuse this same helper instead of setting up again.
        getIabHelper()
                .subscribe(iabHelper -> {
                    ih = iabHelper;
                }, throwable -> {
                    throwable.printStackTrace();
                    Log.d(TAG, "BillingHelper initialization failed with exception: " + throwable);
                });
    }

    /**
     * Built lazily by getIabHelper and reset to null on error, so a failed setup is retried by the
     * next caller.
     */
    private Flowable<IabHelper> iabHelperFlowable;

    private Flowable<IabHelper> getIabHelper() {
        if (iabHelperFlowable == null) {
            iabHelperFlowable = Flowable.create(new FlowableOnSubscribe<IabHelper>() {
                @Override
                public void subscribe(@NonNull final FlowableEmitter<IabHelper> subscriber) throws Exception {
                    if (key == null) {
                        Log.e(getClass().getSimpleName(), "Billing key is null, in app purchase disabled");
                        subscriber.onError(new Exception("Billing key is null!"));
                        return;
                    }
                    // A new helper is made per setup attempt, using whichever Activity the field
                    // holds at that moment.
                    final IabHelper ih = new IabHelper(activity, key);
                    ih.enableDebugLogging(true, TAG);
                    // Setup is asynchronous, so the flowable emits only when this callback fires:
                    // one helper then completion on success, or an error carrying the setup
                    // message.
                    ih.startSetup(result -> {
                        if (!result.isSuccess()) {
                            subscriber.onError(new Exception("iab helper setup is not success setup: " + result.getMessage()));
                            Log.d(TAG, "onIabSetupFinished : setup error !");
                        } else {
                            subscriber.onNext(ih);
                            subscriber.onComplete();
                        }
                    });
                }
            }, BackpressureStrategy.MISSING).doOnError(throwable -> {
                // Clearing the field makes the next getIabHelper call build a fresh flowable;
                // subscribers of this cached one still receive the stored error.
                iabHelperFlowable = null;
            }).cache();

        }
        return iabHelperFlowable;
    }

    /**
     * The key from the first call fixes the instance, and keys passed later are ignored.
     */
    public static BillingHelperV2 getInstance(Activity activity, String key) {
        synchronized (BillingHelperV2.class) {
            if (instance == null) {
                instance = new BillingHelperV2(activity, key);
            }
            // The Activity is replaced on every call, so any later setup attempt uses the most
            // recent one.
            instance.activity = activity;
            return instance;
        }
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Waits for the cached helper, then launches a one-time purchase and emits the given sku once
     * it is bought or already owned.
     */
    public Flowable<String> buyItem(final Activity activity, final String sku) {
        return getIabHelper().flatMap(iab -> Flowable.create(new FlowableOnSubscribe<String>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<String> subscriber) throws Exception {
                        if (iab == null) {
                            subscriber.onError(new RuntimeException("No google play services found"));
                            return;
                        }
                        if (!iab.canStartAnyOperation()) {
                            subscriber.onError(new RuntimeException("Can't start any operation"));
                            return;
                        }
                        try {
                            // The store gets the lowercased sku while callers get back their
                            // original string; the purchase result arrives only if the host
                            // forwards it through handleActivityResult with request code 5002.
                            iab.launchPurchaseFlow(activity, sku.toLowerCase(), 5002, (result, info) -> {
                                if (info == null || !result.isSuccess()) {
                                    // Response 7 is logged as already owned and reported as a
                                    // success, so the caller can treat the item as held.
                                    if (result.getResponse() == 7) {
                                        Log.d(TAG, "Item " + sku + " has been already owned!");
                                        subscriber.onNext(sku);
                                        subscriber.onComplete();
                                        return;
                                    }
                                    subscriber.onError(new RuntimeException("Google purchase failed: " + result.getMessage()));
                                    return;
                                }

                                // Only purchase state 0 is reported as bought here.
                                if (info.getPurchaseState() == 0) {
                                    Log.d(TAG, "Item " + sku + " has been bought!");
                                    subscriber.onNext(sku);
                                    subscriber.onComplete();
                                }
                            });
                        } catch (Throwable throwable) {
                            // Exceptions thrown while launching the flow become an error on this
                            // flowable rather than escaping the subscription.
                            subscriber.onError(new RuntimeException("Google purchase failed with error: " + throwable));
                        }
                    }
                }, BackpressureStrategy.BUFFER)
        );
    }

    /**
     * Clearing the singleton means the next getInstance builds a new object with its own setup
     * flowable.
     */
    public void destroy() {
        if (ih != null) {
            ih.dispose();
            ih = null;
        }
        instance = null;
    }


    /**
     * Runs the helper's synchronous purchase query on whatever thread subscribes, after the same
     * helper checks as the other operations.
     */
    public Flowable<ArrayList<String>> getAllPurchasesObservable() {

        return getIabHelper().flatMap(iab -> {

            return Flowable.create(new FlowableOnSubscribe<ArrayList<String>>() {
                @Override
                public void subscribe(@NonNull FlowableEmitter<ArrayList<String>> subscriber) throws Exception {

                    if (iab == null) {
                        subscriber.onError(new RuntimeException("No google play services found"));
                        return;
                    }

                    if (!iab.canStartAnyOperation()) {
                        subscriber.onError(new RuntimeException("Can't start any operation"));
                        return;
                    }

                    try {
                        // Returns the raw purchase strings; restorePurchases parses the same data
                        // as JSON to pull out product ids.
                        ArrayList<String> subscriptions = iab.getAllPurchases();
                        subscriber.onNext(subscriptions);
                        subscriber.onComplete();
                    } catch (Throwable e) {
                        subscriber.onError(new RuntimeException("Cant get all subscriptions"));
                    }

                }
            }, BackpressureStrategy.BUFFER);

        });
    }

    /**
     * Same shape as getAllPurchasesObservable, but subscribes on the io scheduler so the blocking
     * subscription query runs off the caller's thread.
     */
    public Flowable<ArrayList<String>> getAllSubscriptionsObservable() {

        return getIabHelper().flatMap(iab -> {

            return Flowable.create(new FlowableOnSubscribe<ArrayList<String>>() {
                @Override
                public void subscribe(@NonNull FlowableEmitter<ArrayList<String>> subscriber) throws Exception {

                    if (iab == null) {
                        subscriber.onError(new RuntimeException("No google play services found"));
                        return;
                    }

                    if (!iab.canStartAnyOperation()) {
                        subscriber.onError(new RuntimeException("Can't start any operation"));
                        return;
                    }

                    try {
                        ArrayList<String> subscriptions = iab.getAllSubscriptions();
                        subscriber.onNext(subscriptions);
                        subscriber.onComplete();
                    } catch (Throwable e) {
                        subscriber.onError(new RuntimeException("Cant get all subscriptions"));
                    }

                }
            }, BackpressureStrategy.MISSING)
                    .subscribeOn(Schedulers.io());

        });
    }

    /**
     * Returns false while the helper is not yet set up or has been destroyed, so the caller can
     * handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return ih != null && ih.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only logs the query outcome; it is the callback used by receivedBroadcast.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = (result, inv) -> {
        Log.d(TAG, "onQueryInventoryFinished() called with: result = [" + result + "], inv = [" + inv + "]");
    };

    /**
     * Refreshes inventory without returning anything; the refresh is skipped when no operation can
     * start, and setup errors are only printed.
     */
    public void receivedBroadcast() {
        getIabHelper()
                .subscribe(iabHelper -> {
                    if (iabHelper != null && iabHelper.canStartAnyOperation()) {
                        iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
                    }
                }, Throwable::printStackTrace);

    }

    /**
     * Emits the product ids of every owned purchase, after an inventory query has finished.
     */
    public Flowable<List<String>> restorePurchases() {
        return getIabHelper().flatMap(iab -> {

            return Flowable.create(new FlowableOnSubscribe<List<String>>() {
                @Override
                public void subscribe(@NonNull FlowableEmitter<List<String>> subscriber) throws Exception {

                    if (iab == null) {
                        subscriber.onError(new RuntimeException("No google play services found"));
                        return;
                    }

                    if (!iab.canStartAnyOperation()) {
                        subscriber.onError(new RuntimeException("Can't start any operation"));
                        return;
                    }

                    try {
                        // The callback ignores the query's own result and inventory and reads the
                        // purchase list from the helper afterwards.
                        iab.queryInventoryAsync((result, inv) -> {

                            ArrayList<String> allPurchases = new ArrayList<>();

                            try {
                                allPurchases = iab.getAllPurchases();
                            } catch (Throwable e) {
                                subscriber.onError(new RuntimeException("Error get all purchases: " + e));
                                return;
                            }

                            List<String> skus = new ArrayList<>();

                            // Each entry must be JSON with a productId; for example, with two
                            // entries where the second lacks that key, the first id is dropped and
                            // the flowable ends with an error instead of a partial list.
                            for (String purchase : allPurchases) {

                                try {
                                    JSONObject json = new JSONObject(purchase);
                                    skus.add(json.getString("productId"));
                                } catch (Throwable e) {
                                    subscriber.onError(new RuntimeException("Failed get sku: " + e));
                                    return;
                                }

                            }

                            subscriber.onNext(skus);
                            subscriber.onComplete();

                        });
                    } catch (Throwable throwable) {
                        subscriber.onError(new RuntimeException("Google restore failed with error: " + throwable));
                    }
                }
            }, BackpressureStrategy.BUFFER);

        });
    }

    /**
     * Works like buyItem but launches a subscription purchase, emitting the sku on success or when
     * already owned.
     */
    public Flowable<String> subscribe(final Activity activity, final String sku) {
        return getIabHelper().flatMap(iab -> Flowable.create(new FlowableOnSubscribe<String>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<String> subscriber) throws Exception {

                        if (iab == null) {
                            subscriber.onError(new RuntimeException("No google play services found"));
                            return;
                        }

                        if (!iab.canStartAnyOperation()) {
                            subscriber.onError(new RuntimeException("Can't start any operation"));
                            return;
                        }


                        try {
                            // Uses request code 5003, distinct from buyItem's 5002, so the helper
                            // can tell the two flows apart when handleActivityResult forwards a
                            // result.
                            iab.launchSubscriptionPurchaseFlow(activity, sku.toLowerCase(), 5003, (result, info) -> {

                                Log.d(TAG, "subscribe: ------------------------------------------");
                                Log.d(TAG, "subscribe success: " + result.isSuccess());
                                Log.d(TAG, "subscribe message: " + result.toString());
                                Log.d(TAG, "subscribe info: " + (info == null ? "no info" : info.toString()));
                                Log.d(TAG, "subscribe: ------------------------------------------");

                                if (result.isSuccess()) {
                                    if (info.getPurchaseState() == 0) {
                                        Log.d(TAG, "Item " + sku + " has been subscribed!");
                                        subscriber.onNext(sku);
                                        subscriber.onComplete();
                                    }
                                } else {

                                    // As in buyItem, response 7 counts as already owned and
                                    // completes normally; any other failure ends with a generic
                                    // error.
                                    if (result.getResponse() == 7) {
                                        Log.d(TAG, "Item " + sku + " has been already owned!");
                                        subscriber.onNext(sku);
                                        subscriber.onComplete();
                                    } else {
                                        subscriber.onError(new RuntimeException("Google subscribe failed"));
                                    }

                                }
                            });
                        } catch (Throwable throwable) {
                            subscriber.onError(new RuntimeException("Google subscribe failed with error: " + throwable));
                        }

                    }
                }, BackpressureStrategy.BUFFER)
        );
    }

}
