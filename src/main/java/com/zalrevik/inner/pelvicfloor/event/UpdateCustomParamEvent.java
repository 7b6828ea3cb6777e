/*
 * A mutable holder for one set of custom parameters, tagged with a position pos: rate, run time,
 * pause time, repeat count and two adjustments, A and B. Each value is a plain int with a getter
 * and a setter, and none of them is checked or bounded here.
 */
package com.zalrevik.inner.pelvicfloor.event;

public class UpdateCustomParamEvent {
    private int pos;
    private int Rate; //频率
    private int runTime;//运行时间
    private int pauseTime;//暂停时间
    private int repeatCount;//循环次数
    private int timeBaseA;//A脉宽调节
    private int timeBaseB;//B脉宽调节


    /**
     * All seven arguments are ints, so their order is the only thing that tells them apart. The
     * call must follow pos, rate, runtime, pausetime, repeatCount, baseA, baseB, because the
     * compiler cannot catch two swapped values such as runtime and pausetime.
     */
    public UpdateCustomParamEvent(int pos,int rate,int runtime,int pausetime,int repeatCount,int baseA,int baseB) {
        this.pos = pos;
        Rate = rate;
        this.runTime = runtime;
        this.pauseTime = pausetime;
        this.repeatCount = repeatCount;
        this.timeBaseA = baseA;
        this.timeBaseB = baseB;
    }


    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getRate() {
        return Rate;
    }

    public void setRate(int rate) {
        Rate = rate;
    }

    public int getRunTime() {
        return runTime;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getTimeBaseA() {
        return timeBaseA;
    }

    public void setTimeBaseA(int timeBaseA) {
        this.timeBaseA = timeBaseA;
    }

    public int getTimeBaseB() {
        return timeBaseB;
    }

    public void setTimeBaseB(int timeBaseB) {
        this.timeBaseB = timeBaseB;
    }
}
