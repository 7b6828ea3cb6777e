/*
 * Lists chosen modules with a running number, a name and a minute count, plus a tap area and minus
 * and plus buttons. All three controls only report the holder's current adapter position, the view
 * and the holder: the tap area to an OnItemClickListener, and the buttons to an
 * OnOperateItemClickListener. Each listener is set through its own overload of
 * setOnItemClickListener. Here refreshData takes a position, so callers redraw a row by its index
 * after changing its bean.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;

import java.util.ArrayList;
import java.util.List;

public class SelectModuleMagnetismAdapter extends RecyclerView.Adapter<SelectModuleMagnetismAdapter.VH> {

    private int mWight;
    private LayoutInflater mInflater;
    /**
     * Internal list of references to the caller's beans; setDatas replaces its contents and
     * redraws everything.
     */
    private List<ModuleBean> mItems=new ArrayList<ModuleBean>();
    private OnItemClickListener mClickListener;
    private OnOperateItemClickListener mOperateClickListener;

    public SelectModuleMagnetismAdapter(Context context) {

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

    public void refreshData(int position){
        // Negative values such as NO_POSITION are skipped, so a position taken straight from
        // getAdapterPosition can be passed in.
        if (position>=0){
            notifyItemChanged(position);
        }
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_module_magnetism,parent,false);
        final VH holder=new VH(view);
        // Listeners are set once per holder and read the position at click time, so they stay
        // correct after rows are recycled.
        holder.llDelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener!=null){
                    mClickListener.onItemClick(holder.getAdapterPosition(),v,holder);
                }
            }
        });
        holder.btSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOperateClickListener!=null){
                    mOperateClickListener.onSubItemClick(holder.getAdapterPosition(),v,holder);
                }
            }
        });

        holder.btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOperateClickListener!=null){
                    mOperateClickListener.onAddItemClick(holder.getAdapterPosition(),v,holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        ModuleBean entity=mItems.get(position);

        holder.tvName.setText(entity.getName());
        // The minute count is followed by a fixed suffix string.
        holder.tvTime.setText(entity.getMinute()+"分钟");
        // Numbers count from 1 and come from the position. After the first of three rows is
        // removed, the remaining rows show 1 and 2 only once they are bound again.
        holder.tvNum.setText(String.valueOf(position+1));

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener){
        // The two overloads are chosen by argument type, so a plain null argument does not compile
        // without a cast.
        this.mClickListener=clickListener;
    }

    public void setOnItemClickListener(OnOperateItemClickListener clickListener){
        this.mOperateClickListener=clickListener;
    }

    public ModuleBean getMsg(int position){
        // Throws IndexOutOfBoundsException for positions outside 0..size-1.
        return mItems.get(position);
    }

    class VH extends RecyclerView.ViewHolder{

        private LinearLayout llDelect;
        private TextView tvName;
        private Button btSub;
        private Button btAdd;
        private TextView tvTime;
        private TextView tvNum;

        public VH(View itemView) {
            super(itemView);
            llDelect = itemView.findViewById(R.id.ll_delect);
            tvName = itemView.findViewById(R.id.tv_name);
            btSub = itemView.findViewById(R.id.bt_sub);
            btAdd = itemView.findViewById(R.id.bt_add);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvNum = itemView.findViewById(R.id.tv_num);
        }
    }

}
