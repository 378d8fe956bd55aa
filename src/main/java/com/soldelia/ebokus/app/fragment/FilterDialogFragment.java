/*
 * Shows a filter dialog for one user's book list. Its header holds a show-only-downloaded
 * checkbox, three sort-order radio buttons and an "all folders" row, followed by the user's
 * folders as a single-selection list. The starting state comes from the argument bundle, where
 * folder id -1 means no folder filter. Each change updates the views at once and reaches the host
 * activity, which must implement FilterDialogListener, through a runnable posted with a 300 ms
 * delay. A folder's action button asks for confirmation and then deletes the folder, resetting the
 * filter to all folders when that folder was selected.
 */
package com.soldelia.ebokus.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.Consts;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.exception.SoldeliaException;
import com.soldelia.ebokus.view.adapter.FolderAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilterDialogFragment extends BaseDialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
                   FolderAdapter.OnActionButtonClickListener,
                   CompoundButton.OnCheckedChangeListener {

    protected static final String KEY_FOLDER_ID  = "folder_id";
    protected static final String KEY_SHOW_ALL   = "show_all";
    protected static final String KEY_SORT_ORDER = "sort_order";

    /**
     * onShowAllChanged gets true when all books are to be shown, onFilterFolderSelected gets null
     * for all folders, and onSortOrderChanged gets one of the Consts sort values.
     */
    public interface FilterDialogListener {
        void onShowAllChanged(boolean showAllBooks);
        void onFilterFolderSelected(Folder f);
        void onSortOrderChanged(int sortOrder);
    }

    private FilterDialogListener mListener;
    private FolderAdapter mAdapter;
    private RadioButton mRadioBtnAllFolders;

    /**
     * -1 marks the sort order as not yet read from the arguments; getSortOrder loads it lazily and
     * setSortOrder replaces it.
     */
    private int mSortOrder = -1;
    /**
     * Id of the highlighted folder, or -1 when the all-folders row is selected.
     */
    private long mSelectedFolderId;

    public static FilterDialogFragment newInstance(String userId, int sortOrder,
                                                   boolean showAll, Folder filterFolder) {
        final FilterDialogFragment f = new FilterDialogFragment();

        final Bundle b = new Bundle();
        b.putString(KEY_USER_ID, userId);
        b.putBoolean(KEY_SHOW_ALL, showAll);
        b.putInt(KEY_SORT_ORDER, sortOrder);
        // A null folder is stored as -1, the same value setFilterFolder uses for all folders.
        b.putLong(KEY_FOLDER_ID, filterFolder == null ? -1 : filterFolder.getId());
        f.setArguments(b);

        return f;
    }

    private int getSortOrder() {
        // If the argument itself is -1, the field stays -1 and the bundle is read again on each
        // call.
        if (mSortOrder == -1)
            mSortOrder = getArguments().getInt(KEY_SORT_ORDER);
        return mSortOrder;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FilterDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement FilterDialogListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return getActivity().getLayoutInflater().inflate(R.layout.dialog_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dialog_title_filter);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ListView list = (ListView) view.findViewById(R.id.list);

        // Header:
        final View header = LayoutInflater.from(view.getContext())
                                          .inflate(R.layout.header_filter_sort, list, false);

        final View btnAllFolders = header.findViewById(R.id.btn_filter_folder_none);
        mRadioBtnAllFolders = (RadioButton) btnAllFolders.findViewById(R.id.radio_btn);
        btnAllFolders.setOnClickListener(this);
        ((TextView) btnAllFolders.findViewById(R.id.txt_title)).setText(R.string.title_all_folders);
        // The all-folders row reuses the folder-row layout. Its action button is made invisible,
        // which keeps its space, and its checkbox is removed from the layout.
        btnAllFolders.findViewById(R.id.btn_action).setVisibility(View.INVISIBLE);
        btnAllFolders.findViewById(R.id.checkbox).setVisibility(View.GONE);

        final CheckBox checkBoxShowOnlyDownloaded = (CheckBox)
                                                    header.findViewById(R.id.checkbox_show_only_downloaded);
        // The checkbox means the opposite of showAll, so show_all true leaves it unchecked.
        checkBoxShowOnlyDownloaded.setChecked(!getArguments().getBoolean(KEY_SHOW_ALL));
        checkBoxShowOnlyDownloaded.setOnCheckedChangeListener(this);

        int selectedItemId;
        final int sortOrder = getSortOrder();
        // Any value other than title or author, including read date, selects "last read".
        if (sortOrder == Consts.SORT_TITLE_ALPHABETIC)
            selectedItemId = R.id.radio_btn_sort_title;
        else if (sortOrder == Consts.SORT_AUTHOR_ALPHABETIC)
            selectedItemId = R.id.radio_btn_sort_author;
        else selectedItemId = R.id.radio_btn_sort_last_read;
        final int[] resIds = new int[] {
                R.id.radio_btn_sort_last_read,
                R.id.radio_btn_sort_title,
                R.id.radio_btn_sort_author
        };
        RadioButton rb;
        for (int i=0; i<resIds.length; i++) {
            rb = (RadioButton) header.findViewById(resIds[i]);
            // Each radio button's checked state is set before its listener is attached, so the
            // initial state does not call setSortOrder or the activity.
            rb.setChecked(resIds[i] == selectedItemId);
            rb.setOnCheckedChangeListener(this);
        }
        list.addHeaderView(header, null, false);

        // Footer:
        final View footer = LayoutInflater.from(view.getContext())
                                          .inflate(R.layout.footer_filter_sort, list, false);
        // Header and footer are added as not selectable, so only folder rows reach onItemClick.
        list.addFooterView(footer, null, false);

        final DatabaseManager dbManager = getDatabaseManager();

        List<Folder> folders;
        try {
            folders = dbManager.getFolders(getUserId());
        } catch (SoldeliaException e) {
            e.printStackTrace();
            // If loading fails, the list shows no folders, but the all-folders row in the header
            // stays available.
            folders = new ArrayList<Folder>();
        }

        mSelectedFolderId = getArguments().getLong(KEY_FOLDER_ID);
        // The adapter gets this fragment as its action-button listener, along with the starting
        // folder id to highlight.
        mAdapter = new FolderAdapter(getActivity(), folders, this, mSelectedFolderId);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(this);

        // Checks the all-folders radio button only when the argument folder id is -1.
        updateAllFoldersButton();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Folder f = (Folder) parent.getItemAtPosition(position);
        setFilterFolder(f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_filter_folder_none:
                setFilterFolder(null);
                break;
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (mListener != null) {
            final int id = buttonView.getId();
            if (id == R.id.checkbox_show_only_downloaded) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The value is inverted back, so checking "show only downloaded" sends
                        // false.
                        mListener.onShowAllChanged(!isChecked);
                    }
                });
            }
            // Unchecked events are ignored, so only a button being checked changes the sort order.
            if (isChecked)
                switch (id) {
                    case R.id.radio_btn_sort_last_read:
                        setSortOrder(Consts.SORT_READ_DATE);
                        break;

                    case R.id.radio_btn_sort_title:
                        setSortOrder(Consts.SORT_TITLE_ALPHABETIC);
                        break;

                    case R.id.radio_btn_sort_author:
                        setSortOrder(Consts.SORT_AUTHOR_ALPHABETIC);
                        break;
                }
        }
    }

    private void postDelayed(Runnable runnable) {
        // Any view's message queue can run the runnable. The all-folders radio button is used
        // here, so this works only after onViewCreated has set it.
        mRadioBtnAllFolders.postDelayed(runnable, 300);
    }

    private void setFilterFolder(final Folder f) {
        // The adapter highlight and the all-folders button change at once, and the listener call
        // follows 300 ms later. For example, tapping folder 7 unchecks the all-folders button
        // immediately and then sends that folder.
        mSelectedFolderId = f == null ? -1 : f.getId();
        mAdapter.setSelectedFolderId(mSelectedFolderId);
        updateAllFoldersButton();

        if (mListener != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onFilterFolderSelected(f);
                }
            });
        }
    }

    private void updateAllFoldersButton() {
        mRadioBtnAllFolders.setChecked(mSelectedFolderId == -1);
    }

    private void setSortOrder(final int order) {
        if (mListener != null) {
            // The stored order, and with it getSortOrder, changes only when a listener exists to
            // receive it.
            mSortOrder = order;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onSortOrderChanged(order);
                }
            });
        }
    }

    @Override
    public void onActionButtonClick(final Folder f) {
        // Ask user if the folder is to be deleted:
        new AlertDialog.Builder(getActivity())
                       .setTitle(f.getName())
                       .setMessage(R.string.dialog_msg_delete_folder)
                       .setNegativeButton(R.string.dialog_btn_no, null)
                       .setPositiveButton(R.string.dialog_btn_yes,
                               new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(final DialogInterface dialog,
                                                              final int which) {
                                              // Deletion runs only after the user confirms with
                                              // the yes button; the no button leaves the folder
                                              // untouched.
                                              deleteFolder(f);
                                          }
                                      })
                       .create()
                       .show();

    }

    /**
     * If the deleted folder was the active filter, the filter resets to all folders and the
     * listener is sent null. On SoldeliaException the adapter is left unchanged.
     */
    private void deleteFolder(final Folder f) {
        try {
            getDatabaseManager().deleteFolder(f);
            mAdapter.remove(f);
            if (f.getId() == mSelectedFolderId)
                setFilterFolder(null);
        } catch (SoldeliaException e) {
            e.printStackTrace();
        }
    }
}
