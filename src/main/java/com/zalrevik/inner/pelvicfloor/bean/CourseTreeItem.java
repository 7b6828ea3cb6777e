/*
 * Node of the course tree. Each node carries its level, open and selected flags, a map of
 * MagnetismPlanEntity data and its children. A node with no children reports an empty list rather
 * than null.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//课程数据结构
public class CourseTreeItem {
    //等级 这里从0开始
    private int level = 0;
    //是否展开
    private boolean isOpen = false;
    //是否选中
    private boolean isSelect = false;
    //数据
    private HashMap<String, MagnetismPlanEntity> obj;
    //孩子节点
    private List<CourseTreeItem> child;

    public CourseTreeItem(int level, boolean isOpen, HashMap<String, MagnetismPlanEntity> obj) {
        this.level = level;
        this.isOpen = isOpen;
        this.obj = obj;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public HashMap<String, MagnetismPlanEntity> getObj() {
        return obj;
    }

    public void setObj(HashMap<String, MagnetismPlanEntity> obj) {
        this.obj = obj;
    }

    /**
     * While no children are set this returns a new empty list each time, so callers can iterate
     * without a null check. Adding to that list attaches nothing to the node.
     */
    public List<CourseTreeItem> getChild() {
        return child == null ? new ArrayList<CourseTreeItem>() : child;
    }

    //添加孩子节点
    public void addChilds(List<CourseTreeItem> children) {
        // A null list is ignored and keeps any children already set. A non-null list replaces the
        // current children rather than appending to them.
        if (children == null)
            return;
        this.child = children;
    }
}
