/*
 * Shows a list of ModuleBean entries whose rows each toggle their own select flag when tapped. A
 * tap, handled only while a listener is set, flips the bean at that position through selectData,
 * redraws the whole list and then reports the position to the listener. onBindViewHolder shows a
 * row's frame, arrow and tick only when its bean is selected, so several rows can be selected at
 * once.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.SerialBean;

import java.util.ArrayList;
import java.util.List;

public class ModelAdapter extends RecyclerView.Adapter<ModelAdapter.VH> {
    private List<ModuleBean> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    /**
     * Typed by the nested OnItemCheckedChangeListener below, which shadows the package-level
     * interface of the same name and has no isChecked argument.
     */
    private OnItemCheckedChangeListener mClickListener;

    public ModelAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setWight(int wight) {
        mWight = wight;
    }

    public void setDatas(List<ModuleBean> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it reach the rows only after a
     * notify call.
     */
    public List<ModuleBean> getDatas() {
        return mItems;
    }

    public void refreshData(SerialBean bean) {
        // Finds the row with List.indexOf, which compares by equals; a bean not in the list leaves
        // the rows as they are.
        int index = mItems.indexOf(bean);
        if (index < 0) return;
        notifyItemChanged(index);
    }

    public void selectData(int position) {
        // Only the bean at position is flipped and the others keep their flag. A position outside
        // the list, such as NO_POSITION (-1), changes nothing but still triggers the full redraw.
        for (int i = 0; i < mItems.size(); i++) {
            if (i == position) {
                if (mItems.get(i).isSelect()) {
                    mItems.get(i).setSelect(false);
                } else {
                    mItems.get(i).setSelect(true);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_model, parent, false);
        final VH holder = new VH(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // Toggling comes before the callback, so the listener already sees the bean's
                    // new select state.
                    selectData(holder.getAdapterPosition());
                    mClickListener.onItemCheckedChange(holder.getAdapterPosition(), v, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        ModuleBean item = mItems.get(position);
        holder.tvName.setText(item.getName());
        if (item.isSelect()) {
            holder.rlFrame.setVisibility(View.VISIBLE);
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.ivTick.setVisibility(View.VISIBLE);
        } else {
            holder.rlFrame.setVisibility(View.INVISIBLE);
            holder.ivArrow.setVisibility(View.INVISIBLE);
            holder.ivTick.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        mClickListener = listener;
    }

    public interface OnItemCheckedChangeListener {
        void onItemCheckedChange(int position, View view, RecyclerView.ViewHolder holder);
    }

    class VH extends RecyclerView.ViewHolder {
        private TextView tvName;
        private RelativeLayout rlFrame;
        private ImageView ivTick;
        private ImageView ivArrow;

        public VH(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_model);
            rlFrame = itemView.findViewById(R.id.rl_frame);
            ivTick = itemView.findViewById(R.id.iv_tick);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
        }
    }

    /**
     * List.get throws for a position outside the list.
     */
    public ModuleBean getMsg(int position) {
        return mItems.get(position);
    }
}
