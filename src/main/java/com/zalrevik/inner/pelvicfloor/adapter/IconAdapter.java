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
 * Holds two parallel lists. mNormalIcons gives each index's normal icon and mSelectedIcons gives its selected
 * icon. mSelectedIcons drives the count and the selection.
 */
public class IconAdapter extends RecyclerView.Adapter<IconAdapter.VH> {

    private List<IconBean> mNormalIcons = new ArrayList<>();
    private List<IconBean> mSelectedIcons = new ArrayList<>();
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
     * Both lists are copied. mNormalIcons must be at least as long as mSelectedIcons, or binding an index past
     * its end throws.
     */
    public void setDatas(List<IconBean> normalIcons, List<IconBean> selectedIcons) {
        mNormalIcons.clear();
        mNormalIcons.addAll(normalIcons);
        mSelectedIcons.clear();
        mSelectedIcons.addAll(selectedIcons);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list. Changes show only after a notify.
     */
    public List<IconBean> getDatas() {
        return mSelectedIcons;
    }

    public void refreshData(IconBean item) {
        int index = mSelectedIcons.indexOf(item);
        if (index < 0) {
            return;
        }
        notifyItemChanged(index);
    }

    /**
     * Single selection. A position outside the list, such as -1 from getAdapterPosition on an
     * unbound holder, clears every selection.
     */
    public void selectData(int position) {
        for (int i = 0; i < mSelectedIcons.size(); i++) {
            if (i == position){
                mSelectedIcons.get(i).setSelect(true);
            }else{
                mSelectedIcons.get(i).setSelect(false);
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
        IconBean iconBean = mSelectedIcons.get(position);
        IconBean icon = mNormalIcons.get(position);
        // A selected row uses the icon from mSelectedIcons. Otherwise the icon at the same index in mNormalIcons
        // is shown.
        if (iconBean.getSelect()) {
            holder.ivIcon. setBackgroundResource(iconBean.getIcon());
        }else {
            holder.ivIcon. setBackgroundResource(icon.getIcon());
        }
    }

    @Override
    public int getItemCount() {
        return mSelectedIcons.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private ImageView ivIcon;


        public VH(View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.iv_icon);
        }
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener clickListener) {
        this.mClickListener = clickListener;
    }


    /**
     * Reads from mSelectedIcons and throws for an out-of-range position.
     */
    public IconBean getMsg(int position) {
        return mSelectedIcons.get(position);
    }
}
