/*
 * Node of a tree that can be expanded. Each node holds a depth level that starts at 0, an open
 * flag, a map of ShockCureItemEntity values keyed by string, and an optional list of child nodes
 * set in one call.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import com.zalrevik.inner.pelvicfloor.entity.ShockCureItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//脉冲数据结构
public class CureTreeItem {
    //等级 这里从0开始
    private int level = 0;
    //是否展开
    private boolean isOpen = false;
    //数据
    private HashMap<String,ShockCureItemEntity> obj;
    //孩子节点
    private List<CureTreeItem> child;


    public CureTreeItem(HashMap<String,ShockCureItemEntity> obj){
        this.obj=obj;
    }

    public CureTreeItem(boolean isOpen,HashMap<String,ShockCureItemEntity> obj){
        this.isOpen = isOpen;
        this.obj = obj;
    }
    public CureTreeItem(int level, boolean isOpen,HashMap<String,ShockCureItemEntity> obj) {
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

    public HashMap<String,ShockCureItemEntity> getObj() {
        return obj;
    }

    public void setObj(HashMap<String,ShockCureItemEntity> obj) {
        this.obj = obj;
    }

    public List<CureTreeItem> getChild() {
        // With no children set, each call returns a new empty list. Items added to that returned
        // list are not kept by the node.
        return child == null?new ArrayList<CureTreeItem>():child;
    }

    //添加孩子节点
    public void addChilds(List<CureTreeItem> chi){
        // A null list is ignored and any earlier children stay. Otherwise the whole child list is
        // replaced by the given list, not appended to.
        if(chi == null)
            return;
        this.child = chi;
    }
}
