/*
 * Shows a modal error or warning alert from any thread by posting the work to the activity's UI
 * thread. The OK button is the dialog's only way out, and it can also finish the activity.
 */
package com.soldelia.ebokus.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.soldelia.ebokus.R;

public class ErrorDialog {

	public static void showErrorDialog(final Activity activity, final boolean isWarning,
			final String message, final boolean shutdown) {

		// Posting through runOnUiThread lets worker threads call this method, because the dialog
		// must be built and shown on the UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int titleRef = R.string.title_errordialog;
				if (isWarning) {
					titleRef = R.string.title_warningdialog;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setMessage(message)
						.setTitle(titleRef)
						.setCancelable(false)
						.setPositiveButton(
								activity.getResources().getString(
										R.string.ok_button_text),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface di,
											int which) {
										// When shutdown is false, OK only closes the alert and the
										// activity stays open.
										if (shutdown) {
											activity.finish();
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
    
}
