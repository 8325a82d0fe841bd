package com.welrovik.basecomponents.adapters;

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

/**
 * {@link RecyclerView.Adapter} with add/remove operations, filtering and optional header and footer views.
 * @param <T> Class of items.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseAdapter.BaseRecycleViewHolder> {
    /** Log tag. */
    public static final String TAG = "logd";

    /** The list is being backed by this list. This is very important. */
    protected List<T> originalItems = Collections.synchronizedList(new ArrayList<>());

    /** Every vew will have a different layout resource id. */
    protected int layoutID;

    // ---------------------------------------------------------------------------------------------
    //                                          P R I V A T E
    // ---------------------------------------------------------------------------------------------
    /** Reference to interface that gets notified when you click/long click an item.*/
    private OnItemClickListener<T> onItemClickListener;
    /** Reference to the context that will be used in every operation such as getting layout inflaters.*/
    private Context context;
    /** Use this to perform filtering on the data. */
    private ItemFilter filter;
    /** Reference to a custom {@link RelativeLayout} which wraps the footer view and can clip
     * the drawing region when needed.
     */
    private CustomRelativeWrapper footer = null;
    /** Reference to a custom {@link RelativeLayout} which wraps the header view and can clip
     * the drawing region when needed.
     */
    private CustomRelativeWrapper header = null;
    /** Tells if the header should have parallax effect applied to it when scrolling.*/
    private boolean useHeaderParallax = false;
    /** Tells adapter to notify or not when a change occurs.*/
    private boolean notifyOnChange = true;

    // ---------------------------------------------------------------------------------------------
    //                                         VIEW  TYPES
    // ---------------------------------------------------------------------------------------------
    public static int HEADER_VIEW= 2;
    public static int FOOTER_VIEW = 1;
    public static int NORMAL_VIEW = 0;

    // ---------------------------------------------------------------------------------------------
    //                                         C O N S T R U C T O R
    // ---------------------------------------------------------------------------------------------

    public BaseAdapter(int layoutID, Context context) {
        this.context = context;
        this.originalItems = new ArrayList<>();
        this.layoutID = layoutID;
    }

    public BaseAdapter(List<T> originalItems, int layoutID, Context context) {
        this.context = context;
        // The supplied list is used directly, not copied, so the adapter's changes are made to the
        // caller's list.
        this.originalItems = originalItems;
        this.layoutID = layoutID;
    }

    // ---------------------------------------------------------------------------------------------
    //                                 C R U D    O P E R A T I O N S
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds one item to the adapter. If a filter is added on the adapter, by adding item while filter
     * is being applied the item is added to the list and the {@link ItemFilter} is reapplied.
     * @param item Item to add.
     */
    public void add(T item) {
        if (filter == null) {
            originalItems.add(item);
            if (notifyOnChange) {
                // After the add, the new item sits at index size-1, shifted by one when a header
                // occupies position 0. For example, with a header and 3 items before the add, the
                // size becomes 4 and the inserted position is 4.
                notifyItemInserted(originalItems.size() - 1 + (header != null ? 1 : 0));
            }
        } else {
            filter.add(item);
        }
    }

    /**
     * Add a single item to this adapter in the defined position. If a filter is added on the
     * adapter, by adding item while filter is being applied the item is added to the list and
     * the {@link ItemFilter} is reapplied.
     * @param item Item to be added.
     * @param position Position where the new item should be adder.
     */
    public void add(T item,int position) {
        // Null items are ignored here, while add(T) accepts them.
        if (item != null) {
            if (filter == null) {
                originalItems.add(position, item);
                if (notifyOnChange) {
                    notifyItemInserted(position + (header != null ? 1 : 0));
                }
            } else
                filter.add(item, position);
        }
    }

    /**
     * Add a list of items to this adapter. If a filter is added on the adapter, by adding item
     * while filter is being applied the items are added to the list and the {@link ItemFilter}
     * is reapplied.
     * @param items List of items you want to add to the adapter.
     */
    public void addAll(List<T> items) {
        if (items != null) {
            if (filter == null) {
                originalItems.addAll(items);
                if (notifyOnChange) {
                    // The range starts where the new items begin. For example, with 5 items and a
                    // header, adding 3 makes the size 8, so the range starts at 8-3+1 = 6 and has
                    // length 3.
                    notifyItemRangeInserted(originalItems.size() - items.size() + (header != null ? 1 : 0), items.size());
                }
            } else
                filter.addAll(items);

        }
    }

    /**
     * Add a list of items to this adapter in the defined position. If a filter is added on the adpter,
     * by adding item while filter is being applied the items are added to the list and reapplies
     * the {@link ItemFilter}.
     * @param items List of items you want to add to the adapter.
     * @param position On what position the items has to be inserted.
     */
    public void addAll(List<T> items, int position) {
        if (items != null) {
            if (filter == null) {
                originalItems.addAll(position, items);
                if (notifyOnChange) {
                    // The position is a list index. The header offset is added only for the
                    // notification.
                    notifyItemRangeInserted(position + (header != null ? 1 : 0), items.size());
                }
            } else
                filter.addAll(items, position);
        }
    }

    /**
     * Clears all the items from the adapter. If {@link ItemFilter} is applied on the adapter,
     * when you clear the adapter all items will be cleared from the list and the filter is reapplied.
     */
    public void clear() {
        if (filter == null) {
            if (notifyOnChange) {
                // The count is read before clearing because the size is 0 afterwards. The range
                // starts after the header.
                notifyItemRangeRemoved(0 + (header != null ? 1 : 0), originalItems.size());
            }
            originalItems.clear();
        } else
            filter.clear();
    }

    /**
     * Use this method to set the filter pattern to empty so that all items pass the filter.
     */
    public void clearFilter() {
        if (filter != null)
            filter.filter("");
    }

    /**
     * Create the {@link BaseRecycleViewHolder} for this Object. This method is called when every
     * holder is constructed.
     * @param itemView View to be used by the holder.
     * @return Holder that will work for this type of data object.
     */
    abstract protected BaseRecycleViewHolder<T> createViewHolder(View itemView);

    /**
     * Use this method to initiate filtering on this recyclerview.
     * @param pattern Pattern you want to filter the recyclerview with.
     */
    public void filter(String pattern) {
        if (filter == null)
            filter = new ItemFilter(this, originalItems);
        filter.filter(pattern);
    }

    /**
     * The same as {@link #filter(String)} the only difference is that you also provide a
     * listener that gets notified when pattern is applied.
     * @param pattern Pattern to be filtered with.
     * @param listener Listener that gets informed when the filtering is complete.
     */
    public void filter(String pattern, Filter.FilterListener listener) {
        if (filter == null)
            filter = new ItemFilter(this, originalItems);
        filter.filter(pattern, listener);
    }

    /**
     * Use this method when you need a get all the items that are supported by the adapter.
     * @return List of items in the adapter.
     */
    public List<T> getAll() {
        return originalItems;
    }

    // ---------------------------------------------------------------------------------------------
    //                                   F I L T E R I N G
    // ---------------------------------------------------------------------------------------------

    /**
     * Simple Filter implementation on this {@link BaseAdapter}.
     */
    public class ItemFilter extends Filter {

        /** Reference to the {@link BaseAdapter} that is initiating the filter.*/
        private BaseAdapter<T> adapter;
        private List<T> originalList;
        private List<T> filteredList;
        /** The pattern to filter the items with.*/
        private CharSequence constraint;

        private ItemFilter(BaseAdapter<T> adapter, List<T> originalList) {
            // The filter keeps its own LinkedList copy of the items present when it is created.
            // From then on this copy is the full data set, and the adapter's list holds only the
            // items that passed the last pattern.
            this.adapter = adapter;
            this.originalList = Collections.synchronizedList(new LinkedList<>(originalList));
            this.filteredList = new ArrayList<>();
        }

        /**
         * Every change made while a filter exists goes into the full copy and then triggers a new
         * filtering pass. The adapter is updated only when that pass publishes its results.
         */
        public void add(T item) {
            originalList.add(item);
            filter(constraint);
        }

        public void add(T item, int position) {
            if (item != null) {
                originalList.add(position, item);
                filter(constraint);
            }
        }

        public void addAll(List<T> items) {
            if (items != null) {
                originalList.addAll(items);
                filter(constraint);
            }
        }

        public void addAll(List<T> items, int position) {
            if (items != null) {
                // The position indexes the full copy, not the visible filtered list.
                originalList.addAll(position, items);
                filter(constraint);
            }
        }

        public void clear() {
            originalList.clear();
            filter(constraint);
        }

        public void remove(T item) {
            if (item != null) {
                originalList.remove(item);
                filter(constraint);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs this on a worker thread and runs publishResults on the main thread. The
            // constraint is stored so that later add, remove and clear calls can filter again with
            // the same pattern.
            this.constraint = constraint;
            filteredList = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // A missing or empty pattern lets every item through. A pattern of only spaces is not
            // empty here, but it trims to "", and every string contains "", so it also matches all
            // items.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // Matching is a case-insensitive substring test. Only the pattern is trimmed, not
                // the item text. For example, "Ab " becomes "ab", which matches an item whose
                // pattern is "CAB".
                final String cons = constraint.toString().toLowerCase().trim();

                for (final T item : new ArrayList<>(originalList)) {
                    if (getFilterPattern(item).toLowerCase().contains(cons)) {
                        filteredList.add(item);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (adapter != null)
                adapter.applyFilter((List<T>) results.values);
        }

        public CharSequence getConstraint() {
            return constraint;
        }
    }

    /**
     * Replaces the adapter's contents with the filtered result. The items are copied into the
     * adapter's list; each filtering pass builds a new result list. After this call, getAll and
     * getItemPosition see only the matching items.
     */
    private void applyFilter(List<T> newList) {
        if (newList != null) {
            originalItems.clear();
            originalItems.addAll(newList);
            if (notifyOnChange)
                notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------------------------------------
    //                                  I T E M S   C O U N T
    // ---------------------------------------------------------------------------------------------

    /**
     * Get specified item from position.
     * @param position Position of this item.
     * @return Item specified by the position.
     */
    public T getItem(int position) {
        if (position >= originalItems.size()) {
            return null;
        }
        // The bounds test and the lookup use the same list index.
        return originalItems.get(position);
    }

    /**
     * Get the count of items in the adapter. If no item is set then just use the items count, in
     * case header and footer are present | they are added to the count as well.
     * @return Count of all items.
     */
    @Override
    public int getItemCount() {
        // The header and footer each add one slot. For example, 5 items with both gives 7.
        int count = originalItems.size();
        if (footer != null)
            count++;
        if (header != null)
            count++;
        return  count;
    }

    /**
     * Get and item position in the list.
     * @param item Item for which we want to find its position.
     * @return Position of the item, or -1.
     */
    public int getItemPosition(T item) {
        // Returns an index into the adapter's list without the header offset, or -1 when the item
        // is absent.
        return originalItems.indexOf(item);
    }

    /**
     * Regarding the position of the item get its view type. In case we have a header or a footer we
     * just need to check if the position is or greater than the original list, this will mean that
     * we have a header or a footer that needs a different view type.
     * Fail safe check on a specified postion if it is in the range of the items else it is a header
     * or a footer.
     * @param position Position of the item for which we need to get the view type.
     * @return One of the view types supported by this adapter.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = NORMAL_VIEW;
        // the last position is the footer, if there is one
        if (position == getItemCount()-1 && footer != null)
            viewType = FOOTER_VIEW;
        // The order of these checks matters: the header test comes last so it wins at position 0.
        // With a header, a footer and no items, the count is 2: position 0 is the header and
        // position 1 is the footer. With only a footer and no items, position 0 is the footer.
        if (position < originalItems.size() + (header != null ? 1 : 0)) {
            if (header == null)
                viewType = NORMAL_VIEW;
        }
        if (position == 0 && header != null) {
            viewType = HEADER_VIEW;
        }
        return viewType;
    }

    public boolean hasFooter() {
        return footer != null;
    }

    public boolean isFooterVisible() {
        return footer != null && footer.getVisibility() == View.VISIBLE;
    }

    public boolean isHeaderVisible() {
        return header != null && header.getVisibility() == View.VISIBLE;
    }

    // ---------------------------------------------------------------------------------------------
    //                                         E V E N T S
    // ---------------------------------------------------------------------------------------------

    public void notifyItemChanged(T item) {
        int position = getItemPosition(item);
        // Acts only when the item is found. The list index is shifted past the header to form the
        // adapter position.
        if (position > -1 && position < originalItems.size() && notifyOnChange)
            notifyItemChanged(position + (header != null ? 1 : 0));
    }

    public void notifyItemRemoved(T item) {
        int position = getItemPosition(item);
        if (position > -1 && position < originalItems.size() && notifyOnChange)
            notifyItemRemoved(position + (header != null ? 1 : 0));
    }


    /**
     * Called by RecyclerView when it starts observing this Adapter.
     * <p>
     * Keep in mind that same adapter may be observed by multiple RecyclerViews.
     *
     * @param recyclerView The RecyclerView instance which started observing this adapter.
     * @see #onDetachedFromRecyclerView(RecyclerView)
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching overwrites the RecyclerView's item animator, layout manager and scroll
        // listener. Each RecyclerView that observes this adapter gets its own new layout manager.
        recyclerView.setItemAnimator(getAnimation());
        recyclerView.setLayoutManager(getLayoutManager(recyclerView.getContext()));
        // setOnScrollListener replaces any scroll listener previously set this way on the same
        // RecyclerView.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The header is checked here because translateHeader dereferences it without a
                // check.
                if (header != null && useHeaderParallax)
                    translateHeader(recyclerView.computeVerticalScrollOffset());
            }
        });
    }


    /**
     * Moves the header at half the scroll speed. A scroll offset of 200 gives a translation of 100
     * and a clip offset of 100. The clip has an effect only in wrappers built with shouldClip
     * true, and the wrappers created in this adapter pass false.
     */
    public void translateHeader(float scrollY) {
        float translationY = scrollY * 0.5f;
        header.setTranslationY(translationY);
        header.setClipY(Math.round(translationY));

    }

    /**
     * Create the {@link BaseRecycleViewHolder} and inflate the view.
     * @param parent Parent component, until now it is always {@link RecyclerView}.
     * @param viewType One of the supported {@link #getItemViewType(int)}.
     * @return Holder for the root view, {@link View}.
     */
    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRecycleViewHolder viewHolder;
        // the view type fields are not compile-time constants, so their values are used here
        switch (viewType) {
            case 0:
            default:
                View view = LayoutInflater.from(getContext()).inflate(layoutID, parent, false);
                viewHolder = createViewHolder(view);
                break;
            case 1:
                // The header and footer holders wrap the single wrapper view kept by the adapter
                // rather than inflating a new one.
                viewHolder = getFooterViewHolder(footer);
                break;
            case 2:
                viewHolder = getHeaderViewHolder(header);
                break;
        }
        return viewHolder;
    }

    /**
     * Method that is called every time, before we bind the data to our holder.
     * Data objects themself will fill out view components and use {@link OnItemClickListener}.
     * @param holder Holder that we will use to bind the data to.
     * @param position Position based on the original list, and if we have header and footer correct
     *                 definition over the item for which holder, is being binded.
     */
    @Override
    public void onBindViewHolder(BaseRecycleViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                // Converts the adapter position to a list index. With a header, adapter position 3
                // binds list index 2.
                final int index = position - (header != null ? 1 : 0);
                final T item = originalItems.get(index);
                holder.hold(item, index);
                // The item and index are captured at bind time. The listeners are set again on
                // every bind, so a recycled view never reports the item it showed before.
                // Exceptions from the listener are caught and printed so they do not propagate
                // into the click dispatch.
                holder.itemView.setOnClickListener((v) -> {
                    try {
                        if (onItemClickListener != null)
                            onItemClickListener.onItemClicked(item, index, v);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnLongClickListener((v) -> {
                    try {
                        if (onItemClickListener != null)
                            onItemClickListener.onItemLongClicked(item, index, v);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the long click, so the view's click listener does not
                    // also fire when the touch is released.
                    return true;
                });
                break;
            case 2:
                break;
            case 1:
                break;
        }
    }

    /**
     * Use this method in case you need to remove an item from the list.
     * @param item Item to be removed. Removal relies on the item's {@code equals}.
     */
    public void remove(T item) {
        if (item != null) {
            if (filter == null) {
                // The index is read before removal so the notification uses the old position. Both
                // indexOf and remove act on the first element that is equal to the item.
                int position = originalItems.indexOf(item);
                boolean status = originalItems.remove(item);

                if (notifyOnChange && status)
                    notifyItemRemoved(position + (header != null ? 1 : 0));

                Log.d(TAG, "Item: " + item + "\nindex is: " + position + "\nis removed: " + status);
            } else
                filter.remove(item);
        }
    }

    public void removeFooter() {
        this.footer = null;
    }

    /**
     * The view must not already have a parent, since addView throws in that case. Setting or
     * removing a header or footer sends no notification, even though the item count and every
     * position shift by one.
     */
    public void setFooter(View view) {
        footer = new CustomRelativeWrapper(view.getContext(), false);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        footer.addView(view, params);
    }

    public void setHeader(View view) {
        setHeader(view,false);
    }

    public void setHeader(View view, boolean useParallax) {
        // A view can have only one parent, so it is detached before being wrapped; addView would
        // throw otherwise. Failures during detaching are ignored.
        if (view.getParent() != null) {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Throwable e) {
                ;
            }
        }
        this.useHeaderParallax = useParallax;
        this.header= new CustomRelativeWrapper(view.getContext(), false);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.addView(view, params);
    }

    /**
     * Turning notifications back on triggers a full refresh, because changes made while they were
     * off were never reported.
     */
    public void setNotifyOnChange(boolean enable) {
        this.notifyOnChange = enable;
        if (enable)
            notifyDataSetChanged();
    }


    public void setOnItemClickListener (OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void showFooter() {
        Log.d(TAG, "showFooter: " + footer);
        if (footer != null)
            footer.setVisibility(View.VISIBLE);
    }

    /**
     * Sometimes we may want to remove and item from a list and right back insert the same item
     * but in another position. This method calls {@link #remove(T)} and {@link #add(T, int)}.
     * @param item Item to be placed in new position.
     * @param newPosition New position for the item.
     */
    public void swap(T item, int newPosition) {
        // The position is the index after removal. For [a, b, c], swap(a, 2) gives [b, c, a]. If
        // the item is not in the list, it is simply inserted.
        if (item != null) {
            remove(item);
            add(item, newPosition);
        }
    }

    public void hideFooter() {
        Log.d(TAG, "hideFooter: " + footer);
        // GONE hides the footer but keeps its slot: getItemCount still counts it and its position
        // keeps the footer view type.
        if (footer != null)
            footer.setVisibility(View.GONE);
    }

    public Context getContext() {
        return context;
    }

    @NonNull
    public BaseAdapter<T>.FooterViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(view);
    }
    @NonNull
    public BaseAdapter<T>.HeaderViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    public interface OnItemClickListener<T> {
        /**
         * Method that gets called when one of the items in the adapter is clicked.
         * @param item Clicked item.
         * @param position Position of the item in the list.
         * @param v Clicked view.
         */
        void onItemClicked(T item, int position, View v);
        /**
         * Method that gets called when one of the items in the adapter is long clicked.
         * @param item Clicked item.
         * @param position Position of the item on the actual list.
         * @param v Clicked view.
         */
        void onItemLongClicked(T item, int position, View v);
    }

    // ---------------------------------------------------------------------------------------------
    //                                                    F O O T E R
    // ---------------------------------------------------------------------------------------------
    /**
     * Use this as footer item regarding what you will need, +
     * {@link BaseAdapter#getContext()}.
     */
    public class FooterViewHolder extends BaseRecycleViewHolder<T> {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    //                                                    H E A D E R
    // ---------------------------------------------------------------------------------------------
    /**
     * Use this as Header item regarding how will this item be represented.
     * {@link BaseAdapter#getContext()}.
     */
    public class HeaderViewHolder extends BaseRecycleViewHolder<T> {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {
        }

    }

    protected RecyclerView.ItemAnimator getAnimation() {
        return new DefaultItemAnimator();
    }

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * The filter is created lazily. Once it exists, every add, remove and clear goes through it
     * instead of changing the adapter's list directly.
     */
    public ItemFilter getFilter() {
        if (filter == null)
            filter = new ItemFilter(this, originalItems);
        return filter;
    }

    /**
     * By default an item is matched on its toString text; override this to filter on other text.
     */
    protected String getFilterPattern(T item) {
        return item.toString();
    }

    // ---------------------------------------------------------------------------------------------
    //                                              B A S E    H O L D E R
    // ---------------------------------------------------------------------------------------------
    /**
     * Simple abstraction over {@link RecyclerView.ViewHolder} which is used by the
     * {@link BaseAdapter#onBindViewHolder(BaseRecycleViewHolder, int)}. When the holder is bound
     * this method is called with the corresponding data item and position in the list.
     *
     * @param <T> Object you use for the data list, the object that is supposed to fill out the views.
     */
    public abstract class BaseRecycleViewHolder<T> extends RecyclerView.ViewHolder {

        /**
         * Every view holder must implement this method in order to have access to the corresponding
         * object for the specified view and also the list position.
         * @param t Item so we can picket up it's property if needed in the specifies view.
         * @param position Items position in the original list.
         */
        public abstract void hold(T t, int position);

        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class CustomRelativeWrapper extends RelativeLayout {
        private boolean mShouldClip;

        private int mOffset;

        public CustomRelativeWrapper(Context context, boolean shouldClip) {
            super(context);
            mShouldClip = shouldClip;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (mShouldClip) {
                try {
                    // The rectangle is extended below by the current offset and applied before the
                    // children draw, so they are clipped to it. Clipping failures are ignored and
                    // drawing continues.
                    Rect clipRect = new Rect(getLeft(),getTop(), getRight(), getBottom() + mOffset);
                    canvas.clipRect(clipRect);
                } catch (Throwable e) {
                    ;
                }

            }
            super.dispatchDraw(canvas);
        }

        public void setClipY(int offset) {
            // Invalidating makes the next draw use the new offset.
            mOffset = offset;
            invalidate();
        }
    }
}
