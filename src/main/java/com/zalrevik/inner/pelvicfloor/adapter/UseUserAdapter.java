/*
 * Lists people by name with single selection, drawing the selected row with a different
 * background. A tap first moves the selection to the tapped row through selectData and then
 * reports the tap to the listener. A long press only reports to the listener. setDatas replaces
 * the list, getData reads one entry with a range check, and getDatas exposes the adapter's own
 * list.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.UseUserBean;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class UseUserAdapter extends RecyclerView.Adapter<UseUserAdapter.VH> {

    private List<UseUserBean> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    private OnItemClickListener mClickListener;
    private Context mContext;

    public void setWight(int wight) {
        mWight = wight;
    }

    public UseUserAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Copies the elements into the adapter's list and rebinds all rows. A null list throws from
     * addAll.
     */
    public void setDatas(List<UseUserBean> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy. Edits made through it show on screen only after a
     * notify call, and setDatas clears this same object.
     */
    public List<UseUserBean> getDatas() {
        return mItems;
    }

    public void refreshData(UserEntity model) {
        int i = mItems.indexOf(model);
        if (i < 0) {
            return;
        }
        notifyItemChanged(i);
    }

    /**
     * Marks index p as selected and clears every other selected entry. It rebinds p and only the
     * rows whose flag changed. Example: with four rows and row 1 selected, selectData(3) rebinds
     * rows 1 and 3. A p outside the list, such as -1, clears every selection and selects nothing.
     */
    public void selectData(int p) {
        for (int i = 0; i < mItems.size(); i++) {
            if (i == p) {
                mItems.get(i).setSelect(true);
                notifyItemChanged(i);
            } else if (mItems.get(i).isSelect()){
                mItems.get(i).setSelect(false);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_use_user, parent, false);
        VH holder = new VH(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection happens before the listener runs, so the listener already sees the new
                // flags. The position is read at tap time and is -1 while the holder is being
                // removed.
                selectData(holder.getAdapterPosition());
                if (mClickListener != null) {
                    mClickListener.onItemClick(holder.getAdapterPosition(), view, holder);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemLongClick(holder.getAdapterPosition(), v, holder);
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        UseUserBean model = mItems.get(position);
        holder.tvName.setText(model.getName());
        // Both branches set a background, so a recycled holder never keeps the look of the row it
        // showed before.
        if (model.isSelect()) {
            holder.layoutItem.setBackgroundResource(R.drawable.round_15dp_1cdbdd_bg);
        } else {
            holder.layoutItem.setBackgroundResource(R.drawable.round_15dp_1affffff_0dffffff_bg);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private TextView tvName;
        private RelativeLayout layoutItem;

        public VH(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            layoutItem = itemView.findViewById(R.id.layout_item);
        }
    }

    public void setOnItemListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder);
        void onItemLongClick(int position, View view, RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Any position outside 0 to size - 1, including -1, gives null instead of throwing.
     */
    public UseUserBean getData(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }
}
