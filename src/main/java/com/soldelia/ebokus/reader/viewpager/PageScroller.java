package com.soldelia.ebokus.reader.viewpager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soldelia.ebokus.util.Logg;

import java.util.concurrent.CountDownLatch;

/**
 * The class will run in a separate thread called scrollerThread.
 * Handles the scrolling and snapping action of pageflipping.
 */
public class PageScroller {

    public static final String LOG_TAG = "PageScroller.";
    public static final int OPERATION_SCROLL = 100;
    public static final int OPERATION_SCROLL_TO = 101;
    public static final int OPERATION_SNAP = 102;
    /**
     * The direction is the sign of the x change: forward moves pages left.
     */
    public static final int DIRECTION_FORWARD = -1;
    public static final int DIRECTION_BACKWARD = 1;
    /**
     * This is milliseconds per animation step.
     */
    private final int sleep = 5;
    private final int pageWidth;
    private final double animationTime;
    private final ScrollerThread scrollerThread;
    private final PageInterface pageInterface;
    private volatile Handler scrollerHandler;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private int offsetX = 0;
    private int moved = 0;
    private int x = 0;
    private int direction;
    private int pixelsToMovePerLoop;
    private int startCurPos;
    private int startNextPos;
    private int startPrevPos;
    private int delta;
    private double pixelsToMoveTemp;

    /**
     * @param pageInterface interface for the class that is calling the PageScroller class
     * @param pageWidth     width of the page in pixels
     * @param animationTime animation time in ms, the amount of time it takes for
     *                      a page flip to finish
     */
    public PageScroller(PageInterface pageInterface, int pageWidth, double animationTime) {
        this.pageWidth = pageWidth;
        this.animationTime = animationTime;
        this.pageInterface = pageInterface;
        scrollerThread = new ScrollerThread();
        scrollerThread.start();
        // The requests below go through the thread's handler, so it has to exist first.
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Logg.e(LOG_TAG + "Interrupted while the scroller thread starts", e);
        }
    }

    /**
     * Snap a currentPage back to its position before a scroll or animation
     * was applied.
     */
    public void snap() {
        Message msg = scrollerHandler.obtainMessage(OPERATION_SNAP);
        scrollerHandler.sendMessage(msg);
    }

    /**
     * Continues scrolling the current page in the direction it was dragged
     */
    public void scroll() {
        Message msg = scrollerHandler.obtainMessage(OPERATION_SCROLL);
        scrollerHandler.sendMessage(msg);
    }


    public void scroll(int direction) {
        Message msg = scrollerHandler.obtainMessage(OPERATION_SCROLL_TO);
        msg.arg1 = direction;
        scrollerHandler.sendMessage(msg);
    }

    private void performScroll(int delta, int direction) {
        offsetX = 0;
        moved = 0;
        // Example: delta 1000, 180 ms and 5 ms steps give 27.7, so 27 px per step over 38 steps. A
        // delta under animationTime / sleep px (36 here) moves 1 px per step.
        pixelsToMoveTemp = (delta / animationTime) * sleep;
        if (pixelsToMoveTemp < 1) {
            pixelsToMoveTemp = 1;
        }
        pixelsToMovePerLoop = (int) pixelsToMoveTemp;
        startCurPos = pageInterface.getCurrentX();
        startNextPos = pageInterface.getNextX();
        startPrevPos = pageInterface.getPrevX();
        Logg.d(LOG_TAG + "perform scroll with delta: " + delta);
        while (moved < delta) {
            moved += pixelsToMovePerLoop;
            // The last step is clamped so pages land exactly on the target.
            if (moved >= delta) moved = delta;
            offsetX = moved * direction;
            pageInterface.setCurrentX(startCurPos + offsetX);
            pageInterface.setNextX(startNextPos + offsetX);
            pageInterface.setPrevX(startPrevPos + offsetX);
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                Logg.e(LOG_TAG + "Scroller failed to sleep", e);
            }
        }
    }


    private void _snap() {
        delta = pageInterface.getCurrentX();
        // This moves the current x back to 0. A positive x moves left (forward) and a negative x
        // moves right.
        direction = (delta > 0) ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
        performScroll(Math.abs(delta), direction);
    }

    private void _scroll() {
        x = pageInterface.getCurrentX();
        // This completes a drag: a page dragged right (x > 0) turns back. Example: width 1000 and
        // x -300 give forward with delta 700.
        direction = (x > 0) ? DIRECTION_BACKWARD : DIRECTION_FORWARD;
        x = Math.abs(x);
        delta = pageWidth - x;
        performScroll(delta, direction);
        pageInterface.scrollDone(direction);

    }

    /**
     * This moves a full page width from rest, as used by taps and volume keys.
     */
    private void _scrollTo(int direction) {
        delta = pageWidth;
        performScroll(delta, direction);
        pageInterface.scrollDone(direction);
    }

    public void destroy() {
        // Quitting the looper ends ScrollerThread's run. Messages sent afterwards are not handled.
        scrollerHandler.getLooper().quit();
    }

    interface PageInterface {

        public void setNextX(int x);

        public void setPrevX(int x);

        public void setCurrentX(int x);

        public int getNextX();

        public int getPrevX();

        public int getCurrentX();

        public void scrollDone(int direction);
    }

    /**
     * All operations run in order on this single thread, so a new request waits until the running
     * animation and its page swap finish.
     */
    class ScrollerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // prepare must come before the Handler so the handler binds to this thread's looper.
            Looper.prepare();

            scrollerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case OPERATION_SNAP: {
                            _snap();
                            break;
                        }
                        case OPERATION_SCROLL: {
                            _scroll();
                            break;
                        }
                        case OPERATION_SCROLL_TO: {
                            _scrollTo(msg.arg1);
                            break;
                        }
                        default: {
                            Logg.d(LOG_TAG + " looper: default with msg " + msg.what);
                            break;
                        }
                    }
                }
            };
            handlerReady.countDown();

            Looper.loop();
        }
    }
}
