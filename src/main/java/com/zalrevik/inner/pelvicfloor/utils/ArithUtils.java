package com.zalrevik.inner.pelvicfloor.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Divides two doubles through BigDecimal with a given number of decimals.
 */
public class ArithUtils {

    //除法，结果保留scale位小数，四舍五入
    public static double div2(double v1, double v2, int scale) {
        // Double.toString keeps 0.1 as 0.1, not its binary expansion. div2(2, 3, 2) gives 0.67,
        // and a zero v2 throws ArithmeticException.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, RoundingMode.HALF_UP).doubleValue();
    }
}
