/*
 * Builds the app's confirmation and information dialogs from an integer id. createDialog picks a
 * private helper that creates an AlertDialog with the Context supplied by a DialogSupport. Each
 * button reports back to that same support with the dialog's id and whether the outcome was
 * positive, and then dismisses the dialog. The host activity therefore implements DialogSupport
 * once and tells dialogs apart in onDialogDismissed by the id.
 */
package com.soldelia.ebokus.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.soldelia.ebokus.R;

public class Dialogs {

	/**
	 * createDialog switches on these ids and onDialogDismissed receives them back, so each value
	 * must stay distinct.
	 */
	public static final int DIALOG_DELETE 				= 1000;
	public static final int DIALOG_DOWNLOAD 			= 1001;
	public static final int DIALOG_MUST_BE_LOGGED_IN 	= 1002;
	public static final int DIALOG_BOOK_INFO 			= 1003;
	public static final int DIALOG_CONNECTION_WARNING	= 1004;
	public static final int DIALOG_ARCHIVE 				= 1005;
	public static final int DIALOG_ARCHIVE_DRM			= 1006;
	
	/**
	 * getContext supplies the context that every dialog is built with. onDialogDismissed receives
	 * the dialog id, with true for the positive button and false for the negative one.
	 */
	public static interface DialogSupport {
		Context getContext();
		void onDialogDismissed(int dialogId, boolean positiveOutcome);
	}
	
    /**
     * bookTitle becomes the title of every dialog except the connection warning, and only the
     * book-info dialog uses bookInfo.
     */
    public static Dialog createDialog(final DialogSupport support, int id, String bookTitle, String bookInfo) {
    	Dialog dialog = null;
        switch (id) {
        case DIALOG_DELETE:
            dialog = createDeleteDialogBuilder(support, bookTitle);
            break;
        case DIALOG_DOWNLOAD:
            dialog = createDownloadDialogBuilder(support, bookTitle);
            break;
        case DIALOG_MUST_BE_LOGGED_IN:
            dialog = createMustBeLoggedInDialogBuilder(support, bookTitle);
            break;
        case DIALOG_BOOK_INFO:
        	dialog = createBookInfoDialogBuilder(support, bookTitle, bookInfo);
        	break;
        case DIALOG_CONNECTION_WARNING:
            dialog = createConnectionWarningDialogBuilder(support);
            break;
        case DIALOG_ARCHIVE:
            dialog = createArchiveDialogBuilder(support, bookTitle);
            break;
        case DIALOG_ARCHIVE_DRM:
            dialog = createArchiveDrmDialogBuilder(support, bookTitle);
            break;
        }
        // Stays null for an id with no case, for example 999, so callers must handle a null
        // dialog.
        return dialog;
    }

	/**
	 * Follows the same button and callback flow as the plain archive dialog, but shows its own
	 * message and reports DIALOG_ARCHIVE_DRM.
	 */
	private static Dialog createArchiveDrmDialogBuilder(final DialogSupport support, String bookTitle) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		// Because the dialog is not cancelable, back presses and outside touches cannot close it,
		// and the outcome always arrives through one of the two buttons.
		builder.setCancelable(false);
		builder.setTitle(bookTitle);
		builder.setMessage(R.string.dialog_msg_archive_drm);
		builder.setPositiveButton(R.string.button_archive_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The callback runs before dismiss, so the host receives the outcome while the
				// dialog is still on screen.
				support.onDialogDismissed(DIALOG_ARCHIVE_DRM, true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_archive_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_ARCHIVE_DRM, false);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * Asks for confirmation before archiving. Both buttons report DIALOG_ARCHIVE, and only the
	 * boolean tells them apart.
	 */
	private static Dialog createArchiveDialogBuilder(final DialogSupport support, String bookTitle) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		builder.setCancelable(false);
		builder.setTitle(bookTitle);
		builder.setMessage(R.string.dialog_msg_archive);
		builder.setPositiveButton(R.string.button_archive_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_ARCHIVE, true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_archive_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_ARCHIVE, false);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * bookDetails is used as the title, and a positive outcome means the user confirmed the
	 * deletion.
	 */
	private static Dialog createDeleteDialogBuilder(final DialogSupport support, String bookDetails) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		builder.setCancelable(false);
		builder.setTitle(bookDetails);
		builder.setMessage(R.string.dialog_msg_delete);
		builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_DELETE, true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_DELETE, false);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * Asks for confirmation before a download. Cancel reports false, so the host can tell an
	 * explicit refusal from an approval.
	 */
	private static Dialog createDownloadDialogBuilder(final DialogSupport support, String bookDetails) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		builder.setCancelable(false);
		builder.setTitle(bookDetails);
		builder.setMessage(R.string.dialog_msg_download);
		builder.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_DOWNLOAD, true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_DOWNLOAD, false);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * This dialog is cancelable and has only a positive button. The callback therefore always
	 * reports true, and closing the dialog with back sends no callback at all.
	 */
	private static Dialog createMustBeLoggedInDialogBuilder(final DialogSupport support, String bookDetails) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		builder.setCancelable(true);
		// Both strings are resolved through the support's context and joined with a newline,
		// placing the error heading above the explanation.
		String mess = support.getContext().getString(R.string.title_errordialog) + "\n" + 
				support.getContext().getString(R.string.dialog_error_must_be_logged_in_to_download);
		builder.setTitle(bookDetails);
		builder.setMessage(mess);
		builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_MUST_BE_LOGGED_IN, true);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * The free-form bookInfo becomes the message. Because the dialog is cancelable, dismissing it
	 * with back produces no callback.
	 */
	private static Dialog createBookInfoDialogBuilder(final DialogSupport support, String bookDetails, String bookInfo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		builder.setCancelable(true);
		builder.setTitle(bookDetails);
		builder.setMessage(bookInfo);
		builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_BOOK_INFO, true);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * Uses fixed resource strings instead of a book title. A positive outcome means the user chose
	 * to proceed, and Cancel reports false.
	 */
	private static Dialog createConnectionWarningDialogBuilder(final DialogSupport support) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(support.getContext());
		builder.setCancelable(false);
		builder.setTitle(R.string.title_3g_connection);
		builder.setMessage(R.string.text_3g_connection);
		builder.setPositiveButton(R.string.text_proceed, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_CONNECTION_WARNING, true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				support.onDialogDismissed(DIALOG_CONNECTION_WARNING, false);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
