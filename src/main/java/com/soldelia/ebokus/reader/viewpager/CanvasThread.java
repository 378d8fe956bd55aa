package com.soldelia.ebokus.reader.viewpager;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The draw loop of a surface: while running, it locks the surface's canvas, lets the view draw
 * into it and posts it, about 60 times a second.
 */
public class CanvasThread extends Thread {
    private static final long FRAME_MILLIS = 16;

    /**
     * Draws one frame into the surface's canvas.
     */
    public interface SurfaceOnDrawInterface {
        void onDraw(Canvas canvas);
    }

    private final SurfaceHolder mHolder;
    private final SurfaceOnDrawInterface mDrawer;
    private volatile boolean mRunning;

    public CanvasThread(SurfaceHolder holder, SurfaceOnDrawInterface drawer) {
        mHolder = holder;
        mDrawer = drawer;
    }

    public void setRunning(boolean running) {
        mRunning = running;
    }

    @Override
    public void run() {
        while (mRunning) {
            Canvas canvas = null;
            try {
                canvas = mHolder.lockCanvas();
                // The surface may not be ready yet; the frame is skipped then.
                if (canvas != null) {
                    synchronized (mHolder) {
                        mDrawer.onDraw(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
