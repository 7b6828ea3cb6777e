/*
 * Shows a single-choice list of SerialBean entries, each with a check box and a name. Selection is
 * kept in the beans. A tap on a check box runs selectData, which sets the flag on the tapped index
 * and clears it on all the others. The optional listener is then told, and every row is rebound so
 * that each box matches its bean. getDatas exposes the live list for reading the current choice.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.SerialBean;

import java.util.ArrayList;
import java.util.List;

public class SerialAdapter extends RecyclerView.Adapter<SerialAdapter.VH> {

    private int mWight;
    private LayoutInflater mInflater;
    private List<SerialBean> mItems=new ArrayList<SerialBean>();
    /**
     * Receives the new selection state after every check box tap.
     */
    private OnItemCheckedChangeListener mClickListener;

    public SerialAdapter(Context context) {

         mInflater= LayoutInflater.from(context);
    }

    public void setWight(int wight){
        this.mWight=wight;
    }

    public void setDatas(List<SerialBean> datas){
        mItems.clear();
        mItems.addAll(datas);
        notifyDataSetChanged();
    }

    public List<SerialBean> getDatas() {
        // Live internal list, not a copy; the beans' select flags give the current choice.
        return mItems;
    }

    public void refreshData(SerialBean entity){
        int position=mItems.indexOf(entity);
        if (position>=0){
            notifyItemChanged(position);
        }
    }

    /**
     * Sets exactly the given index and clears the rest, but redraws nothing; callers must notify.
     * For example, with three beans, selectData(1) gives false, true, false, and a position
     * outside the range, such as -1, clears them all.
     */
    public void selectData(int position){

        for (int index=0;index<mItems.size();index++){
            if (index==position){
                mItems.get(index).setSelect(true);
            }else {
                mItems.get(index).setSelect(false);
            }
        }
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serial,parent,false);
        final VH holder=new VH(view);
        // A click listener is used because setChecked in onBindViewHolder does not fire clicks.
        // A set listener is told which entry is now selected. The whole list is redrawn since the
        // previously selected row changes too.
        holder.cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectData(holder.getAdapterPosition());
                if (mClickListener != null) {
                    // The flag is read after selectData, so for a valid position it is true for
                    // the tapped row.
                    mClickListener.onItemCheckedChange(holder.getAdapterPosition(), mItems.get(holder.getAdapterPosition()).getSelect(), v, holder);
                }
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        SerialBean entity=mItems.get(position);

        holder.tvName.setText(entity.getName());
        // Rebinding resets the box to the bean's flag, which undoes the toggle the CheckBox made
        // on its own when the user tapped an already checked box.
        holder.cbSelect.setChecked(entity.getSelect());

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener checkedChangeListener){
        // Replaces any earlier listener; null stops the reports while taps still change the
        // selection.
        this.mClickListener=checkedChangeListener;
    }

    public SerialBean getMsg(int position){
        // Throws IndexOutOfBoundsException for positions outside 0..size-1.
        return mItems.get(position);
    }

    class VH extends RecyclerView.ViewHolder{

        private CheckBox cbSelect;
        private TextView tvName;

        public VH(View itemView) {
            super(itemView);
            cbSelect = itemView.findViewById(R.id.cb_select);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

}
