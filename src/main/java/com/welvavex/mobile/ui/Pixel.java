package com.welvavex.mobile.ui;

/** A global pixel position at a zoom level. */
public class Pixel {
    public int x;
    public int y;

    public Pixel(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
