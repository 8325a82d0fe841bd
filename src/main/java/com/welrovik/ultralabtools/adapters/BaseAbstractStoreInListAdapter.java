/*
 * Binds a StoreDetailModel to a list row showing a two-digit, one-based position, the pack title
 * and the item title, both upper-cased. Subclasses supply the layout through the base adapter and
 * the three view ids through the holder's abstract getters, which the constructor uses right away.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

public abstract class BaseAbstractStoreInListAdapter extends BaseAbstractAdapter<StoreDetailModel>{

    public BaseAbstractStoreInListAdapter(int resource, Context context) {
        super(resource, context);
    }

    public BaseAbstractStoreInListAdapter(List<StoreDetailModel> data, int resource, Context context) {
        super(data, resource, context);
    }

    public abstract class  StoreInListViewHolder extends BaseRecycleViewHolder<StoreDetailModel>{
        protected TextView id,packName,filterName;

        protected abstract int getPositionId();
        protected abstract int getPackNameId();
        protected abstract int getFilterNameId();
        public StoreInListViewHolder(View itemView) {
            super(itemView);
            initialize(itemView);
        }

        /**
         * Runs from the constructor, so subclass id getters must not rely on subclass fields,
         * which are not yet set at that point; an id not found in the row leaves that field null,
         * and setText then skips it.
         */
        protected void initialize(View itemView) {
            id=(TextView) itemView.findViewById(getPositionId());
            packName=(TextView) itemView.findViewById(getPackNameId());
            filterName=(TextView) itemView.findViewById(getFilterNameId());
        }

        @Override
        public void hold(StoreDetailModel data, int position) {

            // one-based position, padded to two digits
            String pos = position+1+"";
            // Example: position 0 gives "1", which is padded to "01"; position 9 gives "10", which
            // is left as is.
            pos=pos.length() != 1 ? pos : "0" + pos;

            setText(filterName,data.getTitle().toUpperCase());
            setText(packName,data.getPackTitle().toUpperCase());
            setText(id,pos);
        }

        protected void setText(TextView tv, String text){
            if(tv!=null)
                tv.setText(text);
        }
    }

}
