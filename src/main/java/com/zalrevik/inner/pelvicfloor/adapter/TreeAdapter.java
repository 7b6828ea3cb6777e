package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.View;

import com.zalrevik.inner.pelvicfloor.bean.TreeItem;

import java.util.List;

/**
 * Tree shown as a flat list. Every visible node is in display order, with each child directly
 * after its parent, and getLevel gives the node's depth.
 */
public abstract class TreeAdapter extends CommonAdapter<TreeItem> {

    public TreeAdapter(Context context) {
        super(context);
    }

    /**
     * Marks the node at position as open, records data as its children, and inserts them right
     * after it. Null data or a position outside the list is ignored.
     */
    @Override
    public void addData(int position, List<TreeItem> data){
        if(data==null){
            return;
        }

        if(position>=list.size()){
            return;
        }

        if(position<0){
            return;
        }

        list.get(position).setOpen(true);
        list.get(position).addChilds(data);
        super.addData(position + 1, data);
    }

    /**
     * Every shown row, at any level, and every child of a closed top-level node loses its
     * selection flag; a shown row that was selected is rebound at its own index. Then only item
     * gets isSelect, and the row at position is rebound.
     */
    public void setSelect(int position, boolean isSelect, TreeItem item){
        for (TreeItem row : this.list){
            if(row.isSelect()){
                row.setSelect(false);
                notifyItemChanged(this.list.indexOf(row));
            }
            if(row.getLevel() == 0 && !row.isOpen()){
                for(TreeItem child: row.getChild()){
                    if(child.isSelect()){
                        child.setSelect(false);
                    }
                }
            }
        }
        item.setSelect(isSelect);
        notifyItemChanged(position);
    }

    /**
     * Only direct children are inserted, not open grandchildren. A node with null or empty
     * children is not marked open.
     */
    public void doOpen(int position, TreeItem item){
        if(item.getChild() !=null && item.getChild().size() > 0){
            list.addAll(position + 1, item.getChild());
            item.setOpen(true);
            notifyItemRangeInserted(position + 1, item.getChild().size());
            notifyItemChanged(position);
        }
    }

    /**
     * Rows after the node are removed up to the next row of the same or a shallower level, or to
     * the end of the list. This also marks the removed descendants as closed. Example: a node at 2
     * whose next such row is at 6 loses rows 3 to 5, reported as 3 rows removed from index 3.
     */
    public void doClose(int position, TreeItem item){
        // A null child list or the last row has nothing below it to close.
        if(item.getChild() == null || position >= list.size() -1){
            return;
        }

        item.setOpen(false);
        int level = item.getLevel();

        int flagIndex = list.size();
        int startFlag = position + 1;
        for (int i = position + 1; i< list.size(); i++){
            if(level >=list.get(i).getLevel()){
                flagIndex = i;
                break;
            }
        }

        if(flagIndex >position){
            // Removing from the end backwards keeps the lower indexes valid while the loop runs.
            for (int i = flagIndex -1; i> position; i--){
                list.get(i).setOpen(false);
                list.remove(i);
            }
            notifyItemRangeRemoved(startFlag, flagIndex - position - 1);
            notifyItemChanged(position);
        }
    }

    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(TreeAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener<T>{
        void onItemAddClick(View v, int position, T model);
        void onItemDeleteClick(View v, int position, T model);
    }
}
