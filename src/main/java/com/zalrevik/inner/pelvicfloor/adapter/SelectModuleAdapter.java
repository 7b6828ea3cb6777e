/*
 * Shows a list of module names, each with a tap area whose clicks are reported to an
 * OnItemClickListener as the adapter position, the view and the holder. A tap does not change the
 * list; the listener's owner decides what happens. setDatas replaces the internal copy and redraws
 * every row, while refreshData redraws a single bean's row.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.wiget.AlwaysMarqueeTextView;

import java.util.ArrayList;
import java.util.List;

public class SelectModuleAdapter extends RecyclerView.Adapter<SelectModuleAdapter.VH> {

    private int mWight;
    private LayoutInflater mInflater;
    /**
     * Internal list of references to the caller's beans, replaced wholesale by setDatas.
     */
    private List<ModuleBean> mItems=new ArrayList<ModuleBean>();
    private OnItemClickListener mClickListener;

    public SelectModuleAdapter(Context context) {

         mInflater= LayoutInflater.from(context);
    }

    public void setWight(int wight){
        this.mWight=wight;
    }

    public void setDatas(List<ModuleBean> datas){
        mItems.clear();
        mItems.addAll(datas);
        notifyDataSetChanged();
    }

    public void refreshData(ModuleBean entity){
        // Looks the row up with ModuleBean.equals; a bean not in the list is ignored.
        int position=mItems.indexOf(entity);
        if (position>=0){
            notifyItemChanged(position);
        }
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_module,parent,false);
        final VH holder=new VH(view);
        // Set once per holder, so the position is read at click time; it can be NO_POSITION (-1)
        // while the layout is changing.
        holder.llDelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener!=null){
                    mClickListener.onItemClick(holder.getAdapterPosition(),v,holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        ModuleBean entity=mItems.get(position);

        // Only the name is bound, shown in an AlwaysMarqueeTextView.
        holder.tvName.setText(entity.getName());

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener){
        this.mClickListener=clickListener;
    }

    public ModuleBean getMsg(int position){
        // Throws IndexOutOfBoundsException for positions outside 0..size-1, including NO_POSITION.
        return mItems.get(position);
    }

    class VH extends RecyclerView.ViewHolder{

        private LinearLayout llDelect;
        private AlwaysMarqueeTextView tvName;

        public VH(View itemView) {
            super(itemView);
            llDelect = itemView.findViewById(R.id.ll_delect);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

}
