/*
 * A bare holder with no fields or logic, giving group title rows a holder class of their own.
 */
package com.zalrevik.inner.pelvicfloor.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Title row of a module group (layout module_title); the adapter finds its views through itemView.
 */
public class ModuleTitleHolder extends RecyclerView.ViewHolder {

    public ModuleTitleHolder(View itemView) {
        super(itemView);
    }
}
