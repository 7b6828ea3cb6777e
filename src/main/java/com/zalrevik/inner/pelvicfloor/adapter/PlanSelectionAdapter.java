/*
 * Shows modules as a sectioned list: convert turns a ModuleBeanWrapper into one flat list in which
 * each title bean is followed by the data beans that share its module name. Each bean's show type
 * then decides whether it is drawn as a title row or an item row. The flat list is the only data
 * state: the constructor and updateData rebuild it, and counting, typing and binding all index
 * into it. Title rows show a name and one of eight fixed icons. Item rows show a name and, if a
 * listener was set before binding, pass taps on with their bean.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.holder.ModuleItemHolder;
import com.zalrevik.inner.pelvicfloor.adapter.holder.ModuleTitleHolder;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;

import java.util.ArrayList;
import java.util.List;

public class PlanSelectionAdapter extends RecyclerView.Adapter {

    /**
     * View type values; getItemViewType compares each bean's show type directly against these, so
     * a bean needs show type 0 or 1 to be drawn as a title or an item.
     */
    public static final int TITLE_ITEM = 0;
    public static final int GALLERY_ITEM = 1;
    /**
     * Flat display list with titles and their items interleaved in module order; adapter positions
     * are indices into it.
     */
    private List<ModuleBean> list = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    public PlanSelectionAdapter(ModuleBeanWrapper wrapper) {
        convert(wrapper);
    }

    public void updateData(ModuleBeanWrapper wrapper) {
        convert(wrapper);
        // The whole list is redrawn because convert can change both the number and the order of
        // rows.
        notifyDataSetChanged();
    }

    // Flattens the data: each module title is followed by the items belonging to it
    private void convert(ModuleBeanWrapper wrapper) {
        // Cleared first so that each call replaces the rows rather than appending to them.
        list.clear();
        // Every title scans all data beans, so T titles and D data beans cost T*D comparisons. For
        // example, titles A, B and data a1(A), b1(B), a2(A) give A, a1, a2, B, b1. A data bean
        // whose module name matches no title is left out, and equals is called on the title's
        // name, so a null title name throws.
        for (ModuleBean titleBean : wrapper.getModules()) {
            list.add(titleBean);
            for (ModuleBean dataBean : wrapper.getData()) {
                if (titleBean.getModuleName().equals(dataBean.getModuleName())) {
                    list.add(dataBean);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other type, including the -1 from getItemViewType, gets an item row.
        if (viewType == TITLE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_title, parent, false);
            return new ModuleTitleHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_item, parent, false);
            return new ModuleItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TITLE_ITEM:
                ModuleTitleHolder titleHolder = (ModuleTitleHolder) holder;
                // Both views are found through itemView on every bind.
                TextView tvTitle = titleHolder.itemView.findViewById(R.id.tv_module_title);
                ImageView ivIcon = titleHolder.itemView.findViewById(R.id.iv_module_icon);
                tvTitle.setText(list.get(position).getModuleName());
                // The icon is made visible again first because a recycled holder may have been
                // hidden by the fallback branch.
                ivIcon.setVisibility(View.VISIBLE);
                if (list.get(position).getModuleName().equals("产后修复")) {
                    ivIcon.setBackgroundResource(R.mipmap.content_ic_first);
                }else if (list.get(position).getModuleName().equals("生殖养护")) {
                    ivIcon.setBackgroundResource(R.mipmap.content_ic_second);
                }else if (list.get(position).getModuleName().equals("私密保健")) {
                    ivIcon.setBackgroundResource(R.mipmap.content_ic_third);
                }else if (list.get(position).getModuleName().equals("盆底训练")) {
                    ivIcon.setBackgroundResource(R.mipmap.content_ic_fourth);
                }else if (list.get(position).getModuleName().equals("盆底评估")) {
                    ivIcon.setBackgroundResource(R.mipmap.pd_estimate);
                }else if (list.get(position).getModuleName().equals("盆底康复")) {
                    ivIcon.setBackgroundResource(R.mipmap.pd_recure);
                }else if (list.get(position).getModuleName().equals("部位康复")) {
                    ivIcon.setBackgroundResource(R.mipmap.bw_recure);
                }else if (list.get(position).getModuleName().equals("分娩体验")) {
                    ivIcon.setBackgroundResource(R.mipmap.delivery_experience);
                }else {
                    // A module name outside the eight known ones hides the icon entirely.
                    ivIcon.setVisibility(View.GONE);
                }
                break;
            case GALLERY_ITEM:
                ModuleItemHolder galleryHolder = (ModuleItemHolder) holder;
                TextView tvName = galleryHolder.itemView.findViewById(R.id.tv_module_name);
                tvName.setText(list.get(position).getName());
                // The click handler is attached at bind time, so setOnItemClickListener must be
                // called before rows are bound; a later call takes effect only when rows are
                // rebound.
                if (onItemClickListener != null) {
                    galleryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bean is looked up by the position captured when the row was
                            // bound.
                            onItemClickListener.onClick(holder.itemView, list.get(position));
                        }
                    });
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Show types other than 0 and 1 fall through to -1.
        switch (list.get(position).getShowType()) {
            case TITLE_ITEM:
                return TITLE_ITEM;
            case GALLERY_ITEM:
                return GALLERY_ITEM;
        }
        return -1;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(View view, ModuleBean data);
    }
}
