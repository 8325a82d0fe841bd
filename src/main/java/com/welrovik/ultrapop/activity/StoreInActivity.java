/*
 * Plugs this app's layouts, view ids, adapters, error handling and billing into the shared store
 * screen base class, which calls these hooks to build and run the screen. Purchases go through
 * BillingHelperV2. boughtItem starts a buy with the key from getBillingKey. onActivityResult
 * offers each returned result to the same helper first, and passes it to the base class only when
 * the helper does not claim it. A purchase is tracked each time the buy stream emits.
 */
package com.welrovik.ultrapop.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.welrovik.billing.BillingHelperV2;
import com.welrovik.ultralabtools.activity.BaseAbstractStoreInActivity;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.StoreInAdapter;
import com.welrovik.ultrapop.adapter.StoreInListAdapter;
import com.welrovik.ultrapop.service.ServiceHelper;

import io.reactivex.Flowable;

public class StoreInActivity extends BaseAbstractStoreInActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means billing consumed the result, so the base class sees a result only
        // when billing did not take it.
        if (!BillingHelperV2.getInstance(this, getBillingKey()).handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getStoreInListViewId() {
        return R.id.store_in_view_parent;
    }

    @Override
    protected int getProgressId() {
        return R.id.progress;
    }

    @Override
    protected int getListId() {
        return R.id.list;
    }

    @Override
    protected int getFooterViewId() {
        // Returns a layout resource to inflate, not a view id like most hooks here;
        // getHeaderViewId does the same.
        return R.layout.store_in_footer;
    }

    @Override
    protected int getHeaderViewId() {
        return R.layout.store_in_header;
    }

    @Override
    protected int getOfferViewId() {
        return R.id.pack_offer_view;
    }

    @Override
    protected int getStoreInListId() {
        // Returns the same id as getListId, so both hooks name views with the id list.
        return R.id.list;
    }

    @Override
    protected int getCloseOfferButtonId() {
        return R.id.close_offer;
    }

    @Override
    protected int getDownloadButtonId() {
        return R.id.download_button;
    }

    @Override
    protected int getDownloadButtonTitleId() {
        return R.id.download_button_title;
    }

    @Override
    protected int getHeaderImageId() {
        return R.id.header_photo;
    }

    @Override
    protected int getHeaderTitleId() {
        // Returns -1 rather than a resource id, since no header title view is given for this
        // screen.
        return -1;
    }

    @Override
    protected int getHeaderDescription() {
        return R.id.detail_text;
    }

    @Override
    protected int getBackButtonId() {
        return R.id.detail_back;
    }

    @Override
    protected int getTitleId() {
        return R.id.detail_title;
    }

    @Override
    protected int getCloseStoreInListButton() {
        return R.id.store_in_list_close;
    }

    @Override
    protected int getStoreInListTitle() {
        return R.id.store_in_list_title;
    }

    @Override
    protected BaseAbstractStoreInAdapter getAdapter() {
        // Builds a new adapter on every call, passing null as the third constructor argument.
        return new StoreInAdapter(R.layout.store_in_item, this, null);
    }

    @Override
    protected int getOfferDescriptionId() {
        return R.id.offer_description;
    }

    @Override
    protected int getOfferActionId() {
        return R.id.offer_action;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.root_view);
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_store_in;
    }

    @Override
    protected BaseAbstractStoreInListAdapter getListAdapter() {
        // Like getAdapter, this returns a fresh instance on each call, built with the list item
        // layout and this activity.
        return new StoreInListAdapter(R.layout.store_in_list_item, this);
    }

    @Override
    protected void handleException(Throwable e) {
        // Reports the throwable to Crashlytics first, then shows the same fixed text for every
        // failure.
        Crashlytics.logException(e);
        showMessage("Oops, something went wrong");
    }

    @Override
    protected int getActionViewId() {
        return R.id.action_view;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.detail_action;
    }

    @Override
    protected Intent getBackgroundServiceIntent(Activity activity) {
        // The base class receives this intent for the background service; it targets ServiceHelper
        // from the given activity.
        return new Intent(activity, ServiceHelper.class);
    }

    /**
     * Both billing calls in this class fetch the helper with this key, so they use the same key.
     */
    protected String getBillingKey() {
        return "pro".equalsIgnoreCase("pro") ?
                "BILLING_KEY_PRO_PLACEHOLDER" :
                "BILLING_KEY_FREE_PLACEHOLDER";
    }

    @Override
    protected Flowable<String> boughtItem(String item, float cost) {
        // trackPurchase runs with the requested item and cost for each value the buy stream emits.
        // Errors pass through to the caller unchanged.
        return BillingHelperV2.getInstance(this, getBillingKey())
                .buyItem(this, item)
                .doOnNext(next -> trackPurchase(item, cost));
    }
}
