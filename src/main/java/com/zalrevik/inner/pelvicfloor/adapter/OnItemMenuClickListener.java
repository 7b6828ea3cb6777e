/*
 * Menu callbacks from ModeMenuAdapter: the last row reports onAddItemClick, other rows
 * onItemClick, and a row's delete area onDeleteItemClick.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemMenuClickListener {
    void onItemClick(int position, View view, RecyclerView.ViewHolder holder);
    void onAddItemClick(int position, View view, RecyclerView.ViewHolder holder);
    void onDeleteItemClick(int position, View view, RecyclerView.ViewHolder holder);

}
