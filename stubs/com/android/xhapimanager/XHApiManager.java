package com.android.xhapimanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the board vendor's XHApiManager jar (GPIO access; not served). It keeps the pin
 * values of the one board, shared by every instance: a set stores the value, a read returns it.
 * A pin never set reads 1, the released level.
 */
public class XHApiManager {
    private static final Map<Integer, Integer> PINS = new HashMap<>();

    public void XHSetGpioValue(int gpio, int value) {
        synchronized (PINS) {
            PINS.put(gpio, value);
        }
    }

    public int XHReadGpioValue(int gpio) {
        synchronized (PINS) {
            Integer value = PINS.get(gpio);
            return value == null ? 1 : value;
        }
    }
}
