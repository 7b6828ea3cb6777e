/*
 * Shows MagnetismCustomEntity items as rows with a name and either a fixed icon or an edit area,
 * chosen by the item's data type. Row clicks, edit-area clicks and long presses all go to one
 * listener, with the holder's position read at tap time. Items live in an internal list that
 * setDatas replaces and refreshData redraws one entry at a time.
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
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;

import java.util.ArrayList;
import java.util.List;

public class MagnetismCustomAdapter extends RecyclerView.Adapter<MagnetismCustomAdapter.VH> {

    private List<MagnetismCustomEntity> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    private OnItemLongClickListener mClickListener;

    public MagnetismCustomAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }


    public void setWight(int mWight) {
        this.mWight = mWight;
    }

    /**
     * Copies the caller's entries, so later changes to that list are not seen until setDatas is
     * called again. A null list throws.
     */
    public void setDatas(List<MagnetismCustomEntity> list) {
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void refreshData(MagnetismCustomEntity item) {
        // indexOf matches by equals, so only an item equal to a held one redraws its row, and any
        // other item is ignored.
        int index = mItems.indexOf(item);
        if (index < 0) {
            return;
        }
        notifyItemChanged(index);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_magnetism_custom, parent, false);

        VH holder = new VH(view);
        // Listeners are set once per holder, so they read the position at tap time instead of
        // capturing an item. The position is passed as is and may be RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemClick(holder.getAdapterPosition(), v, holder);
                }
            }
        });

        holder.llEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemEditClick(holder.getAdapterPosition(), v, holder);
                }
            }
        });
        // Returning true consumes the long press, so releasing it does not also fire the row's
        // click listener.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemLongClick(holder.getAdapterPosition(), v, holder);
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        MagnetismCustomEntity magnetismCustomEntity = mItems.get(position);
        // getDataType can be null, so it is tested first, since comparing it with 2 unboxes it and
        // would throw on null. Type 2 shows the icon, and any other type, null included, shows the
        // edit area.
        if (magnetismCustomEntity.getDataType() != null && magnetismCustomEntity.getDataType() == 2){
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.llEdit.setVisibility(View.GONE);
        }else {
            holder.ivIcon.setVisibility(View.GONE);
            holder.llEdit.setVisibility(View.VISIBLE);
        }
        holder.tvName.setText(magnetismCustomEntity.getName());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ImageView ivIcon;
        private LinearLayout llEdit;


        public VH(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_module_name);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            llEdit = itemView.findViewById(R.id.ll_edit);
        }
    }

    /**
     * One listener receives click, edit and long-press events, and while it is null all three are
     * ignored.
     */
    public void setOnItemClickListener(OnItemLongClickListener clickListener) {
        this.mClickListener = clickListener;
    }


    /**
     * Throws for a position outside the list.
     */
    public MagnetismCustomEntity getMsg(int position) {
        return mItems.get(position);
    }
}
