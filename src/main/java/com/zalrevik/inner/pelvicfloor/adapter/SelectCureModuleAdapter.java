/*
 * Shows treatment modules as toggle tiles: tapping a row flips that entity's select flag and
 * redraws the row, whose background follows the flag. Selection lives in the ShockModuleEntity
 * objects, so a caller learns which modules are chosen by reading them through getDatas. setDatas
 * replaces the list's contents and redraws every row.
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
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;

import java.util.ArrayList;
import java.util.List;

public class SelectCureModuleAdapter extends RecyclerView.Adapter<SelectCureModuleAdapter.VH> {

    private int mWight;
    private LayoutInflater mInflater;
    /**
     * Internal list of references to the caller's entities; the select flags set by taps are
     * written into those shared objects.
     */
    private List<ShockModuleEntity> mItems=new ArrayList<ShockModuleEntity>();
    private OnItemClickListener mClickListener;

    public SelectCureModuleAdapter(Context context) {

         mInflater= LayoutInflater.from(context);
    }

    public void setWight(int wight){
        this.mWight=wight;
    }

    public void setDatas(List<ShockModuleEntity> datas){
        mItems.clear();
        mItems.addAll(datas);
        notifyDataSetChanged();
    }

    public List<ShockModuleEntity> getDatas() {
        // Returns the live internal list, so a caller that edits it changes what the adapter shows
        // without any notification.
        return mItems;
    }

    public void refreshData(ShockModuleEntity entity){
        // Position of the first entry equal to the entity; an entity not present gives -1 and is
        // ignored.
        int position=mItems.indexOf(entity);
        if (position>=0){
            notifyItemChanged(position);
        }
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_cure_module,parent,false);
        final VH holder=new VH(view);
        // Selection is stored in the entities themselves. A tap before the row has a valid
        // adapter position again (right after setDatas) is ignored, because get(-1) throws.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Toggle: a selected entity becomes unselected and an unselected one becomes
                // selected, then refreshData finds the entity again and redraws its row.
                if (mItems.get(holder.getAdapterPosition()).isSelect()){
                    mItems.get(holder.getAdapterPosition()).setSelect(false);
                }else{
                    mItems.get(holder.getAdapterPosition()).setSelect(true);
                }
                refreshData(mItems.get(holder.getAdapterPosition()));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        ShockModuleEntity entity=mItems.get(position);

        holder.tvName.setText(entity.getName());

        // Both branches set the background because recycled rows keep the one from their last
        // bind.
        if (entity.isSelect()) {
            holder.layoutItem.setBackgroundResource(R.drawable.gradient_radius5dp_64d0a2);
        }else {
            holder.layoutItem.setBackgroundResource(R.drawable.round_5dp_172a4f_bg);
        }

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener){
        this.mClickListener=clickListener;
    }

    public ShockModuleEntity getMsg(int position){
        // Throws IndexOutOfBoundsException for positions outside 0..size-1.
        return mItems.get(position);
    }

    class VH extends RecyclerView.ViewHolder{

        private RelativeLayout layoutItem;
        private TextView tvName;

        public VH(View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.layout_item);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

}
