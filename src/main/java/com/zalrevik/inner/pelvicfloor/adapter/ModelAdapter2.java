/*
 * Shows ModuleBean entries as rows with a name, a minute count and minus and plus buttons. The
 * buttons change no data themselves; each only reports its adapter position to the
 * OnOperateItemClickListener set through setOnItemClickListener, and the row itself has no click
 * handler. A caller that changes a bean can redraw its row with refreshData. The frame and arrow
 * of a row follow the bean's run flag, not its select flag.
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
import com.zalrevik.inner.pelvicfloor.wiget.AlwaysMarqueeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModelAdapter2 extends RecyclerView.Adapter<ModelAdapter2.VH> {
    private List<ModuleBean> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;
    private int mWight;
    private OnOperateItemClickListener mClickListener;

    public ModelAdapter2(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setWight(int wight) {
        mWight = wight;
    }

    public void setDatas(List<ModuleBean> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public List<ModuleBean> getDatas() {
        // Returns the adapter's own list, not a copy; edits made through it show only after a
        // notify call.
        return mItems;
    }

    public void refreshData(ModuleBean bean) {
        // List.indexOf matches by equals, and an unknown bean is ignored.
        int index = mItems.indexOf(bean);
        if (index < 0) return;
        notifyItemChanged(index);
    }

    public void selectData(int position) {
        // Flips only the select flag at position and redraws all rows; onBindViewHolder here reads
        // isRun, so the flip alone changes no visible frame.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_model2, parent, false);
        final VH holder = new VH(view);
        holder.tvMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // The position is NO_POSITION (-1) if the holder is no longer bound, and it is
                    // passed on unchecked.
                    mClickListener.onSubItemClick(holder.getAdapterPosition(), v, holder);
                }
            }
        });
        holder.tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onAddItemClick(holder.getAdapterPosition(), v, holder);
                }
            }
        });
        return holder;
    }

    public void setOnItemClickListener(OnOperateItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        ModuleBean item = mItems.get(position);
        holder.tvName.setText(item.getName());
        // The minutes string resource is a format pattern taking the bean's minute value;
        // Locale.ENGLISH keeps the digits Western whatever the device language.
        holder.tvTime.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.minutes), item.getMinute()));
        // Only a running entry's row shows the frame and arrow; INVISIBLE keeps their space so the
        // row layout does not shift.
        if (item.isRun()) {
            holder.rlFrame.setVisibility(View.VISIBLE);
            holder.ivArrow.setVisibility(View.VISIBLE);
        } else {
            holder.rlFrame.setVisibility(View.INVISIBLE);
            holder.ivArrow.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Throws from List.get for a position outside the list.
     */
    public ModuleBean getMsg(int position) {
        return mItems.get(position);
    }

    class VH extends RecyclerView.ViewHolder {
        private AlwaysMarqueeTextView tvName;
        private RelativeLayout rlFrame;
        private ImageView ivArrow;
        private TextView tvTime;
        private TextView tvAdd;
        private TextView tvMinus;

        public VH(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_model);
            rlFrame = itemView.findViewById(R.id.rl_frame);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvAdd = itemView.findViewById(R.id.tv_add);
            tvMinus = itemView.findViewById(R.id.tv_minus);
        }
    }

}
