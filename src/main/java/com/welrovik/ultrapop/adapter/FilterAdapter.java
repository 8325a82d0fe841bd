/*
 * Shows each filter as a horizontal row item whose thumbnail is the current photo rendered through
 * that filter. The photo path is shared adapter state set by setPhotoPath and read by every holder
 * when it binds, and Glide loads that file with a GPUFilterTransformation built from the row's
 * FilterModel. One SpacesItemDecoration instance is added to the RecyclerView on attach and
 * removed on detach, so reattaching the adapter does not add its offsets a second time.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.gpu.transformations.GPUFilterTransformation;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultralabtools.views.SquareImageView;
import com.welrovik.ultrapop.R;

import java.io.File;
import java.util.List;

public class FilterAdapter extends BaseAbstractAdapter<FilterModel> {

    private String photoPath;
    /**
     * Field initializers run only after the base constructor returns; 8 dp becomes the
     * decoration's spacing unit.
     */
    private SpacesItemDecoration decoration = new SpacesItemDecoration((int) Utils.dpToPx(8, getContext()));

    public FilterAdapter(int itemLayoutId, Context context) {
        super(itemLayoutId, context);
    }

    public FilterAdapter(List<FilterModel> list, int itemLayoutId, Context context) {
        super(list, itemLayoutId, context);
    }

    @Override
    public void addAll(List<FilterModel> list) {
        super.addAll(list);
    }

    @Override
    protected BaseRecycleViewHolder<FilterModel> createViewHolder(View itemView) {
        return new FilterViewHolder(itemView);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(decoration);
    }

    /**
     * Must be set before any row binds, since hold passes it to new File, which throws
     * NullPointerException on null; a new path affects only rows bound afterwards.
     */
    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public class FilterViewHolder extends BaseRecycleViewHolder<FilterModel> {

        private SquareImageView imageView;
        private TextView filterTitle;
        private TextView filterOverlayMode;
        private ColorDrawable itemBack;

        private int itemHeight = (int) Utils.dpToPx(48, getContext());

        public FilterViewHolder(View itemView) {
            super(itemView);

            this.filterTitle = itemView.findViewById(R.id.filter_title);
            this.filterOverlayMode = itemView.findViewById(R.id.filter_overlay_mode);
            this.imageView = itemView.findViewById(R.id.filter_preview);

            itemBack = new ColorDrawable(getContext().getResources().getColor(R.color.item_back));
        }

        @Override
        public void hold(FilterModel item, int position) {
            if (item.isSelected()) {
                filterTitle.setTextColor(getContext().getResources().getColor(R.color.active_text));

                // Only selected rows show the blend mode: a constant named BLEND_SOFT_LIGHT would
                // read SOFTLIGHT, because the prefix is removed first and then every remaining
                // underscore.
                filterOverlayMode.setText(item.getOverlayMode().name().replaceAll("BLEND_", "").replaceAll("_", ""));
                filterOverlayMode.setVisibility(View.VISIBLE);
            } else {
                filterOverlayMode.setVisibility(View.GONE);
                filterTitle.setTextColor(getContext().getResources().getColor(R.color.inactive_text));
            }

            // Underscores become spaces, so a name "warm_tone" shows as "WARM TONE".
            filterTitle.setText(item.getName().toUpperCase().replaceAll("_", " "));

            // Resetting to the plain background first keeps a recycled view from showing the
            // previous filter's thumbnail while the new one loads.
            imageView.setImageDrawable(itemBack);
            File photo = new File(photoPath);
            Glide.with(getContext())
                    .load(photo)
                    .apply(
                            new RequestOptions()
                                    .transform(new GPUFilterTransformation(getContext(), item))
                                    .signature(digest -> {
                                        // The file's last-modified time becomes part of Glide's
                                        // cache key, so once the photo at the same path is
                                        // rewritten the thumbnails are rendered again instead of
                                        // coming from cache.
                                        digest.update(String.valueOf(photo.lastModified()).getBytes());
                                    }))
                    .into(imageView);
        }

    }

    /**
     * With 8 dp as space, the first item gets 16 dp on its left and later items 8 dp, so
     * neighbours sit 8 dp apart; every item gets 8 dp above and 16 dp below, and only the last
     * also gets 8 dp on its right, found by comparing with the enclosing adapter's count.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            final int itemPosition = parent.getChildAdapterPosition(view);

            if (itemPosition == 0) {
                outRect.left = space * 2;
            } else {
                outRect.left = space;
            }

            outRect.top = space;
            outRect.bottom = space * 2;

            if (itemPosition == getItemCount() - 1)
                outRect.right = space;

        }
    }
}
