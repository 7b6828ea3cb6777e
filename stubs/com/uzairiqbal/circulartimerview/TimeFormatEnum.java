/*
 * Stand-in for com.uzairiqbal.circulartimerview.TimeFormatEnum (CircularTimerView 1.0, not served): the unit of
 * the timer's length. Only the unit the app uses.
 */
package com.uzairiqbal.circulartimerview;

public enum TimeFormatEnum {
    SECONDS(1000L);

    final long millis;

    TimeFormatEnum(long millis) {
        this.millis = millis;
    }
}
