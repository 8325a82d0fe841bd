/*
 * Shows filter packs as a horizontal strip of preview tiles, each with the pack name and, for
 * pre-installed packs, a status badge chosen by the pack's price. The preview comes from one of
 * three sources depending on the item: a drawable resource when no preview path is set, a file
 * path for packs neither from assets nor pre-installed, and a parsed URI otherwise. Spacing comes
 * from one SpacesItemDecoration added when the adapter attaches to a RecyclerView and removed when
 * it detaches.
 */
package com.welrovik.ultrapop.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultrapop.R;

import java.io.File;
import java.util.List;

public class PreviewFiltersAdapter extends BaseAbstractAdapter<FiltersPackModel> {

    /**
     * Built after the base constructor returns, with 8 dp as the unit for every offset the
     * decoration sets.
     */
    private SpacesItemDecoration decoration = new SpacesItemDecoration((int) Utils.dpToPx(8, getContext()));

    public PreviewFiltersAdapter(int itemLayoutId, Context context) {
        super(itemLayoutId, context);
    }

    public PreviewFiltersAdapter(List<FiltersPackModel> list, int itemLayoutId, Context context) {
        super(list, itemLayoutId, context);
    }

    @Override
    protected BaseAbstractAdapter.BaseRecycleViewHolder createViewHolder(View itemView) {
        return new PreviewViewHolder(itemView);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            // Without predictive item animations RecyclerView skips its pre-layout pass, so
            // changes animate without pre-laying out off-screen tiles.
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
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

    public class PreviewViewHolder extends BaseAbstractAdapter<FiltersPackModel>.BaseRecycleViewHolder<FiltersPackModel> {

        private TextView filterTitle;
        private ImageView imageView;
        private AppCompatImageView status;

        private ColorDrawable itemBack;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            this.filterTitle = itemView.findViewById(R.id.filter_title);
            this.imageView = itemView.findViewById(R.id.filter_preview);
            this.status = itemView.findViewById(R.id.filter_status);

            itemBack = new ColorDrawable(getContext().getResources().getColor(R.color.item_back));
        }

        @Override
        public void hold(FiltersPackModel item, int position) {
            filterTitle.setText(item.getPackName().toUpperCase());
            // Clearing to the background colour before any load keeps a recycled tile from showing
            // the earlier pack's preview.
            imageView.setImageResource(R.color.item_back);
            // Without a preview path, the preview comes from a drawable resource id, and a load
            // still pending for the recycled view's earlier item is cancelled first.
            if (item.getPreviewPhotoPath() == null) {
                Glide.with(getContext()).clear(imageView);
                imageView.setImageResource(item.getPreviewPhotoResource());
            } else {
                // Only packs that are neither from assets nor pre-installed treat the path as a
                // file on disk; all others parse it as a URI, so their paths need a scheme Glide
                // can load.
                if (!item.isFromAssets() && item.getPackState() != AbstractPackModel.PackState.PRE_INSTALLED) {
                    Glide.with(getContext())
                            .load(new File(item.getPreviewPhotoPath()))
                            .into(imageView);
                } else {
                    Glide.with(getContext())
                            .load(Uri.parse(item.getPreviewPhotoPath()))
                            .into(imageView);
                }
            }

            // The badge appears only for pre-installed packs, each price with its own icon, e.g.
            // LOCKED shows ic_status_locked and FREE shows ic_status_download.
            if (item.getPackState() == AbstractPackModel.PackState.PRE_INSTALLED) {
                status.setVisibility(View.VISIBLE);
                switch (item.getPackPrice()) {
                    case ACTION:
                        status.setImageResource(R.drawable.ic_status_review);
                        break;
                    case LOCKED:
                        status.setImageResource(R.drawable.ic_status_locked);
                        break;
                    case PAID:
                        status.setImageResource(R.drawable.ic_status_paid);
                        break;
                    case FREE:
                        status.setImageResource(R.drawable.ic_status_download);
                        break;
                }
            } else {
                // GONE removes the badge from the layout for every other pack state.
                status.setVisibility(View.GONE);
            }
        }

    }

    /**
     * With 8 dp as space: the first tile gets 16 dp on the left, later tiles 8 dp, all tiles 8 dp
     * above and 16 dp below, and only the last tile 8 dp on its right, checked against the
     * enclosing adapter's item count.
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
