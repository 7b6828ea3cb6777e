/*
 * Callback for a row whose checked state changed, giving the new state; ModelAdapter uses its own
 * nested version.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemCheckedChangeListener {
    void onItemCheckedChange(int position, boolean isChecked, View view, RecyclerView.ViewHolder holder);
}
