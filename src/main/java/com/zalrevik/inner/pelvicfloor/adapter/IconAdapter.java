package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.IconBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two parallel lists. mItem gives each index's normal icon and mItems gives its selected
 * icon. mItems drives the count and the selection.
 */
public class IconAdapter extends RecyclerView.Adapter<IconAdapter.VH> {

    private List<IconBean> mItem = new ArrayList<>();
    private List<IconBean> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    private OnItemCheckedChangeListener mClickListener;

    public IconAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }


    public void setWight(int mWight) {
        this.mWight = mWight;
    }

    /**
     * Both lists are copied. mItem must be at least as long as mItems, or binding an index past
     * its end throws.
     */
    public void setDatas(List<IconBean> moduleDataList, List<IconBean> gradualTrainList) {
        mItem.clear();
        mItem.addAll(moduleDataList);
        mItems.clear();
        mItems.addAll(gradualTrainList);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list. Changes show only after a notify.
     */
    public List<IconBean> getDatas() {
        return mItems;
    }

    public void refreshData(IconBean item) {
        int index2 = mItems.indexOf(item);
        if (index2 < 0) {
            return;
        }
        notifyItemChanged(index2);
    }

    /**
     * Single selection. A position outside the list, such as -1 from getAdapterPosition on an
     * unbound holder, clears every selection.
     */
    public void selectData(int position) {
        for (int i = 0; i < mItems.size(); i++) {
            if (i == position){
                mItems.get(i).setSelect(true);
            }else{
                mItems.get(i).setSelect(false);
            }
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon, parent, false);

        VH holder = new VH(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A full refresh, because both the old and the new selected rows change.
                selectData(holder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        IconBean iconBean = mItems.get(position);
        IconBean icon = mItem.get(position);
        // A selected row uses the icon from mItems. Otherwise the icon at the same index in mItem
        // is shown.
        if (iconBean.getSelect()) {
            holder.tvIcon. setBackgroundResource(iconBean.getIcon());
        }else {
            holder.tvIcon. setBackgroundResource(icon.getIcon());
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private ImageView tvIcon;


        public VH(View itemView) {
            super(itemView);

            tvIcon = itemView.findViewById(R.id.iv_icon);
        }
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener clickListener) {
        this.mClickListener = clickListener;
    }


    /**
     * Reads from mItems and throws for an out-of-range position.
     */
    public IconBean getMsg(int position) {
        return mItems.get(position);
    }
}
