/*
 * Callback with one method for a move to the previous page and one for the next.
 */
package com.soldelia.ebokus.reader.viewpager.interfaces;

public interface OnPageChangeListener {
	public void onPreviousPage();
	public void onNextPage();
}
