/*
 * Carries new A and B values together. Both are fixed once the event is built.
 */
package com.zalrevik.inner.pelvicfloor.event;

/**
 * 高级设置：A、B脉宽（时基）更新
 */
public class UpdateBaseABEvent {
    private int baseA;
    private int baseB;

    public UpdateBaseABEvent(int baseA, int baseB) {
        this.baseA = baseA;
        this.baseB = baseB;
    }

    public int getBaseA() {
        return baseA;
    }

    public int getBaseB() {
        return baseB;
    }
}
