/*
 * Lists a treatment plan whose entries are of two kinds, picked by dataType. Type 1 is a course
 * heading. Type 2 is a training item showing its number, name, single-session time, last training
 * time and a progress state worked out from two counters. Both kinds share one layout and one view
 * type, and binding shows one part of the layout and hides the other. setDatas replaces the list,
 * and refreshData rebinds a single stored entry.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreatmentProgressAdapter extends RecyclerView.Adapter<TreatmentProgressAdapter.VH> {

    private List<MagnetismPlanEntity> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private int mWight;
    private Context mContext;
    private OnItemClickListener mClickListener;

    public void setWight(int wight) {
        mWight = wight;
    }

    public TreatmentProgressAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    /**
     * Copies the elements into the adapter's own list and rebinds every row. A null list throws
     * from addAll.
     */
    public void setDatas(List<MagnetismPlanEntity> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The entry is found by equals and only its row is redrawn. An entry that is not present does
     * nothing.
     */
    public void refreshData(MagnetismPlanEntity model) {
        int i = mItems.indexOf(model);
        if (i < 0) {
            return;
        }
        notifyItemChanged(i);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_treatment_progress, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        MagnetismPlanEntity model = mItems.get(position);
        // Holders are recycled between both kinds, so each branch sets the visibility of both
        // parts. A dataType other than 1 or 2 changes nothing, and the row keeps what it showed
        // before.
        if( model.getDataType() == 1){
            holder.tvCourse.setVisibility(View.VISIBLE);
            holder.llLayout2.setVisibility(View.GONE);
            holder.tvCourse.setText(model.getCourseName());
        }else if(model.getDataType() == 2){
            holder.tvCourse.setVisibility(View.GONE);
            holder.llLayout2.setVisibility(View.VISIBLE);
            holder.tvNum.setText(String.valueOf(model.getDataPos()));
            holder.tvTitle.setText(model.getName());
            // The localized string resource is used as the format pattern, and the treat time
            // fills its placeholder.
            holder.tvContent.setText(String.format(mContext.getString(R.string.single_training_time), model.getTreatTime()));
            // A null update time is shown as "-", so DateUtil.getMillon is only called with a
            // value.
            holder.tvTime.setText(String.format(mContext.getString(R.string.last_training_time),
                    model.getUpdateTime() != null ? DateUtil.getMillon(model.getUpdateTime()) : "-"));
            // The checks run in order, so equality wins first. Example: cureCount 0 and treatCount
            // 0 gives "completed" rather than "not started", because the equality test comes
            // before the zero test.
            if(Objects.equals(model.getCureCount(), model.getTreatCount())){
                holder.tvState.setText(mContext.getString(R.string.completed));
                holder.tvState.setTextColor(Color.parseColor("#0AE741"));
            }else if(model.getCureCount() == 0){
                holder.tvState.setText(mContext.getString(R.string.has_not_started));
                holder.tvState.setTextColor(Color.parseColor("#ffffff"));
            }else if(model.getCureCount() < model.getTreatCount()){
                holder.tvState.setText(String.format(mContext.getString(R.string.number_of_times_trained),model.getCureCount()));
                holder.tvState.setTextColor(Color.parseColor("#FAAD14"));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds every view of both row kinds. ll_layout2 wraps the training-item fields, and tv_course
     * is the heading.
     */
    class VH extends  RecyclerView.ViewHolder{
        private TextView tvNum;
        private TextView tvTitle;
        private TextView tvContent;
        private TextView tvTime;
        private TextView tvState;
        private TextView tvCourse;
        private LinearLayout llLayout2;

        public VH(View itemView) {
            super(itemView);
            tvNum = itemView.findViewById(R.id.tv_num);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvState = itemView.findViewById(R.id.tv_state);
            tvCourse = itemView.findViewById(R.id.tv_course);
            llLayout2 = itemView.findViewById(R.id.ll_layout2);


        }
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    public MagnetismPlanEntity getMsg(int position) {
        return mItems.get(position);
    }
}
