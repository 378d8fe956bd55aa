/*
 * Shows a book as three pages side by side: previous at minus one width, current at zero, next at
 * one width. Each page is an adapter view wrapped in a Page and painted in onDraw, which this view
 * supplies to a CanvasThread as its draw callback. Touches go through a framework GestureDetector
 * to an InfiniteGestureDetector, which calls back handleTouchDown, handleScroll, handleTap and
 * handleScrollingFinished. Drags move all three pages directly. On release or tap a PageScroller
 * animates their x through the PageInterface getters and setters, then calls scrollDone, which
 * rotates the page references and loads a new neighbour. While pages rotate, the rendering flag
 * makes the touch handlers ignore input.
 */
package com.soldelia.ebokus.reader.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.drm.HitTestHandler;
import com.soldelia.ebokus.reader.DRMBookReader;
import com.soldelia.ebokus.reader.viewpager.interfaces.AdapterInterface;
import com.soldelia.ebokus.reader.viewpager.interfaces.InfiniteViewPagerGestureInterface;
import com.soldelia.ebokus.reader.viewpager.interfaces.OnPageChangeListener;
import com.soldelia.ebokus.util.Logg;

/**
 * Custom built view pager
 */

public class InfiniteViewPager extends SurfaceView implements SurfaceHolder.Callback,
        CanvasThread.SurfaceOnDrawInterface,
        InfiniteViewPagerGestureInterface,
        PageScroller.PageInterface,
        HitTestHandler.LinkListener {

    public static final String LOG_TAG = "InfiniteViewPager.";
    /*
    a tap on the outer part of the screen should invoke a turn of page
     */
    private double tapArea = 0.20;
    /**
     * Taps left of this x page backward. The same value is the minimum drag distance that
     * completes a flip in handleScrollingFinished.
     */
    private int leftTapXThreshold;
    private int rightTapXThreshold;
    /*
    animation time in ms, the amount of time it takes for a page flip to finish
     */
    private double animationTime = 180;
    private AdapterInterface adapter;
    private OnPageChangeListener onPageChangeListener;
    private CanvasThread canvasThread;
    private Page currentPage;
    private Page nextPage;
    private Page prevPage;
    /**
     * Slot x positions for the three pages, set by setScreen to minus width, zero and width.
     */
    private int prevPosition;
    private int currentPosition;
    private int nextPosition;
    private View.OnTouchListener gestureListener;
    private GestureDetector gestureDetector;
    private int color = Color.WHITE;
    /*
    width and height should represent the current viewport width
     */
    private int width;
    private int height;
    /*
    used when performing a scroll
     */
    private PageScroller pageScroller;
    /**
     * Null when the context is not a DRMBookReader.
     */
    private final DRMBookReader activity;
    private int lastClickedX;
    private InfiniteGestureDetector myGestureDetector;
    // true iff rendering is going on and ongoing operation waiting for rendering to finish
    private boolean rendering;

    public InfiniteViewPager(Context context) {
        super(context);
        activity = context instanceof DRMBookReader ? (DRMBookReader) context : null;
        init(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = context instanceof DRMBookReader ? (DRMBookReader) context : null;
        init(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = context instanceof DRMBookReader ? (DRMBookReader) context : null;
        init(context);
    }

    /**
     * Registers this view for surface callbacks, so surfaceCreated and surfaceDestroyed start and
     * stop drawing. The canvas thread is only created here and is started in surfaceCreated. Sizes
     * come from the display until onSizeChanged supplies the view's own size.
     */
    private void init(Context context) {
        getHolder().addCallback(this);
        setFocusable(true);
        canvasThread = new CanvasThread(getHolder(), this);
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        setScreen(d.getWidth(), d.getHeight());
        setTouch();
    }

    /**
     * Only a PageScroller created after this call uses the new time, because surfaceCreated passes
     * animationTime only when it builds the scroller.
     */
    public void setAnimationTime(double animationTime) {
        this.animationTime = animationTime;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScreen(w, h);
    }

    /**
     * The thresholds are recomputed from this fraction only at the next setScreen call.
     */
    public void setTapArea(double tapArea) {
        this.tapArea = tapArea;
    }

    /**
     * @param width  specify the current width  of the viewport
     * @param height specify the current height of teh viewport
     */
    public void setScreen(int width, int height) {
        // Example: width 1080 and tapArea 0.20 give a left threshold of 216 and a right threshold
        // of 864.
        leftTapXThreshold = (int) (width * tapArea);
        rightTapXThreshold = width - leftTapXThreshold;
        this.width = width;
        this.height = height;
        prevPosition = -width;
        currentPosition = 0;
        nextPosition = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Gives the view the size of one viewport; its on-screen position comes from the Page x
     * through canvas translation in Page.draw.
     */
    private void layoutView(View v, int x) {
        v.layout(x, 0, x + width, height);
    }

    /*
    populates the view with three frames
     */
    private void populateView() {
        synchronized (getHolder()) {
            Logg.d(LOG_TAG + "populateView");
            // All three references are cleared first because loadCurrent leaves currentPage
            // untouched when the adapter returns null, so no stale page survives.
            prevPage = null;
            currentPage = null;
            nextPage = null;
            loadCurrent();
            loadNext(1);
            loadPrev(1);
            adapter.updateScreenInfo();
        }
    }

    /**
     * Builds the InfiniteGestureDetector with this view as its callback target, and a framework
     * GestureDetector that feeds it; onTouchEvent passes events to that detector.
     */
    private void setTouch() {
        setOnTouchListener(gestureListener);
        myGestureDetector = new InfiniteGestureDetector(this);
        gestureDetector = new GestureDetector(activity, myGestureDetector);
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

    }

    // thread rendering method
    @Override
    public void onDraw(Canvas canvas) {
        // Filling the whole surface each frame clears what the last frame left where no page
        // covers, such as the gap beside a dragged page.
        canvas.drawColor(color);
        if (prevPage != null) prevPage.draw(canvas);
        if (currentPage != null) currentPage.draw(canvas);
        if (nextPage != null) nextPage.draw(canvas);
    }

    /**
     * With a null adapter the pages already loaded are kept.
     */
    public void setAdapter(AdapterInterface adapter) {
        this.adapter = adapter;
        if (adapter != null) populateView();
    }

    public void setOnPageChangedListerner(OnPageChangeListener onPageChangesListener) {
        this.onPageChangeListener = onPageChangesListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events with more than one pointer are skipped but still reported as consumed.
        boolean r = true;
        int count = event.getPointerCount();
        if (count == 1) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // GestureDetector has no callback for lifting the finger, so ACTION_UP is handed
                // to the detector's onUp before the normal processing.
                myGestureDetector.onUp(event);
            }
            r = gestureDetector.onTouchEvent(event);
        }
        return r;
    }

    @Override
    public void handleScroll(int deltaX) {
        // A positive deltaX drags toward the next page and needs one to exist; a negative deltaX
        // needs a previous page. Page.onScroll subtracts, so deltaX 30 moves current from 0 to -30
        // and next from 1080 to 1050.
        if (!rendering) {
            if ((deltaX > 0 && nextPage != null) || (deltaX < 0 && prevPage != null)) {
                currentPage.onScroll(deltaX);
                if (nextPage != null) nextPage.onScroll(deltaX);
                if (prevPage != null) prevPage.onScroll(deltaX);
            }
        }
    }

    @Override
    public void handleTouchDown(float x, float y) {
        if (!rendering) {
            lastClickedX = (int) x;
            Point p = new Point((int) x, (int) y);
            // shift the point horizontally so it is relative to the centered viewport
            translatePoint(p);
            DRMHandler drmHandler = DRMHandler.getInstance();
            HitTestHandler.testForHit(p.x, p.y, (int) drmHandler.getCurrentPosition(), this);
        }
    }

    private void translatePoint(Point p) {
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int viewportWidth = DRMHandler.getInstance().getViewPortDimensions()[0];
        // Example: a screen 1080 wide with a viewport 1000 wide gives offset 40, so a touch at x
        // 100 becomes 60.
        int offset = (screenWidth - viewportWidth) / 2;
        p.offset(-offset, 0);
    }

    /**
     * A tap right of the right threshold flips forward and one left of the left threshold flips
     * backward, provided that neighbour exists. Every other tap, including an edge tap with no
     * neighbour, toggles the header and footer. Taps do nothing while pageScroller is null, that
     * is, before the surface is created or after it is destroyed.
     */
    @Override
    public void handleTap(float x) {
        // if we are currently rendering a page ignore the tap
        if (!rendering) {
            int axisX = Math.round(x);
            if (pageScroller != null) {
                if (nextPage != null && axisX > rightTapXThreshold) {
                    pageScroller.scroll(PageScroller.DIRECTION_FORWARD);
                    activity.hideHeaderAndFooter();
                } else if (prevPage != null && axisX < leftTapXThreshold) {
                    pageScroller.scroll(PageScroller.DIRECTION_BACKWARD);
                    activity.hideHeaderAndFooter();
                } else {
                    activity.toggleHeaderAndFooter();
                }
            }
        }
    }

    /**
     * Runs from scrollDone after the animation has already moved the pages a full width, so the
     * rotated pages sit in their new slots. The old next page is dropped, the adapter steps back,
     * and a fresh previous page is laid out at prevPosition.
     */
    private void gotoPreviousPage() {
        if (prevPage != null) {
            rendering = true;
            Logg.d(LOG_TAG + "loadPrev called");
            nextPage = currentPage;
            currentPage = prevPage;
            adapter.stepSDKreverse();
            if (onPageChangeListener != null) onPageChangeListener.onPreviousPage();
            loadPrev(1);
            rendering = false;
        }
    }

    /**
     * Mirror of gotoPreviousPage. The old previous page is dropped, the adapter steps forward, and
     * a fresh next page is loaded.
     */
    private void gotoNextPage() {
        if (nextPage != null) {
            rendering = true;
            Logg.d(LOG_TAG + "loadNext called");
            prevPage = currentPage;
            currentPage = nextPage;
            adapter.stepSDKforward();
            if (onPageChangeListener != null) onPageChangeListener.onNextPage();
            loadNext(1);
            rendering = false;
        }
    }

    /**
     * The offset counts screens beyond the current one. A null view leaves nextPage null, which
     * blocks forward drags and taps.
     */
    private void loadNext(int offset) {
        View v = adapter.getNextScreenAtOffset(offset);
        if (v != null) {
            layoutView(v, nextPosition);
            nextPage = new Page(v, nextPosition, 0);
        } else {
            nextPage = null;
            Logg.d(LOG_TAG + "we hit the first page");
        }
    }

    private void loadCurrent() {
        View v = adapter.getCurrent();
        if (v != null) {
            layoutView(v, currentPosition);
            currentPage = new Page(v, currentPosition, 0);
        }
    }

    private void loadPrev(int offset) {
        View v = adapter.getPreviousScreenAtOffset(offset);
        if (v != null) {
            layoutView(v, prevPosition);
            prevPage = new Page(v, prevPosition, 0);
        } else {
            prevPage = null;
            Logg.d(LOG_TAG + "we hit the first page");
        }
    }


    /**
     * Size changes are handled in onSizeChanged instead.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (pageScroller == null) {
            // Built once, using the one-page width held in nextPosition. The constructor blocks
            // until the scroller's handler thread is ready.
            pageScroller = new PageScroller(this, nextPosition, animationTime);
        }
        // A terminated Java thread cannot be restarted, so a new one replaces it.
        if (canvasThread == null || canvasThread.getState() == Thread.State.TERMINATED) {
            canvasThread = new CanvasThread(holder, this);
        }
        canvasThread.setRunning(true);
        if (!canvasThread.isAlive()) {
            canvasThread.start();
            Logg.d(LOG_TAG + "Canvas thread created and started");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The join is retried until it succeeds, with interruptions ignored, so the method does
        // not return while the thread may still be drawing. Afterwards the scroller's looper is
        // quit and the scroller dropped.
        boolean retry = true;
        canvasThread.setRunning(false);
        while (retry) {
            try {
                canvasThread.join();
                retry = false;
                Logg.d(LOG_TAG + "Canvas thread is destroyd");
            } catch (InterruptedException e) {
            }
        }
        if (pageScroller != null) {
            pageScroller.destroy();
            pageScroller = null;
        }
    }

    /**
     * onPause and onResume reuse the surface callbacks to stop and restart the threads.
     */
    public void onPause() {
        surfaceDestroyed(getHolder());
    }

    public void onResume() {
        surfaceCreated(getHolder());
    }

    @Override
    public void handleScrollingFinished(float x) {
        if (currentPage != null && pageScroller != null) {
            // Example with width 1080: a drag of 200 px is under 216 and snaps back, while 300 px
            // completes the flip in the drag direction.
            int dragDistance = Math.abs(currentPage.getX());
            if (dragDistance < leftTapXThreshold) {
                pageScroller.snap();
            } else {
                pageScroller.scroll();
            }
        }
    }

    @Override
    public void setNextX(int x) {
        if (nextPage != null) nextPage.setX(x);
    }

    @Override
    public void setPrevX(int x) {
        if (prevPage != null) prevPage.setX(x);
    }

    @Override
    public void setCurrentX(int x) {
        if (currentPage != null) currentPage.setX(x);
    }

    /**
     * An empty slot reads as 0.
     */
    @Override
    public int getNextX() {
        return (nextPage != null) ? nextPage.getX() : 0;
    }

    @Override
    public int getPrevX() {
        return (prevPage != null) ? prevPage.getX() : 0;
    }

    @Override
    public int getCurrentX() {
        return (currentPage != null) ? currentPage.getX() : 0;
    }

    /*
    when scrolling finishes this will happen.
     */
    @Override
    public void scrollDone(int direction) {
        switch (direction) {
            case PageScroller.DIRECTION_FORWARD: {
                gotoNextPage();
                break;
            }
            case PageScroller.DIRECTION_BACKWARD: {
                gotoPreviousPage();
                break;
            }
        }
    }

    // called when the hit test finishes.
    @Override
    public void onHitTestFinishedWithResult(final String link, final int linkType) {
        // Navigation is posted to the UI thread because it changes the activity's screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (linkType) {
                    // InternalLink page reference, look for Target
                    case 1: {
                        activity.gotoPage(link);
                        break;
                    }
                    // ExternalLink, regular link call web browser
                    case 2: {
                        activity.gotoUrl(link);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Simulates a tap one pixel past the right threshold. Without a next page this toggles the
     * header and footer instead.
     */
    public void onVolumeUp() {
        handleTap(rightTapXThreshold + 1);
    }

    public void onVolumeDown() {
        handleTap(leftTapXThreshold - 1);
    }
}
