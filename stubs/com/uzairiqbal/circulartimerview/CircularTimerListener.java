/*
 * Stand-in for com.uzairiqbal.circulartimerview.CircularTimerListener (CircularTimerView 1.0, not served).
 */
package com.uzairiqbal.circulartimerview;

public interface CircularTimerListener {
    /** Called on each tick; the returned text is shown in the circle. */
    String updateDataOnTick(long remainingTimeInMs);

    void onTimerFinished();
}
