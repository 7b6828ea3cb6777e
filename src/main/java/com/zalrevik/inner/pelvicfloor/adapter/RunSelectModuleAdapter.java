/*
 * Lists modules with a minute count and a name, plus minus and plus buttons, and highlights beans
 * whose run flag is set. setDatas copies the beans into an internal list. The buttons change no
 * data themselves; they report the holder's current adapter position, the view and the holder to
 * an OnOperateItemClickListener. After a bean has been changed, refreshData redraws just that row.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RunSelectModuleAdapter extends RecyclerView.Adapter<RunSelectModuleAdapter.VH> {

    private int mWight;
    private LayoutInflater mInflater;
    /**
     * Holds references to the caller's beans, not copies, so changes made to a bean elsewhere show
     * up the next time its row is bound.
     */
    private List<ModuleBean> mItems=new ArrayList<ModuleBean>();
    private OnOperateItemClickListener mClickListener;
    private Context mContext;


    public RunSelectModuleAdapter(Context context) {

         mInflater= LayoutInflater.from(context);
         this.mContext=context;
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
        // The row is found with indexOf, which relies on ModuleBean.equals; a bean not in the list
        // is ignored.
        int position=mItems.indexOf(entity);
        if (position>=0){
            notifyItemChanged(position);
        }
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_run_select_module,parent,false);
        final VH holder=new VH(view);
        // Listeners are set once per holder rather than on every bind, and they read the position
        // at click time so that they stay correct after recycling. During layout changes that
        // value can be NO_POSITION (-1), and it is passed on unchanged.
        holder.btSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener!=null){
                    mClickListener.onSubItemClick(holder.getAdapterPosition(),v,holder);
                }
            }
        });

        holder.btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener!=null){
                    mClickListener.onAddItemClick(holder.getAdapterPosition(),v,holder);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        ModuleBean entity=mItems.get(position);

        // The string resource serves as the format pattern, and Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale.
        holder.tvTime.setText(String.format(Locale.ENGLISH,mContext.getString(R.string.minutes),entity.getMinute()));

        holder.tvName.setText(entity.getName());

        // Both branches set a background because a recycled row keeps whatever background it had
        // before.
        if (entity.isRun()){
            holder.itemLayout.setBackgroundResource(R.drawable.round_5dp_55e2a9_bg);
        }else {
            holder.itemLayout.setBackgroundResource(R.drawable.round_5dp_172a4f_bg);
        }

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnOperateItemClickListener clickListener){
        this.mClickListener=clickListener;
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0..size-1, including NO_POSITION.
     */
    public ModuleBean getMsg(int position){
        return mItems.get(position);
    }

    class VH extends RecyclerView.ViewHolder{

        private RelativeLayout itemLayout;

        private Button btSub;
        private Button btAdd;
        private TextView tvTime;
        private TextView tvName;


        public VH(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.layout_item_run_module);
            btSub = itemView.findViewById(R.id.bt_sub);
            btAdd = itemView.findViewById(R.id.bt_add);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

}
