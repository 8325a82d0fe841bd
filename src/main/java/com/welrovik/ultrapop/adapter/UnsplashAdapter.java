/*
 * Lays out a list of image URL strings as a two-column grid, and each cell's image view is filled
 * by Glide from the URL handed to the holder's hold method.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultrapop.R;

/**
 * Grid of Unsplash feed images, one image URL per item.
 */
public class UnsplashAdapter extends BaseAbstractAdapter<String> {

    public UnsplashAdapter(int itemLayoutId, Context context) {
        super(itemLayoutId, context);
    }

    @Override
    protected BaseRecycleViewHolder<String> createViewHolder(View itemView) {
        return new UnsplashViewHolder(itemView);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        // Span count 2 fills rows two at a time, so the fifth item (index 4) starts the third row
        // in the left column.
        return new GridLayoutManager(context, 2);
    }

    private class UnsplashViewHolder extends BaseRecycleViewHolder<String> {

        private ImageView image;

        public UnsplashViewHolder(View itemView) {
            super(itemView);
            // The item layout passed to the constructor must contain R.id.unsplash_image, or image
            // is null when hold runs.
            this.image = itemView.findViewById(R.id.unsplash_image);
        }

        @Override
        public void hold(String url, int position) {
            // Glide ties the request to the context's lifecycle. A new load into the same image
            // view replaces the earlier request, so a recycled cell does not end up with the
            // previous URL's picture.
            Glide.with(getContext())
                    .load(url)
                    .into(image);
        }
    }
}
