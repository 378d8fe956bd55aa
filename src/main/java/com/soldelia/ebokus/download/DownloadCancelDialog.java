/*
 * An activity that only asks the user to confirm stopping a book's download. onCreate reads the
 * book id from the intent's data string and the title from an extra, falling back to a resource
 * string, then shows dialog 0. onCreateDialog builds a non-cancelable yes/no alert. Yes sends an
 * ACTION_CANCEL intent with the book id to DownloadService and finishes; No only finishes. If
 * onCreate throws, an error dialog is shown in place of the prompt.
 */
package com.soldelia.ebokus.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.view.ErrorDialog;

/**
 * Displays the "Are you sure that you want to cancel download" that confirms 
 * the stop download action
 */
public class DownloadCancelDialog extends Activity {

    private static final String LOG_TAG = "PurchaseCancelDialog.";
    /**
     * The extra key callers use to pass the title shown on the dialog.
     */
    public static final String INTENT_EXTRA_BOOKTITLE = "BOOK_TITLE";
    private String bookId;
    private String bookTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent prevIntent = getIntent();
            bookId = prevIntent.getDataString();
            bookTitle = prevIntent.getStringExtra(INTENT_EXTRA_BOOKTITLE);
            // A missing title falls back to the generic warning title, so the dialog always has a
            // title.
            if (bookTitle == null) {
                bookTitle = getString(R.string.title_warningdialog);
            }
            // Id 0 reaches onCreateDialog as id, and the buttons use that same id to dismiss the
            // dialog.
            showDialog(0);
        } catch (Throwable t) {
            Logg.e(LOG_TAG + "onCreate: ", t);
            String msg = getString(R.string.error_unknown) + "\n"
                    + getString(R.string.sorry_text);
            ErrorDialog.showErrorDialog(this, false, msg, true);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        String lText = getString(R.string.text_cancel_download);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, back cannot dismiss it, so the activity finishes
        // only through one of the two buttons.
        alertDialogBuilder.setMessage(lText).setTitle(bookTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel request goes out before the dialog is dismissed and the
                        // activity finishes.
                        createCancelIntent();
                        DownloadCancelDialog.this.dismissDialog(id);
                        DownloadCancelDialog.this.finish();
                    }
                })
                .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadCancelDialog.this.dismissDialog(id);
                        DownloadCancelDialog.this.finish();
                    }
                });
        // create alert dialog
        return alertDialogBuilder.create();
    }

    /**
     * Tells DownloadService to cancel, using the book id taken from the starting intent's data
     * string.
     */
    private void createCancelIntent() {
        Intent downloadServiceIntent = new Intent(DownloadCancelDialog.this,
                DownloadService.class);
        // bookId is passed on as is, including null when the starting intent carried no data.
        downloadServiceIntent.putExtra(DownloadService.INTENT_EXTRA_BOOKID, bookId);
        downloadServiceIntent.setAction(DownloadService.ACTION_CANCEL);
        startService(downloadServiceIntent);
    }
}
