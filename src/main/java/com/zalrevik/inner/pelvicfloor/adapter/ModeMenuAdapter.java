/*
 * Feeds a list of custom stage entries into a RecyclerView side menu and keeps at most one row
 * highlighted. setDatas replaces the list and resets the per-position check flags in
 * mBooleanArray, which onBindViewHolder reads to pick each row's background, and setItemChecked
 * moves the highlight. Row clicks go to an OnItemMenuClickListener, split by whether the row is
 * the last one, and each row's delete area reports separately. Entries with data type 1 show an
 * add icon and no delete area, and the first row never shows one.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 定制模式侧边栏Adapter
 *
 */
public class ModeMenuAdapter extends RecyclerView.Adapter<ModeMenuAdapter.MyViewHolder> {
    private LayoutInflater mInflater;
    private OnItemMenuClickListener mClickListener;
    private Context mContext;
    /**
     * Checked flag per position, created in setDatas, so setDatas has to run before any row is
     * bound; positions never set read as false.
     */
    private SparseBooleanArray mBooleanArray;
    /**
     * Position last passed to setItemChecked, or -1 while none has been checked yet.
     */
    private int mLastCheckedPosition = -1;
    private List<MagnetismCustomStageEntity> mItems = new ArrayList<>();

    public ModeMenuAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setDatas(List<MagnetismCustomStageEntity> items) {
        mItems.clear();
        mItems.addAll(items);
        // Replacing the array drops every checked flag. Nothing is redrawn here; rows update on
        // the next notify call, such as the one in setItemChecked.
        mBooleanArray = new SparseBooleanArray(mItems.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_mode_menu, parent, false);
        final MyViewHolder holder = new MyViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The last row is the add entry and goes to onAddItemClick; every other row goes
                // to onItemClick. NO_POSITION (holder no longer bound to a position) is ignored.
                if (mClickListener != null && position != RecyclerView.NO_POSITION && position != mItems.size() - 1) {
                    mClickListener.onItemClick(position, v, holder);
                }else if(mClickListener != null && position != RecyclerView.NO_POSITION && position == mItems.size() - 1){
                    mClickListener.onAddItemClick(position, v, holder);
                }
            }
        });
        // The delete area reports its adapter position to onDeleteItemClick without the
        // NO_POSITION and last-row checks used for the row click.
        holder.llDelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (mClickListener != null) {
                    mClickListener.onDeleteItemClick(position, v, holder);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (!mBooleanArray.get(position)) {
            holder.layoutItemRunModule.setBackgroundResource(R.drawable.round_5dp_172a4f_bg);
        } else {
            holder.layoutItemRunModule.setBackgroundResource(R.drawable.round_5dp_55e2a9_bg);
        }
        // Data type 1 marks an add entry, which gets the add icon and no delete area; a null type
        // falls to the stage branch.
        if(mItems.get(position).getDataType()!= null && mItems.get(position).getDataType() == 1){
            holder.llDelect.setVisibility(View.GONE);
            holder.ivIcon.setBackgroundResource(R.mipmap.add_roun_icon);
        }else{
            holder.llDelect.setVisibility(View.VISIBLE);
            holder.ivIcon.setBackgroundResource(R.mipmap.stage_icon);
        }

        // Row 0 never offers delete, whatever its data type.
        if(position == 0){
            holder.llDelect.setVisibility(View.GONE);
        }
        holder.tvName.setText(mItems.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * 设置当前选中的item
     *
     * @param position 当前选中item的位置
     */
    public void setItemChecked(int position) {
        // At most one entry stays true: set the new one, clear the previous one, then redraw.
        // Repeating the current position keeps it checked, because only another position is reset.
        mBooleanArray.put(position, true);
        // Example: after setItemChecked(2), calling setItemChecked(4) sets 4 true, sets 2 false
        // and notifies row 2, then mLastCheckedPosition becomes 4.
        if (mLastCheckedPosition > -1 && mLastCheckedPosition != position) {
            mBooleanArray.put(mLastCheckedPosition, false);
            notifyItemChanged(mLastCheckedPosition);
        }
        // Redraws every row anyway, so the single-row notify above is also covered by it.
        notifyDataSetChanged();
        mLastCheckedPosition = position;
    }

    public void setOnItemClickListener(OnItemMenuClickListener listener) {
        mClickListener = listener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivIcon;
        LinearLayout llDelect;
        RelativeLayout layoutItemRunModule;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            llDelect = itemView.findViewById(R.id.ll_delect);
            layoutItemRunModule = itemView.findViewById(R.id.layout_item_run_module);
        }
    }
}
