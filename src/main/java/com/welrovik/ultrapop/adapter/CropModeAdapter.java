/*
 * Shows crop modes as a horizontal strip of text labels: the base adapter builds one
 * CropModeViewHolder per row from the layout id, and each holder paints its label from the item's
 * selected flag. Selection lives in the CropModeModel items themselves, so after it changes the
 * affected rows must be rebound before their colour and indicator follow.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.model.CropModeModel;

import java.util.List;

public class CropModeAdapter extends BaseAbstractAdapter<CropModeModel> {

    public CropModeAdapter(int itemLayoutId, Context context) {
        super(itemLayoutId, context);
    }

    public CropModeAdapter(List<CropModeModel> list, int itemLayoutId, Context context) {
        super(list, itemLayoutId, context);
    }

    @Override
    protected BaseRecycleViewHolder<CropModeModel> createViewHolder(View itemView) {
        return new CropModeViewHolder(itemView);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        // Turning off predictive item animations makes RecyclerView skip its pre-layout pass, so
        // add and remove changes are animated without laying out off-screen rows ahead of time.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
    }

    private class CropModeViewHolder extends BaseRecycleViewHolder<CropModeModel> {

        private TextView name;
        private View indicator;

        public CropModeViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.crop_mode_name);
            this.indicator = itemView.findViewById(R.id.indicator);
        }

        @Override
        public void hold(CropModeModel item, int position) {
            if (item.isSelected()) {
                name.setTextColor(getContext().getResources().getColor(R.color.active_text));
                indicator.setVisibility(View.VISIBLE);
            } else {
                name.setTextColor(getContext().getResources().getColor(R.color.inactive_text));
                indicator.setVisibility(View.INVISIBLE);
            }
            // A mode named "square" is shown as "SQUARE".
            name.setText(item.getName().toUpperCase());
        }

    }
}
