package com.welvavex.mobile.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Sort {
    /** Sorts the vector in place in the comparator's order (stable). */
    public static void sort(Vector vector, Comparator comparator) {
        Collections.sort(vector, comparator);
    }
}
