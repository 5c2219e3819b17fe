package com.ts.transer.utils;

public class DoubleUtils {

    // v1 / v2, not rounded
    public static double div(double v1, double v2) {
        return v1 / v2;
    }
}
