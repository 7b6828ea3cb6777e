/*
 * All list behaviour comes from PlanSelectionAdapter built over the given wrapper; this subclass
 * only adds the constructor the selection screens call.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;

import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;

/**
 * The module picker of the selection screens: the same grouped list as PlanSelectionAdapter
 * (titles followed by their modules, view type 1 for a module), built with the screen's context.
 * Its OnItemClickListener is PlanSelectionAdapter.OnItemClickListener.
 */
public class ModuleSelectionAdapter extends PlanSelectionAdapter {

    public ModuleSelectionAdapter(Context context, ModuleBeanWrapper wrapper) {
        super(wrapper);
    }
}
