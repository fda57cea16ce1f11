package com.datalogics.dlreader.jni;

import android.graphics.RectF;

/**
 * STAND-IN for the RMSDK renderer's link of a page (outside code): the rectangles, in page
 * coordinates, that the link covers.
 */
public class RMLinkInfo {
    private final RectF[] rects;

    public RMLinkInfo(RectF... rects) {
        this.rects = rects;
    }

    public RectF[] getRects() {
        return rects;
    }
}
