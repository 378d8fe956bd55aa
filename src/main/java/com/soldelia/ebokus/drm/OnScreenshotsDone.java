/*
 * Callback with a single no-argument method that signals completion.
 */
package com.soldelia.ebokus.drm;

public interface OnScreenshotsDone {
	void onDone();
}
