/*
 * Feeds a RecyclerView from a list of items, with an optional header wrapper at adapter position 0
 * and an optional footer wrapper after the last item, so every item's adapter position shifts by
 * one when a header is set. Callers change data through add, remove and clear. Until filter or
 * getFilter is first called, these edit originalItems directly and send fine-grained
 * notifications. After that, they edit the filter's private copy, rerun the current constraint and
 * overwrite originalItems with the matches. Subclasses supply the item view holder and may swap
 * the layout manager, the animator and the text used for matching.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseAbstractAdapter<T> extends RecyclerView.Adapter<BaseAbstractAdapter.BaseRecycleViewHolder> {

    public static final String TAG = "logd";
    /**
     * Values returned by getItemViewType; onCreateViewHolder and onBindViewHolder switch on the
     * literals 0, 1 and 2, so these must stay in step with those cases.
     */
    public static int NORMAL_VIEW = 0;
    public static int FOOTER_VIEW = 1;
    public static int HEADER_VIEW = 2;
    /**
     * Holds the rows currently shown, without header or footer; once a filter exists it holds only
     * the matching items, while the full set lives inside the ItemFilter. Both constructors
     * replace this initial value.
     */
    protected List<T> originalItems = Collections.synchronizedList(new ArrayList<T>());
    protected int layoutID;

    /**
     * Created lazily by filter or getFilter and never reset, so from then on every add, remove and
     * clear is routed through it.
     */
    private BaseAbstractAdapter<T>.ItemFilter filter;
    private CustomRelativeWrapper footer = null;
    private CustomRelativeWrapper header = null;

    private Context context;
    private OnItemClickListener<T> onItemClickListener;

    private boolean useHeaderParallax = false;
    /**
     * When false, mutations change the list without telling the RecyclerView;
     * setNotifyOnChange(true) catches up with a full refresh.
     */
    private boolean notifyOnChange = true;

    public BaseAbstractAdapter(int layoutID, Context context) {
        this.context = context;
        originalItems = new ArrayList<>();
        this.layoutID = layoutID;
    }

    /**
     * Stores the caller's list object itself, so later changes made by either side are shared.
     */
    public BaseAbstractAdapter(List<T> list, int layoutID, Context context) {
        this.context = context;
        originalItems = list;
        this.layoutID = layoutID;
    }

    /**
     * Receives published filter results and copies them into the shown list instead of keeping the
     * filter's list, which the filter clears and refills on its next run; a null list leaves the
     * display unchanged.
     */
    private void applyFilter(List<T> list) {
        if (list != null) {
            originalItems.clear();
            originalItems.addAll(list);
            if (notifyOnChange) {
                notifyDataSetChanged();
            }
        }
    }

    public void add(final T object) {
        if (filter == null) {
            originalItems.add(object);
            if (notifyOnChange) {
                // Adapter position of the appended item: with 4 items and a header it is 4 - 1 + 1
                // = 4.
                notifyItemInserted(originalItems.size() - 1 + (header != null ? 1 : 0));
            }
        } else {
            filter.add(object);
        }
    }

    public void add(final T object, int index) {
        if (object != null) {
            if (filter == null) {
                originalItems.add(index, object);
                if (notifyOnChange) {
                    notifyItemInserted(index + (header != null ? 1 : 0));
                }
            } else {
                filter.add(object, index);
            }
        }
    }

    public void addAll(final List<T> list) {
        if (list != null) {
            if (filter == null) {
                originalItems.addAll(list);
                if (notifyOnChange) {
                    // The start is computed after appending: with 5 items, adding 3 gives size 8,
                    // start 8 - 3 = 5, plus 1 with a header = 6.
                    notifyItemRangeInserted(originalItems.size() - list.size() + (header != null ? 1 : 0), list.size());
                }
            } else {
                filter.addAll(list);
            }
        }
    }

    public void addAll(final List<T> list, int index) {
        if (list != null) {
            if (filter == null) {
                originalItems.addAll(index, list);
                if (notifyOnChange) {
                    notifyItemRangeInserted(index + (header != null ? 1 : 0), list.size());
                }
            } else {
                filter.addAll(list, index);
            }
        }
    }

    public void clear() {

        if (filter == null) {
            // Notifies before clearing because the removed count must be the size before the list
            // is emptied.
            if (notifyOnChange) {
                notifyItemRangeRemoved((header != null ? 1 : 0), originalItems.size());
            }
            originalItems.clear();
        } else {
            filter.clear();
        }
    }

    /**
     * Runs the empty pattern, which keeps all items, but the filter object stays, so mutations
     * still go through it.
     */
    public void clearFilter() {
        if (filter != null) {
            filter.filter("");
        }
    }

    /**
     * Used for every view type other than header and footer, with a view inflated from layoutID
     * without being attached to the parent.
     */
    protected abstract BaseRecycleViewHolder<T> createViewHolder(View itemView);

    /**
     * The first call snapshots the current items into the filter; matching runs asynchronously, so
     * the shown list changes only when results are published.
     */
    public void filter(String pattern) {
        if (filter == null) {
            filter = new ItemFilter(this, originalItems);
        }
        filter.filter(pattern);
    }

    public void filter(String pattern, Filter.FilterListener listener) {
        if (filter == null) {
            filter = new ItemFilter(this, originalItems);
        }
        filter.filter(pattern, listener);
    }

    public List<T> getAll() {
        return originalItems;
    }

    protected RecyclerView.ItemAnimator getAnimation() {
        return new DefaultItemAnimator();
    }

    public Context getContext() {
        return context;
    }

    public BaseAbstractAdapter<T>.ItemFilter getFilter() {
        if (filter == null) {
            filter = new ItemFilter(this, originalItems);
        }
        return filter;
    }

    /**
     * Text the filter matches against: it is lower-cased and searched for the trimmed, lower-cased
     * pattern as a substring. Override to match on something other than toString.
     */
    protected String getFilterPattern(T type) {
        return type.toString();
    }

    @NonNull
    public BaseAbstractAdapter<T>.FooterViewHolder getFooterViewHolder(View v) {
        return new FooterViewHolder(v);
    }

    @NonNull
    public BaseAbstractAdapter<T>.HeaderViewHolder getHeaderViewHolder(View v) {
        return new HeaderViewHolder(v);
    }

    /**
     * Takes an index into the item list, not an adapter position, so callers must subtract the
     * header offset; an index at or past the end returns null.
     */
    public T getItem(int position) {
        return position >= originalItems.size() ? null : originalItems.get(position);
    }

    @Override
    public int getItemCount() {
        // Items plus one slot each for a header and a footer when set; a hidden footer still
        // counts, because hiding only changes its visibility.
        int size = originalItems.size() + (footer != null ? 1 : 0);
        return header != null ? size + 1 : size;
    }

    public int getItemPosition(T object) {
        return originalItems.indexOf(object);
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, a footer and 3 items the count is 5: position 4 becomes the footer and
        // position 0 the header, and 1 to 3 stay normal. The middle line forces NORMAL_VIEW for
        // item positions only when there is no header.
        int type = position == (getItemCount() - 1) && footer != null ? FOOTER_VIEW : NORMAL_VIEW;
        type = position < (originalItems.size() + (header != null ? 1 : 0)) && header == null ? NORMAL_VIEW : type;
        return position == 0 && header != null ? HEADER_VIEW : type;
    }

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public boolean hasFooter() {
        return footer != null;
    }

    public void hideFooter() {
        Log.d(TAG, "hideFooter: " + footer);
        if (footer != null) {
            footer.setVisibility(View.GONE);
        }
    }

    public boolean isFooterVisible() {
        return footer != null && footer.getVisibility() == View.VISIBLE;
    }

    public boolean isHeaderVisible() {
        return header != null && header.getVisibility() == View.VISIBLE;
    }

    /**
     * Maps the item to its adapter position and notifies only when the item is present and
     * notifications are on.
     */
    public void notifyItemChanged(T object) {
        int index = getItemPosition(object);
        if (index > -1 && index < originalItems.size() && notifyOnChange) {
            notifyItemChanged((header != null ? 1 : 0) + index);
        }
    }

    public void notifyItemRemoved(T object) {
        int index = getItemPosition(object);
        if (index > -1 && index < originalItems.size() && notifyOnChange) {
            notifyItemRemoved((header != null ? 1 : 0) + index);
        }
    }

    /**
     * Installs the animator and layout manager from the overridable hooks each time the adapter is
     * attached; setOnScrollListener replaces any scroll listener already set on that RecyclerView.
     */
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.setItemAnimator(getAnimation());
        recyclerView.setLayoutManager(getLayoutManager(recyclerView.getContext()));

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                if (header != null && useHeaderParallax) {
                    // Uses the total vertical scroll offset, so the header moves by half of how
                    // far the list has scrolled from the top.
                    translateHeader(rv.computeVerticalScrollOffset());
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(BaseRecycleViewHolder holder, int position) {
        // Only NORMAL_VIEW rows are bound here; the header and footer wrappers carry their own
        // content.
        switch (holder.getItemViewType()) {
            case 0:
                // Converts the adapter position to an item index; the click handlers capture this
                // index and the item as they were at bind time.
                final int itemPosition = position - (header != null ? 1 : 0);
                final T item = originalItems.get(itemPosition);
                holder.hold(item, itemPosition);

                // Exceptions thrown by the listener are caught and printed so they do not
                // propagate out of the click.
                holder.itemView.setOnClickListener(v -> {
                    try {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClicked(item, itemPosition, v);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });

                holder.itemView.setOnLongClickListener(v -> {
                    try {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemLongClicked(item, itemPosition, v);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // Returning false leaves the long click unconsumed, so the view's other
                    // long-press handling still runs.
                    return false;
                });
                break;
        }
    }

    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRecycleViewHolder vh;
        // The same header or footer wrapper instance is handed to every holder of that type.
        switch (viewType) {
            case 1:
                vh = getFooterViewHolder(footer);
                break;
            case 2:
                vh = getHeaderViewHolder(header);
                break;
            default:
                vh = createViewHolder(LayoutInflater.from(getContext()).inflate(layoutID, parent, false));
                break;
        }

        return vh;
    }

    public void remove(final T object) {
        if (object != null) {
            if (filter == null) {
                // The index is read before removal because the notification afterwards needs it.
                int index = originalItems.indexOf(object);
                boolean isRemove = originalItems.remove(object);
                if (notifyOnChange) {
                    notifyItemRemoved(index + (header != null ? 1 : 0));
                }
                Log.d(TAG, "Item: " + object + "\nindex is: " + index + "\nis removed: " + isRemove);
            } else {
                filter.remove(object);
            }
        }
    }

    /**
     * Only drops the reference; no notification is sent for the shorter item count.
     */
    public void removeFooter() {
        footer = null;
    }

    /**
     * Wraps the view in a new wrapper that centres it, with clipping off; the item count grows by
     * one, but no notification is sent.
     */
    public void setFooter(View footerView) {
        footer = new CustomRelativeWrapper(footerView.getContext(), false);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        footer.addView(footerView, params);
    }

    public void setHeader(View headerView) {
        setHeader(headerView, false);
    }

    public void setHeader(View view, boolean useParallax) {
        // A view can have only one parent, so it is detached from any previous one before being
        // added to the wrapper; a failure here is ignored.
        if (view.getParent() != null) {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Throwable t) {

            }
        }

        this.useHeaderParallax = useParallax;
        header = new CustomRelativeWrapper(view.getContext(), false);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.addView(view, params);
    }

    /**
     * Turning notifications back on issues a full refresh, covering any changes made while they
     * were off.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(BaseAbstractAdapter.OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void showFooter() {
        Log.d(TAG, "showFooter: " + footer);
        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the object, then reinserts it at an index in the item list; with a filter present,
     * both steps rerun the filter.
     */
    public void swap(T object, int position) {
        if (object != null) {
            remove(object);
            add(object, position);
        }
    }

    // Parallax: the header moves at half the scroll speed
    public void translateHeader(float offset) {
        // Example: a scroll offset of 300 px moves the header down 150 px and sets its clip offset
        // to 150. This needs a header to be set.
        offset = offset * 0.5f;
        header.setTranslationY(offset);

        header.setClipY(Math.round(offset));
    }

    public interface OnItemClickListener<T> {

        void onItemClicked(T item, int position, View view);

        void onItemLongClicked(T item, int position, View view);
    }

    /**
     * Base holder for all rows; hold receives the item and its index in the item list.
     */
    public abstract class BaseRecycleViewHolder<T> extends RecyclerView.ViewHolder {

        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void hold(T item, int position);
    }

    /**
     * Wraps header and footer views; when clipping is on, it limits drawing to a rectangle from
     * its own edges extended downward by the last clip offset.
     */
    public class CustomRelativeWrapper extends RelativeLayout {

        private int mOffset;
        private boolean mShouldClip;

        public CustomRelativeWrapper(Context context, boolean shouldClip) {
            super(context);
            mShouldClip = shouldClip;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (mShouldClip) {
                try {
                    // The rectangle reaches mOffset below the bottom edge, so with an offset of
                    // 150 the content may draw 150 px past it.
                    Rect clipBounds = new Rect(getLeft(), getTop(), getRight(), getBottom() + mOffset);
                    canvas.clipRect(clipBounds);
                } catch (Throwable t) {
                }
            }
            super.dispatchDraw(canvas);
        }

        public void setClipY(int offsetY) {
            mOffset = offsetY;
            // Requests a redraw so the new offset is used by the next dispatchDraw.
            invalidate();
        }
    }

    public class FooterViewHolder extends BaseAbstractAdapter<T>.BaseRecycleViewHolder<T> {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {

        }
    }

    public class HeaderViewHolder extends BaseAbstractAdapter<T>.BaseRecycleViewHolder<T> {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {

        }
    }

    /**
     * Keeps its own LinkedList copy of all items, taken when it is created; each mutation edits
     * that copy and reruns the last constraint, and the results replace the adapter's shown list.
     */
    public class ItemFilter extends Filter {

        private BaseAbstractAdapter<T> adapter;
        private List<T> originalList;
        private List<T> filteredList;

        /**
         * Last constraint given to performFiltering; it is null until the first run, and a null
         * constraint keeps every item.
         */
        private CharSequence constraint;

        private ItemFilter(BaseAbstractAdapter<T> adapter, List<T> originalObjects) {
            super();
            this.adapter = adapter;
            this.originalList = new LinkedList<>(originalObjects);
            this.filteredList = new ArrayList<>();
        }

        public void add(T item) {
            originalList.add(item);
            filter(constraint);
        }

        public void add(T item, int index) {
            if (item != null) {
                originalList.add(index, item);
                filter(constraint);
            }
        }

        public void addAll(List<T> list) {
            if (list != null) {
                originalList.addAll(list);
                filter(constraint);
            }
        }

        public void addAll(List<T> list, int index) {
            if (list != null) {
                originalList.addAll(index, list);
                filter(constraint);
            }
        }

        public void clear() {
            originalList.clear();
            filter(constraint);
        }

        public CharSequence getConstraint() {
            return constraint;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread; the constraint is stored so later mutations can
            // reapply it.
            this.constraint = constraint;
            // The same filteredList is cleared, refilled on each run and handed out as
            // results.values, which applyFilter then copies.
            filteredList.clear();
            FilterResults results = new FilterResults();

            // A null or empty constraint keeps every item. Otherwise the pattern is lower-cased and
            // trimmed before matching.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (T object : originalList) {
                    if (BaseAbstractAdapter.this.getFilterPattern(object).toLowerCase().contains(filterPattern)) {
                        filteredList.add(object);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (adapter != null) {
                // The cast holds because values is the filteredList set in performFiltering.
                adapter.applyFilter((List<T>) results.values);
            }
        }

        public void remove(T item) {
            if (item != null) {
                originalList.remove(item);
                filter(constraint);
            }
        }
    }

}
