/*
 * Resolves a tap on a rendered screen into a link on a background thread. Also opens a URL through
 * an ACTION_VIEW intent, or shows a link error dialog on the UI thread.
 */
package com.soldelia.ebokus.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.util.Logg;

import org.apache.commons.lang3.StringUtils;

public class HitTestHandler {

	private static final String LOG_TAG = "HitTestHandler.";

	public static interface LinkListener {
		public static final int LINKTYPE_NONE = 3;
		public static final int LINKTYPE_INTERNAL = 1;
		public static final int LINKTYPE_EXTERNAL = 2;
		
		void onHitTestFinishedWithResult(String clickContent, int linkType);
	} 

	/**
	 * Internal links win: the external lookup runs only when no internal link is found. The
	 * listener runs on the new thread, not the UI thread, and gets null and LINKTYPE_NONE when
	 * neither lookup hits.
	 */
	public static void testForHit(final float x, final float y, final int currentScreen, final LinkListener listener) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int linkType = LinkListener.LINKTYPE_NONE;
				String clickContent = null;

				Logg.d(LOG_TAG + "testForHit: x=" + x);
				Logg.d(LOG_TAG + "testForHit: y=" + y);

				String content = DRMHandler.getInstance().getInternalLink(x,y,currentScreen);
				if(isValid(content)) {
					linkType = LinkListener.LINKTYPE_INTERNAL;
					clickContent = content;
				} else {
					content = DRMHandler.getInstance().getExternalLink(x,y,currentScreen);
					if(isValid(content)) {
						linkType = LinkListener.LINKTYPE_EXTERNAL;
						clickContent = content;
					}
				}

				listener.onHitTestFinishedWithResult(clickContent, linkType);
			}
		});

		thread.start();
	}

	private static boolean isValid(String content) {
		// Null and empty strings both count as no link.
		return !StringUtils.isEmpty(content);
	}

	/**
	 * startActivity throws ActivityNotFoundException when no activity handles the URI; it is not
	 * caught here.
	 */
	public static void startWebIntent(final Activity ctx, final String url) {
		Uri uriUrl = Uri.parse(url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);  
		ctx.startActivity(intent); 
	}
	
	public static void showLinkErrorDialog(final Activity ctx, final ErrorDialogBuilder.AlertDialogOnCloseInterface onClose) {
		// Posted to the UI thread, so callers on the hit-test thread can use it.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = ErrorDialogBuilder.getAlertDialog(ctx, R.string.title_errordialog, R.string.error_open_link_failed, R.string.dialog_close_button, onClose);
				alertDialog.show();
			}
		});
	}
}
