/*
 * Gives each RecyclerView item the same margin on all four sides, equal to half the requested
 * spacing, so two neighbouring items end up the full spacing apart.
 */
package com.zalrevik.inner.pelvicfloor.decor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//重写 ItemDecoration的 getItemOffsets 对四周边距进行控制
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    private int mItemOffset;

    /**
     * The division drops the remainder, so a spacing of 9 gives 4 per side and neighbours sit 8
     * apart.
     */
    public ItemOffsetDecoration(int itemOffset) {
        //相邻两项各占一半间距
        mItemOffset = itemOffset/2;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        //左 上 右 下 边距
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
