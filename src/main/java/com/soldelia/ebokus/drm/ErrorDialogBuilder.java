/*
 * Builds a non-cancelable alert dialog from string resource ids, with one button that passes the
 * dialog to an optional close callback.
 */
package com.soldelia.ebokus.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ErrorDialogBuilder {

	public static AlertDialog getAlertDialog(final Activity ctx, int titleResID, int messageResID, int closeButtonTextResID, final AlertDialogOnCloseInterface onClose) {
		CharSequence title = ctx.getText(titleResID);
	    CharSequence message = ctx.getText(messageResID);
	    CharSequence buttonText = ctx.getText(closeButtonTextResID);
	     
	    final AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
	    alertDialog.setOwnerActivity(ctx);
	    alertDialog.setTitle(title);
	    alertDialog.setMessage(message);
	    // Back presses and outside taps do not dismiss it, so the button is the way out.
	    alertDialog.setCancelable(false);
	    alertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		// onClose may be null; the click then only closes the dialog.
	    		if(onClose != null) {
	    			onClose.onClose(alertDialog);
	    		}
	        }
	    });
	    return alertDialog;
	}
	
	public static interface AlertDialogOnCloseInterface {
		public void onClose(AlertDialog alertDialog);
	}
}
