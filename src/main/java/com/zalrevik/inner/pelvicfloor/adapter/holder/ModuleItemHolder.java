/*
 * A bare holder with no fields or logic, giving module rows a holder class of their own.
 */
package com.zalrevik.inner.pelvicfloor.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of one module (layout module_item); the adapter finds its views through itemView.
 */
public class ModuleItemHolder extends RecyclerView.ViewHolder {

    public ModuleItemHolder(View itemView) {
        super(itemView);
    }
}
