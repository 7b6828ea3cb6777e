/*
 * Lists users with their name, phone and an avatar chosen from their sex value. The selected
 * user's row is drawn with a highlight. Tapping a row calls selectData, which leaves only that row
 * selected, and then reports the tap to the listener with the holder's current position. setDatas
 * replaces the contents, refreshData rebinds one stored entry, and getData looks up an entry with
 * a range check.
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

import com.bumptech.glide.request.RequestOptions;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.transform.GlideCircleTransform;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.VH> {

    private List<UserEntity> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    private OnItemClickListener mClickListener;
    private Context mContext;
    private RequestOptions requestOptions;

    public void setWight(int wight) {
        this.mWight = wight;
    }

    public UserAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.requestOptions = RequestOptions.bitmapTransform(new GlideCircleTransform())
                .placeholder(R.mipmap.test_head);
    }

    /**
     * The elements are copied, so the caller's list can change later without affecting the
     * adapter. Every row is rebound, and null throws from addAll.
     */
    public void setDatas(List<UserEntity> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * This is the adapter's own list. Changes made through it are drawn only after a notify call.
     */
    public List<UserEntity> getDatas() {
        return mItems;
    }

    /**
     * The entry is found by equals and its row is rebound from the stored object. An entry that is
     * not present is ignored.
     */
    public void refreshData(UserEntity model) {
        int i = mItems.indexOf(model);
        if (i < 0) {
            return;
        }
        notifyItemChanged(i);
    }

    /**
     * Marks p as selected and clears every other selected entry, rebinding p and each row whose
     * flag changed. Example: rows 0 to 2 with row 0 selected and p = 2 rebinds rows 0 and 2. An
     * out-of-range p, such as -1, leaves no row selected.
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        VH holder = new VH(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection moves before the listener is told, so the listener reads the
                // updated flags. A position of -1 while the holder is being removed clears every
                // selection.
                selectData(holder.getAdapterPosition());
                if (mClickListener != null) {
                    mClickListener.onItemClick(holder.getAdapterPosition(), view, holder);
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

        // Sex 1 gives female_avatar and 2 gives male_avatar. Any other value, including 0, also
        // falls back to female_avatar. The avatar is set as the view's background, not its image.
        if(model.getSex() == 1){
            holder.ivHead.setBackgroundResource(R.mipmap.female_avatar);
        }else if(model.getSex() == 2){
            holder.ivHead.setBackgroundResource(R.mipmap.male_avatar);
        }else{
            holder.ivHead.setBackgroundResource(R.mipmap.female_avatar);
        }

        // Both branches set a background, so a recycled holder never shows the previous row's
        // selection.
        if (model.isSelect()) {
            holder.layoutItem.setBackgroundResource(R.drawable.gradient_radius6dp_64d0a2);
        } else {
            holder.layoutItem.setBackgroundResource(R.drawable.gradient_radius6dp_17ffffffff);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private ImageView ivHead;
        private TextView tvName,tvPhone;
        private LinearLayout layoutItem;

        public VH(View itemView) {
            super(itemView);
            ivHead = itemView.findViewById(R.id.iv_head);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            layoutItem = itemView.findViewById(R.id.layout_item);
        }
    }

    public void setOnItemListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Positions outside 0 to size - 1 return null instead of throwing.
     */
    public UserEntity getData(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }
}
