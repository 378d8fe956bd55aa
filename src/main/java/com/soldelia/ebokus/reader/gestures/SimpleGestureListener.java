package com.soldelia.ebokus.reader.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture touch listener that handles only single tap and swipes. One can set
 * specific actions for each gesture.
 * 
 */
public abstract class SimpleGestureListener implements View.OnTouchListener {

	private final GestureDetector gdt = new GestureDetector(new GestureListener());

	/**
	 * Happens when the user does a left to right swipe.
	 */
	public abstract void onLeftToRight();

	/**
	 * Happens when the user does a right to left swipe.
	 */
	public abstract void onRightToLeft();

	/**
	 * Happens when the user does a single tab.
	 */
	public abstract void singleTab();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gdt.onTouchEvent(event);
		// Always consumes the event, so the view and its parents get no other touch handling for
		// it.
		return true;
	}

	/**
	 * Gesture listener. Handles the touch listener. The callback can be used in
	 * order to simulate a swipe or a single tab gesture.
	 * 
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
		 * them.
		 */
		private static final int SWIPE_MIN_DISTANCE = 60;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean isGestureHandled = false;
			// Horizontal swipes are tested first, so a diagonal fling that also passes the
			// vertical test counts as horizontal.
			if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				isGestureHandled = true;
				onRightToLeft();
			} else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				isGestureHandled = true;
				onLeftToRight();
			} else if ((e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				isGestureHandled = true;
			} else if ((e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				isGestureHandled = true;
			}
			return isGestureHandled;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			SimpleGestureListener.this.singleTab();
			return true;
		}

	}

}
