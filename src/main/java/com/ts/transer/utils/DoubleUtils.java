package com.ts.transer.utils;

public class DoubleUtils {

    // v1 / v2, 0 when v2 is 0
    public static double div(double v1, double v2) {
        if (v2 == 0) {
            return 0;
        }
        return v1 / v2;
    }
}
