/*
 * A mutable holder for one success flag, which is set at construction and can be changed later.
 */
package com.zalrevik.inner.pelvicfloor.event;

public class TempEvent {
    private boolean isSucc;

    public TempEvent(boolean succ) {
        isSucc = succ;
    }

    public boolean isSucc() {
        return isSucc;
    }

    public void setSucc(boolean succ) {
        isSucc = succ;
    }
}
