/*
 * Divides two doubles through BigDecimal with a given number of decimals.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    //除法，结果保留scale位小数，四舍五入
    public static double div(double v1, double v2, int scale) {
        // div(1, 8, 2) gives 0.125 rounded half up to 0.13, and a zero v2 throws
        // ArithmeticException.
        return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
