package com.welvavex.mobile.util;

public class MathUtil {
    /**
     * Rounds a whole number to the given number of decimals: 0 or more decimals leave it as it is,
     * -1 rounds half up to tens, -2 to hundreds, and so on.
     */
    public static long round(long value, int decimals) {
        long unit = 1;
        for (int i = decimals; i < 0; i++) {
            unit *= 10;
        }
        return Math.round((double) value / unit) * unit;
    }
}
