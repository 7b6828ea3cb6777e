/*
 * Carries one name, fixed at construction, to the handler of the save-as.
 */
package com.zalrevik.inner.pelvicfloor.event;

/**
 * 自定义模式另存为：名称
 */
public class UpdateSetNameEvent {
    private String name;

    public UpdateSetNameEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
