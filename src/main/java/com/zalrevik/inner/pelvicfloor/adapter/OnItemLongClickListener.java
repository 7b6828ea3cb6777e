/*
 * Callbacks for a row's tap, long press and edit action, each given the adapter position, the
 * touched view and the holder.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemLongClickListener {
    void onItemClick(int position, View view, RecyclerView.ViewHolder holder);

    void onItemLongClick(int position, View view, RecyclerView.ViewHolder holder);

    void onItemEditClick(int position, View view, RecyclerView.ViewHolder holder);
}
