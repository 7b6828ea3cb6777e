/*
 * Button callbacks from ModelAdapter2: minus reports onSubItemClick and plus reports
 * onAddItemClick, each with the row's position.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnOperateItemClickListener {
    void onSubItemClick(int position, View view, RecyclerView.ViewHolder holder);
    void onAddItemClick(int position, View view, RecyclerView.ViewHolder holder);
}
