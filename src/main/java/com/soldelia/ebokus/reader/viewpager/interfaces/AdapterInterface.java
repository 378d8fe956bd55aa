/*
 * Contract for a pager adapter: supplies the current view and views at an offset ahead or behind,
 * steps forward or back, and reports a position.
 */
package com.soldelia.ebokus.reader.viewpager.interfaces;

import android.view.View;

public interface AdapterInterface {
	
	public View getCurrent();
	public boolean updateScreenInfo();
	public View getNextScreenAtOffset(int offset);
	public View getPreviousScreenAtOffset(int offset);
	public boolean stepSDKforward();
	public boolean stepSDKreverse();
	public double getCurrentPosition();
}
