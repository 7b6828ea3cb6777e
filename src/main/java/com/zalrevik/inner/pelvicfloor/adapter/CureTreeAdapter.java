/*
 * Holds CureTreeItem rows as a flattened tree for a RecyclerView. A row expands when its recorded
 * children are spliced in after it, and collapses when the rows beneath it are removed, each with
 * matching range notifications. addData records the children so doOpen can reinsert them later,
 * and subclasses build the holders and forward taps to onItemClickListener.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.View;

import com.zalrevik.inner.pelvicfloor.bean.CureTreeItem;

import java.util.List;

public abstract class CureTreeAdapter extends CommonAdapter<CureTreeItem> {

    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public CureTreeAdapter(Context context) {
        super(context);
    }

    @Override
    public void addData(int parentPosition, List<CureTreeItem> dataList) {
        if (dataList != null && parentPosition < list.size() && parentPosition >= 0) {
            list.get(parentPosition).setOpen(true);
            list.get(parentPosition).addChilds(dataList);
            super.addData(parentPosition + 1, dataList);
        }
    }


    public void doOpen(int position, CureTreeItem item) {
        if (item.getChild() == null || item.getChild().size() <= 0) {
            return;
        }
        list.addAll(position + 1, item.getChild());
        item.setOpen(true);
        notifyItemRangeInserted(position + 1, item.getChild().size());
        notifyItemChanged(position);
    }

    public void doClose(int position, CureTreeItem item) {
        if (item.getChild() == null || position >= list.size() - 1) {
            return;
        }
        item.setOpen(false);
        int delCount = 0;
        int level = item.getLevel();
        int endIndex = list.size();
        int firstChild = position + 1;
        // The rows up to the next one at the same level are this row's descendants. With [A0, b3,
        // c3, D0] and A at 0, endIndex is 3, and rows 2 and then 1 are removed.
        for (int i = firstChild; i < list.size(); i++) {
            if (level == list.get(i).getLevel()) {
                endIndex = i;
                break;
            }
        }
        if (endIndex <= position) {
            return;
        }
        delCount = endIndex - position - 1;
        for (int i = endIndex - 1; i > position; i--) {
            // Marked closed because doOpen reinserts only direct children.
            list.get(i).setOpen(false);
            list.remove(i);
        }
        notifyItemRangeRemoved(firstChild, delCount);
        notifyItemChanged(position);
    }



    public interface OnItemClickListener<T> {
        void onItemAddClick(View view, int position, T model);

        void onItemDeleteClick(View view, int position, T model);
    }
}
