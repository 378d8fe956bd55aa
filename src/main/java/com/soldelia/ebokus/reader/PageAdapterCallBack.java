package com.soldelia.ebokus.reader;

import com.soldelia.ebokus.drm.DRMPageAdapter;

/***
 * Callback interfaces that will notify when the pageAdapter is ready
 */
interface PageAdapterCallBack {

	/**
	 * Called when the page adapter is ready, with that adapter.
	 */
	public void onReady(DRMPageAdapter pageAdapter);
}
