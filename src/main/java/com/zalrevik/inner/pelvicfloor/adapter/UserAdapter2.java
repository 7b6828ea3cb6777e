/*
 * Shows a private copy of the users and tracks one highlighted position. A tap, handled by a
 * listener set when the holder is created, moves the highlight, rebinds the old and new rows and
 * then reports the position to the screen's listener. Binding reads the highlight to pick each
 * row's background.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-selection grid of users for SelectUserDialog: name, phone and an avatar chosen by sex.
 * Positions follow the order of the list given to setDatas.
 */
public class UserAdapter2 extends RecyclerView.Adapter<UserAdapter2.VH> {

    /**
     * setDatas copies into this list, so later changes to the caller's list do not reach the
     * adapter.
     */
    private List<UserEntity> mItems = new ArrayList<>();
    private OnItemClickListener mClickListener;
    /**
     * NO_POSITION means no row is highlighted.
     */
    private int mSelectPosition = RecyclerView.NO_POSITION;

    public UserAdapter2(Context context) {
    }

    /**
     * Replaces the shown users and clears the highlighted row.
     */
    public void setDatas(List<UserEntity> items) {
        mItems.clear();
        mItems.addAll(items);
        mSelectPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user2, parent, false);
        VH holder = new VH(v);
        // Set once per holder, as holders are reused; the position is read at tap time so it
        // follows the row the holder shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int old = mSelectPosition;
                mSelectPosition = position;
                if (old != RecyclerView.NO_POSITION) {
                    // The old row is rebound to drop its highlight; tapping the highlighted row
                    // again keeps it highlighted.
                    notifyItemChanged(old);
                }
                notifyItemChanged(position);
                if (mClickListener != null) {
                    // The listener gets a position, so the screen maps it back through the list it
                    // passed to setDatas.
                    mClickListener.onItemClick(position, view, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        UserEntity model = mItems.get(position);
        holder.tvName.setText(model.getName());
        holder.tvPhone.setText(model.getPhone());
        // 1=女，2=男
        holder.ivHead.setBackgroundResource(model.getSex() == 2 ? R.mipmap.male_avatar : R.mipmap.female_avatar);
        holder.layoutItem.setBackgroundResource(position == mSelectPosition
                ? R.drawable.gradient_radius6dp_64d0a2 : R.drawable.gradient_radius6dp_17ffffffff);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private ImageView ivHead;
        private TextView tvName, tvPhone;
        private LinearLayout layoutItem;

        public VH(View itemView) {
            super(itemView);
            ivHead = itemView.findViewById(R.id.iv_head);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            layoutItem = itemView.findViewById(R.id.layout_item);
        }
    }
}
