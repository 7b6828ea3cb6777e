/*
 * Holder for the two lists read from the assets JSON. Nothing here sets a default, so either list
 * stays null when the JSON lacks it, and callers must check for that.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import java.util.List;

/**
 * The module lists as the assets JSON holds them: modules are the title rows, data the modules
 * under them (matched by moduleName).
 */
public class ModuleBeanWrapper {
    private List<ModuleBean> modules;
    private List<ModuleBean> data;

    public List<ModuleBean> getModules() {
        return modules;
    }

    public void setModules(List<ModuleBean> modules) {
        this.modules = modules;
    }

    public List<ModuleBean> getData() {
        return data;
    }

    public void setData(List<ModuleBean> data) {
        this.data = data;
    }
}
