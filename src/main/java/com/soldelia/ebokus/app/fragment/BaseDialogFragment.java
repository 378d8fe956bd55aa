/*
 * Holds what the dialog fragments share: getters that read the title, user id and book id from the
 * argument bundle, a dialog created without a title bar, and access to the application's
 * DatabaseManager.
 */
package com.soldelia.ebokus.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.persistence.DatabaseManager;

public class BaseDialogFragment extends DialogFragment {

    protected static final String KEY_TITLE = "title";
    protected static final String KEY_USER_ID = "user_id";
    protected static final String KEY_BOOK_ID = "book_id";

    protected String getTitle() {
        return getArguments().getString(KEY_TITLE);
    }
    protected String getUserId() {
        return getArguments().getString(KEY_USER_ID);
    }
    protected String getBookId() {
        return getArguments().getString(KEY_BOOK_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed before the dialog is returned, because requestFeature must
        // run before the window's content is set.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected DatabaseManager getDatabaseManager() {
        DitoApplication app = ((DitoApplication) getActivity().getApplication());
        return app.getDatabaseManager();
    }

}
