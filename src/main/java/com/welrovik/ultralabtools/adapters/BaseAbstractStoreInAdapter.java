/*
 * Binds store detail entries into rows whose height is 70% of the screen width, showing an
 * upper-cased title and a preview image loaded over a placeholder. It also swaps in a header
 * holder that sizes the header to 75% of the screen height. Subclasses supply the view ids and the
 * placeholder.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

public abstract class BaseAbstractStoreInAdapter extends BaseAbstractAdapter<StoreDetailModel> {

    public BaseAbstractStoreInAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }

    public BaseAbstractStoreInAdapter(List<StoreDetailModel> list, int layoutID, Context context) {
        super(list, layoutID, context);
    }

    @NonNull
    @Override
    public HeaderViewHolder getHeaderViewHolder(View v) {
        return new HeaderViewHolder(v);
    }

    public abstract class StoreInViewHolder extends BaseRecycleViewHolder<StoreDetailModel> {

        protected ImageView image;
        protected TextView name;
        protected Drawable itemBack;

        public StoreInViewHolder(View itemView) {
            super(itemView);
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.70);
            itemView.invalidate();

            itemBack = getItemBackground();

            initialize(itemView);
        }

        protected abstract int getTitleId();

        protected abstract int getImageId();

        protected abstract Drawable getItemBackground();

        @Override
        public void hold(StoreDetailModel item, int position) {
            // There are no null checks here, so both views must exist in the layout.
            name.setText(item.getTitle().toUpperCase());

            image.setImageDrawable(itemBack);
            Glide.with(getContext())
                    .load(item.getItemPreview())
                    .into(image);
        }

        protected void initialize(View view) {
            image = (ImageView) view.findViewById(getImageId());
            name = (TextView) view.findViewById(getTitleId());
        }
    }

    public class HeaderViewHolder extends BaseAbstractAdapter.HeaderViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
            // On a 1920 px tall screen the header becomes (int)(1920 * 0.75) = 1440 px; the
            // wrapper already has layout params from setHeader.
            view.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.75);
            view.invalidate();
        }
    }

}
