/*
 * Binds StoreDetailModel entries to detail rows by handing the base store-detail adapter a holder
 * that supplies this layout's image and name view ids and the row background. initialize fills the
 * inherited image and name fields through the id getters, so both ids must exist in the row layout
 * passed to the constructor or those fields stay null. The TransactionHandler from either
 * constructor is kept on the adapter.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.fragment.TransactionHandler;

import java.util.List;

public class StoreInAdapter extends BaseAbstractStoreInAdapter {

    private TransactionHandler handler;

    public StoreInAdapter(int itemLayoutId, Context context, TransactionHandler handler) {
        super(itemLayoutId, context);
        this.handler = handler;
    }

    public StoreInAdapter(List<StoreDetailModel> list, int itemLayoutId, Context context, TransactionHandler handler) {
        super(list, itemLayoutId, context);
        this.handler = handler;
    }

    @Override
    protected BaseAbstractAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> createViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    private class ViewHolder extends StoreInViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initialize(View itemView) {
            image = itemView.findViewById(getImageId());
            // The inherited name field is filled from the title id getter.
            name = itemView.findViewById(getTitleId());
        }

        @Override
        protected Drawable getItemBackground() {
            // Each call builds a new item_back drawable, so rows never share drawable state.
            return new ColorDrawable(getContext().getResources().getColor(R.color.item_back));
        }

        @Override
        protected int getImageId() {
            return R.id.detail_filter_image;
        }

        @Override
        protected int getTitleId() {
            return R.id.detail_filter_name;
        }
    }
}
