package com.soldelia.ebokus.reader.viewpager.interfaces;

/**
 * Handler class for touch gestures.
 *
 */
public interface InfiniteViewPagerGestureInterface {

	/**
	 * Handle a tap event
	 * @param x
	 */
	public abstract void handleTap( float x );

	/**
	 * Handle the start of a new touch gesture
	 * @param x
	 * @param y
	 */
	public abstract void handleTouchDown( float x, float y );

	/**
	 * Handle a scroll event, where the user has changed the position of the finger on screen
	 * @param amount the amount of scrolling
	 */
	public abstract void handleScroll( int amount );

	/**
	 * Handle the end of a scrolling event, i.e when the finger is lifted from the screen.
	 * @param x the x position of the finger
	 */
	public abstract void handleScrollingFinished(float x );

}
