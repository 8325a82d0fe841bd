/*
 * Binds store pack entries to cards. Each holder sizes its row from the screen width and finds its
 * views by ids the subclass supplies. On bind it logs an impression, loads the preview image over
 * a placeholder and colours the price label by the pack's state. Subclasses provide the view ids,
 * the label colours and the placeholder drawable.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import java.util.List;

public abstract class BaseAbstractStoreAdapter extends BaseAbstractAdapter<StoreModel> {

    public BaseAbstractStoreAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }

    public BaseAbstractStoreAdapter(List<StoreModel> list,int layoutID, Context context) {
        super(list, layoutID, context);
    }

    public abstract class StoreViewHolder extends BaseRecycleViewHolder<StoreModel> {

        protected ImageView image;
        protected TextView title;
        protected TextView size;
        protected TextView author;
        protected TextView price;
        protected Drawable itemBack;

        public StoreViewHolder(View itemView) {
            super(itemView);
            // Row height is 70% of the screen width: on a 1080 px wide screen, (int)(1080 * 0.70)
            // = 756 px. The inflated view must already have layout params.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.70);
            itemView.invalidate();

            // The abstract getters run inside this constructor, before a subclass's own field
            // initializers, so they should return values that do not depend on subclass fields.
            itemBack = getItemBackground();

            initialize(itemView);
        }

        protected abstract int getColorLabelFree();

        protected abstract int getColorLabelAction();

        protected abstract int getColorLabelBuy();

        protected abstract int getColorLabelDownloaded();

        protected abstract int getTitleId();

        protected abstract int getImageId();

        protected abstract int getSizeId();

        protected abstract int getAuthorId();

        protected abstract int getPriceId();

        protected abstract Drawable getItemBackground();

        @Override
        public void hold(StoreModel item, int position) {
            // Fires on every bind, so a card scrolled back into view logs another impression.
            EventHandler.event(EventHandler.Events.EVENT_PACK_IMPRESSION, getContext(), item.getProductId());

            String sizeText = item.getSize() + " " + getContext().getString(R.string.effects_included);
            String authorText = "BY " + item.getPackAuthor().toUpperCase();

            if (image != null) {
                // Shows the placeholder first so a recycled card does not keep the previous pack's
                // image while Glide loads the new one.
                image.setImageDrawable(itemBack);
            }

            Glide.with(getContext())
                    .load(item.getPackPreview())
                    .into(image);

            setText(title, item.getPackTitle().toUpperCase());
            setText(size, sizeText.toUpperCase());

            setText(author, authorText);

            // FREE, ACTION, PAID and PURCHASED show the formatted price; DOWNLOADED, DOWNLOADING
            // and LOCKED show a fixed string instead. PURCHASED and the last three share the
            // downloaded colour. A type not listed leaves the recycled view's previous text and
            // colour.
            switch (item.getType()) {
                case FREE:
                    setPriceColor(getContext().getResources().getColor(getColorLabelFree()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;

                case ACTION:
                    setPriceColor(getContext().getResources().getColor(getColorLabelAction()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;

                case PAID:
                    setPriceColor(getContext().getResources().getColor(getColorLabelBuy()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;

                case PURCHASED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;

                case DOWNLOADED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloaded));
                    break;

                case DOWNLOADING:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloading));
                    break;

                case LOCKED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.locked));
                    break;
            }
        }

        protected void initialize(View view) {
            image = (ImageView) view.findViewById(getImageId());
            title = (TextView) view.findViewById(getTitleId());
            size = (TextView) view.findViewById(getSizeId());
            author = (TextView) view.findViewById(getAuthorId());
            price = (TextView) view.findViewById(getPriceId());
        }

        /**
         * Skips null views, so a layout may leave out any of them.
         */
        protected void setText(TextView textView, String value) {
            if (textView != null) {
                textView.setText(value);
            }
        }

        protected void setPriceColor(int color) {
            try {
                if (price != null) price.setTextColor(color);
            } catch (Resources.NotFoundException e) {

            }
        }
    }
}
