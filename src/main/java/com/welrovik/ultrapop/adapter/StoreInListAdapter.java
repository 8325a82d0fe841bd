/*
 * Binds StoreDetailModel entries to plain list rows showing a position, a pack name and a filter
 * name, by giving the base list adapter a holder that names this layout's three view ids.
 * initialize copies the views into inherited fields through the getters, so each getter must match
 * an id in the row layout passed to the constructor.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.view.View;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultrapop.R;

import java.util.List;

public class StoreInListAdapter extends BaseAbstractStoreInListAdapter {

    public StoreInListAdapter(int itemLayoutId, Context context) {
        super(itemLayoutId, context);
    }

    public StoreInListAdapter(List<StoreDetailModel> list, int itemLayoutId, Context context) {
        super(list, itemLayoutId, context);
    }


    @Override
    protected BaseAbstractAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> createViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    private class ViewHolder extends StoreInListViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initialize(View itemView) {
            // The inherited id field receives the position view, not an identifier.
            id = itemView.findViewById(getPositionId());
            packName = itemView.findViewById(getPackNameId());
            filterName = itemView.findViewById(getFilterNameId());
        }

        @Override
        protected int getPositionId() {
            return R.id.position;
        }

        @Override
        protected int getPackNameId() {
            return R.id.pack_name;
        }

        @Override
        protected int getFilterNameId() {
            return R.id.filter_name;
        }
    }
}
