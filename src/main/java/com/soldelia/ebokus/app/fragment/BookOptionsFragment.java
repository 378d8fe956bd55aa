/*
 * Shows a dialog for one book and user that lists the user's folders, with the folders that
 * already hold the book marked, and lets a tap add the book to a folder or remove it. Each change
 * goes to the database first, then updates the folder's selected flag and reports the folder id to
 * the hosting activity, which must implement BookOptionsDialogListener. A toolbar menu either
 * creates a new folder through a text-input dialog, which is saved and immediately receives the
 * book, or asks the activity to archive the book and closes.
 */
package com.soldelia.ebokus.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.Util;
import com.soldelia.ebokus.util.exception.SoldeliaException;
import com.soldelia.ebokus.view.adapter.FolderAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BookOptionsFragment extends BaseDialogFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
                   Toolbar.OnMenuItemClickListener {

    /**
     * Read in onViewCreated to choose the toolbar menu; an absent key reads as false.
     */
    protected static final String KEY_IS_DOWNLOADED = "is_downloaded";

    /**
     * Implemented by the host activity: onFolderContentChanged receives the id of the folder the
     * book was added to or removed from, and onArchiveBook receives the id of the book to archive.
     */
    public interface BookOptionsDialogListener {
        void onFolderContentChanged(long folderId);
        void onArchiveBook(String bookId);
    }

    private BookOptionsDialogListener mListener;
    private FolderAdapter mAdapter;
    private TextView mTxtHeader;
    /**
     * Set when the folder list loads empty, so that saveFolder swaps the no-folders header back to
     * the normal one once, after the first folder is created.
     */
    private boolean mHasNoFolders;

    /**
     * Stores only the book's title and id and the user id as arguments, so the dialog can be
     * rebuilt from the bundle when the fragment is recreated.
     */
    public static BookOptionsFragment newInstance(Book book, String userId) {
        final BookOptionsFragment f = new BookOptionsFragment();

        final Bundle b = new Bundle();
        b.putString(KEY_TITLE, book.getTitle());
        b.putString(KEY_BOOK_ID, book.getBookId());
        b.putString(KEY_USER_ID, userId);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host does not implement the listener, replacing the cast's message
        // with one that names the required interface.
        try {
            mListener = (BookOptionsDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement BookOptionsDialogListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_book_options, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.inflateMenu(getArguments().getBoolean(KEY_IS_DOWNLOADED)
                                    ? R.menu.book_options_w_delete : R.menu.book_options);
        toolbar.setOnMenuItemClickListener(this);

        final ListView list = (ListView) view.findViewById(R.id.list);
        mTxtHeader = (TextView) LayoutInflater.from(view.getContext()).inflate(
                R.layout.header_book_options, list, false);
        // Added as not selectable, so tapping the header does nothing; getItemAtPosition in
        // onItemClick already accounts for the header offset.
        list.addHeaderView(mTxtHeader, null, false);

        final DatabaseManager dbManager = getDatabaseManager();

        List<Folder> folders;

        try {
            folders = dbManager.getFolders(getUserId());
            // The second query returns only the folders that already hold this book. Their ids go
            // into a set, and each of the user's folders is flagged selected when its id is in it.
            // For example, with folders 3, 5 and 8 and the book stored in 5, only folder 5 starts
            // checked.
            final List<Folder> bookFolders = dbManager.getFolders(getBookId(), getUserId());
            final HashSet<Long> folderIds = new HashSet<Long>(bookFolders.size());
            for (final Folder f : bookFolders)
                folderIds.add(f.getId());
            for (final Folder f : folders) {
                f.setIsSelected(folderIds.contains(f.getId()));
            }
        } catch (SoldeliaException e) {
            e.printStackTrace();
            // A failed query falls back to an empty list, which then shows the no-folders header
            // instead of failing the dialog.
            folders = new ArrayList<Folder>();
        }

        if (folders.isEmpty()) {
            mHasNoFolders = true;
            mTxtHeader.setText(R.string.header_book_options_no_folders);
        }

        mAdapter = new FolderAdapter(getActivity(), folders);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A selected folder means the book is in it, so a tap toggles membership. The list is
        // redrawn afterwards even when the database call failed, in which case the flag is
        // unchanged.
        final Folder f = (Folder) parent.getItemAtPosition(position);
        if (f.isSelected())
            removeFromFolder(f);
        else
            addToFolder(f);
        mAdapter.notifyDataSetChanged();
    }

    private void removeFromFolder(Folder f) {
        try {
            getDatabaseManager().removeBookFromFolder(getBookId(), f);
            // The flag and the listener change only after the database call succeeds. A
            // SoldeliaException leaves both untouched.
            f.setIsSelected(false);
            if (mListener != null)
                mListener.onFolderContentChanged(f.getId());
        } catch (SoldeliaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors removeFromFolder: the database insert runs first, and only on success is the folder
     * marked selected and the listener given the folder id.
     */
    private void addToFolder(Folder f) {
        try {
            getDatabaseManager().addBookToFolder(getBookId(), f);
            f.setIsSelected(true);
            if (mListener != null)
                mListener.onFolderContentChanged(f.getId());
        } catch (SoldeliaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private void createNewFolder() {

        final View inputView = getActivity().getLayoutInflater()
                                            .inflate(R.layout.dialog_text_input, null, false);
        final TextInputLayout inputLayout = (TextInputLayout)
                                            inputView.findViewById(R.id.input_layout);
        final EditText edtInput = (EditText) inputView.findViewById(R.id.edt_note);
        inputLayout.setHint(getString(R.string.hint_folder_name));

        final AlertDialog d = new AlertDialog.Builder(getActivity())
                                             .setTitle(R.string.title_create_new_folder)
                                             .setView(inputView)
                                             .setNegativeButton(R.string.dialog_btn_cancel, null)
                                             .setPositiveButton(R.string.dialog_btn_save,
                                                                new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog,
                                                                                 int which) {
                                                                 saveFolder(edtInput.getText()
                                                                                    .toString());
                                                             }
                                                         })
                                             .create();
        // Pressing the keyboard's action key saves and closes the dialog here, because that key
        // does not go through the positive button.
        edtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveFolder(edtInput.getText().toString());
                d.dismiss();
                return true;
            }
        });
        d.show();
        edtInput.requestFocus();
        // The focus request is repeated after 200 ms together with showing the keyboard, so both
        // run some time after d.show() rather than in the same step.
        edtInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                edtInput.requestFocus();
                Util.showKeyboard(edtInput);
            }
        }, 200);
    }

    private void saveFolder(String folderName) {
        // Surrounding whitespace is trimmed and a name that is empty after trimming is ignored, so
        // "  Poems " becomes "Poems" while "   " saves nothing.
        folderName = folderName.trim();
        if (!TextUtils.isEmpty(folderName)) {

            final Folder f = new Folder(folderName, getUserId());

            try {
                // Persisting comes first; if it throws, the folder is neither listed nor linked.
                // After the adapter receives it, addToFolder links the current book and catches
                // its own exception, so the header still switches back even if linking fails.
                getDatabaseManager().persistFolder(f);
                mAdapter.add(f);

                addToFolder(f);

                if (mHasNoFolders) {
                    mHasNoFolders = false;
                    mTxtHeader.setText(R.string.header_book_options);
                }
            } catch (SoldeliaException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_create_folder:
                createNewFolder();
                break;

            case R.id.menu_archive:
                // Callback to archive book
                if (mListener != null) {
                    // The dialog closes only when a listener exists to archive the book; otherwise
                    // the tap does nothing.
                    mListener.onArchiveBook(getBookId());
                    dismiss();
                }
                break;
        }
        return true;
    }
}
