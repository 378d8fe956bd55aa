/*
 * Turns gesture callbacks into calls on a pager interface: scroll distance rounded to whole
 * pixels, taps and double taps as an x coordinate, and touch-downs as x and y. A flag set during
 * scrolling lets onUp report the scroll's end once.
 */
package com.soldelia.ebokus.reader.viewpager;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.soldelia.ebokus.reader.viewpager.interfaces.InfiniteViewPagerGestureInterface;

public class InfiniteGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Set by onScroll and cleared by onUp, so the finish callback fires only after a scroll.
     */
    private boolean scrolling;

    InfiniteViewPagerGestureInterface infiniteViewPagerGestureInterface;

    public InfiniteGestureDetector(InfiniteViewPagerGestureInterface interfaceToUse) {
        infiniteViewPagerGestureInterface = interfaceToUse;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = true;
        infiniteViewPagerGestureInterface.handleScroll(Math.round(distanceX));
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        infiniteViewPagerGestureInterface.handleTap(e.getX());
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap is reported the same way as a single tap.
        infiniteViewPagerGestureInterface.handleTap(e.getX());
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        infiniteViewPagerGestureInterface.handleTouchDown(e.getX(),e.getY());
        // GestureDetector drops the rest of a gesture unless onDown returns true.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    /**
     * Not a GestureDetector callback; it runs only when the owner calls it on an up event.
     */
    public boolean onUp(MotionEvent e){
        if(scrolling){
            scrolling = false;
            infiniteViewPagerGestureInterface.handleScrollingFinished(e.getX());
        }
        return true;
    }

}
