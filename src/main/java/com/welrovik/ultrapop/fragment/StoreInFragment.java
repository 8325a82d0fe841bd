/*
 * Configures the shared item-detail store screen with this app's view and layout resource ids, a
 * StoreInAdapter, a StoreInListAdapter, and the same square, non-cancelable progress dialog that
 * StoreFragment uses. Purchases are not handled here. boughtItem forwards the item id and price to
 * the transaction handler and returns its Flowable unchanged, so the purchase flow and the strings
 * it emits come from the handler's implementation.
 */
package com.welrovik.ultrapop.fragment;

import android.graphics.Color;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractStoreInFragment;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.StoreInAdapter;
import com.welrovik.ultrapop.adapter.StoreInListAdapter;

import io.reactivex.Flowable;

public class StoreInFragment extends BaseAbstractStoreInFragment<TransactionHandler> {

    @Override
    protected Flowable<String> boughtItem(String itemId, float price) {
        // The price is passed on as given; the handler's parameter names it askPrice.
        return transactionHandler.boughtItem(itemId, price);
    }

    @Override
    protected int getActionButtonId() {
        return R.id.detail_action;
    }

    @Override
    protected int getActionViewId() {
        return R.id.action_view;
    }


    @Override
    protected BaseAbstractStoreInAdapter getAdapter() {
        // Uses getActivity() as the context, so it must be called while the fragment is attached;
        // the adapter also receives transactionHandler.
        return new StoreInAdapter(R.layout.store_in_item, getActivity(), transactionHandler);
    }

    @Override
    protected int getBackButtonId() {
        return R.id.detail_back;
    }

    @Override
    protected int getCloseOfferButtonId() {
        return R.id.close_offer;
    }

    @Override
    protected int getCloseStoreInListButton() {
        return R.id.store_in_list_close;
    }

    @Override
    protected MaterialDialog getDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(view.getContext())
                .cancelable(false).canceledOnTouchOutside(false)
                .customView(R.layout.circle_progress, false)
                .backgroundColor(Color.WHITE)
                .build();

        // Same truncating float-to-int conversion as in StoreFragment, giving a square window
        // dialog_width pixels on each side.
        int size = (int) context.getResources().getDimension(R.dimen.dialog_width);

        dialog.getWindow().setLayout(size, size);

        return dialog;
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
    protected int getFooterViewId() {
        // Returns a layout resource, not a view id, as getHeaderViewId and getLayoutId also do.
        return R.layout.store_in_footer;
    }

    @Override
    protected int getHeaderDescription() {
        return R.id.detail_text;
    }

    @Override
    protected int getHeaderImageId() {
        return R.id.header_photo;
    }

    @Override
    protected int getHeaderTitleId() {
        // Returns -1 in place of a resource id for the header title.
        return -1;
    }

    @Override
    protected int getHeaderViewId() {
        return R.layout.store_in_header;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.store_in_fragment;
    }

    @Override
    protected BaseAbstractStoreInListAdapter getListAdapter() {
        // The list adapter receives only the activity, not the transaction handler.
        return new StoreInListAdapter(R.layout.store_in_list_item, getActivity());
    }

    @Override
    protected int getListId() {
        return R.id.list;
    }

    @Override
    protected int getOfferActionId() {
        return R.id.offer_action;
    }

    @Override
    protected int getOfferDescriptionId() {
        return R.id.offer_description;
    }

    @Override
    protected int getOfferViewId() {
        return R.id.pack_offer_view;
    }

    @Override
    protected int getProgressId() {
        return R.id.progress;
    }

    @Override
    protected int getStoreInListId() {
        // Same id as getListId, so both lookups rely on R.id.list.
        return R.id.list;
    }

    @Override
    protected int getStoreInListTitle() {
        return R.id.store_in_list_title;
    }

    @Override
    protected int getStoreInListViewId() {
        return R.id.store_in_view_parent;
    }

    @Override
    protected int getTitleId() {
        return R.id.detail_title;
    }
}
