/*
 * Shows a list of TabBean tabs, each row with the tab's icon set as the image view's background
 * and its name. setDatas replaces the whole list and refreshData redraws one stored entry. Each
 * row's click listener is attached once, when its holder is created, and reads the holder's
 * position only at tap time, so the position it reports stays correct after items move.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.TabBean;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.VH> {

    private List<TabBean> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    private OnItemClickListener mClickListener;

    public void setWight(int wight) {
        mWight = wight;
    }

    public TabAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * are not seen. Every row is rebound, and a null list throws from addAll.
     */
    public void setDatas(List<TabBean> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * indexOf matches by equals and takes the first hit, and only that row is rebound. Binding
     * reads the stored entry, so changes must be made on that object. An entry that is not in the
     * list is ignored.
     */
    public void refreshData(TabBean model) {
        int i = mItems.indexOf(model);
        if (i < 0) {
            return;
        }
        notifyItemChanged(i);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        VH holder = new VH(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mClickListener != null) {
                    // The position is read when the row is tapped. It is -1
                    // (RecyclerView.NO_POSITION) while the holder is being removed, and it reaches
                    // the listener unchecked.
                    mClickListener.onItemClick(holder.getAdapterPosition(), view, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        TabBean model = mItems.get(position);
        holder.ivIcon.setBackgroundResource(model.getIcon());
        holder.tvName.setText(model.getTabName());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VH extends  RecyclerView.ViewHolder{
        private ImageView ivIcon;
        private TextView tvName;

        public VH(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvName = itemView.findViewById(R.id.tv_name);

        }
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * There is no range check: a position outside 0 to size - 1 throws IndexOutOfBoundsException.
     */
    public TabBean getMsg(int position) {
        return mItems.get(position);
    }
}
