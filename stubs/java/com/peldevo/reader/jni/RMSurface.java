/*
 * Stand-in for the renderer's drawing surface (a renderer is not rebuilt): the bitmap that
 * RMBook.draw paints the current screen into.
 */
package com.peldevo.reader.jni;

import android.graphics.Bitmap;

public class RMSurface {

    private final Bitmap bitmap;
    private final String tag;
    private final int orientation;

    public RMSurface(Bitmap bitmap, String tag, int orientation) {
        this.bitmap = bitmap;
        this.tag = tag;
        this.orientation = orientation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
