/*
 * Callback for a tap on a list row, with its adapter position and holder.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {
    void onItemClick(int position, View view, RecyclerView.ViewHolder holder);
}
