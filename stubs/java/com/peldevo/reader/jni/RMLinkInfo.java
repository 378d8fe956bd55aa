/*
 * Stand-in for the renderer's link on a screen (a renderer is not rebuilt): type 1 is a link
 * inside the book with a location as data, type 2 an external link with a URL.
 */
package com.peldevo.reader.jni;

import android.graphics.RectF;

public class RMLinkInfo {

    private final int type;
    private final String data;
    private final RectF[] rects;

    public RMLinkInfo(int type, String data, RectF[] rects) {
        this.type = type;
        this.data = data;
        this.rects = rects;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public RectF[] getRects() {
        return rects;
    }
}
