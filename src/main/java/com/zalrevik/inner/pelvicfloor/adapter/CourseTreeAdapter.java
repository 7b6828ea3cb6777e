/*
 * Holds CourseTreeItem rows as a flattened tree for a RecyclerView. Each row's level gives its
 * depth, and opening a row splices its recorded child rows in directly after it. doOpen and
 * doClose insert or remove those rows with matching range notifications, then append a level-4 row
 * from getCourseTreeItem when the last row is not level 4. setSelect clears every selected row
 * before marking one, and subclasses build the holders and forward taps through
 * onItemClickListener.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.View;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.CourseTreeItem;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;

import java.util.HashMap;
import java.util.List;

public abstract class CourseTreeAdapter extends CommonAdapter<CourseTreeItem> {

    public OnItemClickListener onItemClickListener;
    private Context mContext;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public CourseTreeAdapter(Context context) {
        super(context);
        this.mContext = context;
    }
    @Override
    public void addData(int parentPosition, List<CourseTreeItem> dataList) {
        if (dataList != null && parentPosition < list.size() && parentPosition >= 0) {
            list.get(parentPosition).setOpen(true);
            list.get(parentPosition).addChilds(dataList);
            super.addData(parentPosition + 1, dataList);
        }
    }

    /**
     * Clears and redraws every selected row, then sets the flag on item and redraws position, so
     * item must be the row at position. With row 2 selected, setSelect(5, true, item5) redraws
     * rows 2 and 5, while isSelect false only clears.
     */
    public void setSelect(int position, boolean isSelect, CourseTreeItem item) {
        int i = 0;
        for (CourseTreeItem courseTreeItem : list) {
            if (courseTreeItem.isSelect()) {
                courseTreeItem.setSelect(false);
                notifyItemChanged(i);
            }
            i++;
        }
        item.setSelect(isSelect);
        notifyItemChanged(position);
    }

    public void doOpen(int position, CourseTreeItem item) {
        if (item.getChild() == null || item.getChild().size() <= 0) {
            return;
        }
        list.addAll(position + 1, item.getChild());
        notifyItemRangeInserted(position + 1, item.getChild().size());
        // keep the "add course" entry as the last row
        if (list.get(list.size() - 1).getLevel() != 4) {
            list.add(list.size(),getCourseTreeItem(4, mContext.getString(R.string.add_course)));
            notifyItemInserted(list.size() - 1);
        }
        item.setOpen(true);
        notifyItemChanged(position);
    }

    public void doClose(int position, CourseTreeItem item) {
        if (item.getChild() == null || position >= list.size() - 1) {
            return;
        }
        item.setOpen(false);
        int delCount = 0;
        int level = item.getLevel();
        int endIndex = list.size();
        int startIndex = position + 1;
        // The rows up to the next one at the same level belong to this row. With [A0, b3, c3, D0,
        // add4] and A at 0, endIndex is 3, delCount is 2 and rows 1 and 2 go. With [A0, b3, add4],
        // endIndex is the list size, so the add-course row is removed too and is re-added below.
        for (int i = startIndex; i < list.size(); i++) {
            if (level == list.get(i).getLevel()) {
                endIndex = i;
                break;
            }
        }
        if (endIndex <= position) {
            return;
        }
        delCount = endIndex - position - 1;
        // Removes from the end backwards so lower indices stay valid. Each removed row is marked
        // closed, because reopening the parent reinserts only its direct children.
        for (int i = endIndex - 1; i > position; i--) {
            list.get(i).setOpen(false);
            list.remove(i);
        }
        notifyItemRangeRemoved(startIndex, delCount);
        if (list.get(list.size() - 1).getLevel() != 4) {
            list.add(list.size(),getCourseTreeItem(4, mContext.getString(R.string.add_course)));
            notifyItemInserted(list.size() - 1);
        }
        notifyItemChanged(position);
    }

    /**
     * Builds a closed row whose name entry carries only the given text, which the holders read as
     * the row label.
     */
    private CourseTreeItem getCourseTreeItem(int level, String name) {
        HashMap<String, MagnetismPlanEntity> map = new HashMap<>();
        MagnetismPlanEntity titleEntity = new MagnetismPlanEntity();
        titleEntity.setName(name);
        map.put("name", titleEntity);
        return new CourseTreeItem(level, false, map);
    }




    /**
     * Each callback gets the row's position at tap time and the model bound to the row.
     */
    public interface OnItemClickListener<T> {
        void onAddItemClick(View view, int position, T model);

        void onSubItemClick(View view, int position, T model);

        void onItemAddClick(View view, int position, T model);

        void onItemDeleteClick(View view, int position, T model);
    }
}
