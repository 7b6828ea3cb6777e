/*
 * Node of the project/mode tree. It holds a level, open and selected flags, name data as a String
 * map, and children. Unlike CourseTreeItem, the level and the data have no setters.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//项目/模式树的数据结构，与CureTreeItem相同，数据为名称
public class TreeItem {
    //等级 这里从0开始
    private int level = 0;
    //是否展开
    private boolean isOpen = false;
    //是否选中
    private boolean isSelect = false;
    //数据
    private HashMap<String, String> obj;
    //孩子节点
    private List<TreeItem> child;

    public TreeItem(int level, boolean isOpen, HashMap<String, String> obj) {
        this.level = level;
        this.isOpen = isOpen;
        this.obj = obj;
    }

    public int getLevel() {
        return level;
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

    public HashMap<String, String> getObj() {
        return obj;
    }

    /**
     * While no children are set this returns a new empty list each time, so adding to it attaches
     * nothing.
     */
    public List<TreeItem> getChild() {
        return child == null ? new ArrayList<TreeItem>() : child;
    }

    //添加孩子节点
    public void addChilds(List<TreeItem> chi) {
        // A null list keeps the existing children; any other list replaces them.
        if (chi == null)
            return;
        this.child = chi;
    }
}
