/*
 * Binds StoreModel entries to store rows by handing the base store adapter a holder that knows
 * this app's layout ids, label colours and row background. The holder adds nothing beyond answers
 * to its base class's hook methods, plus an initialize that fills the inherited view fields
 * through the id getters. The TransactionHandler given to either constructor is kept on the
 * adapter.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.fragment.TransactionHandler;

import java.util.List;

public class StoreAdapter extends BaseAbstractStoreAdapter {

    private TransactionHandler handler;

    public StoreAdapter(int itemLayoutId, Context context, TransactionHandler handler) {
        super(itemLayoutId, context);
        this.handler = handler;
    }

    public StoreAdapter(List<StoreModel> list, int itemLayoutId, Context context, TransactionHandler handler) {
        super(list, itemLayoutId, context);
        this.handler = handler;
    }

    @Override
    protected BaseAbstractAdapter<StoreModel>.BaseRecycleViewHolder<StoreModel> createViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    private class ViewHolder extends StoreViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each label colour hook returns a colour resource id, not a resolved colour value:
         * downloaded is dark grey, buy the app accent, free light red and action black.
         */
        @Override
        protected int getColorLabelDownloaded() {
            return android.R.color.darker_gray;
        }

        @Override
        protected int getColorLabelBuy() {
            return R.color.colorAccent;
        }

        @Override
        protected int getColorLabelFree() {
            return android.R.color.holo_red_light;
        }

        @Override
        protected int getColorLabelAction() {
            return android.R.color.black;
        }

        /**
         * Every field is found through the matching id getter below, so a changed layout id needs
         * only that getter changed; an id missing from the row layout leaves its field null.
         */
        @Override
        protected void initialize(View itemView) {
            image = itemView.findViewById(getImageId());
            title = itemView.findViewById(getTitleId());
            size = itemView.findViewById(getSizeId());
            author = itemView.findViewById(getAuthorId());
            price = itemView.findViewById(getPriceId());
        }

        @Override
        protected Drawable getItemBackground() {
            // A new drawable is built on each call, so no two rows share one drawable's state.
            return new ColorDrawable(getContext().getResources().getColor(R.color.item_back));
        }

        @Override
        protected int getImageId() {
            return R.id.filter_image;
        }

        @Override
        protected int getTitleId() {
            return R.id.filters_title;
        }

        @Override
        protected int getSizeId() {
            return R.id.filters_size;
        }

        @Override
        protected int getAuthorId() {
            return R.id.filters_developer;
        }

        @Override
        protected int getPriceId() {
            return R.id.filters_price;
        }
    }
}
