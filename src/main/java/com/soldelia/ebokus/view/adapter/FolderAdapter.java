/*
 * Shows a list of folders in one of two modes fixed at construction. The short constructor gives
 * checkbox mode, where each row's checkbox mirrors the folder's own selected flag and the action
 * button is hidden. The listener constructor gives radio mode, where a row's radio button is
 * checked when its folder id equals the selected id, and action button clicks are sent to the
 * listener with that row's folder. getView keeps a Holder in each row's tag and the folder in the
 * button's tag, and onClick reads the folder back from there.
 */
package com.soldelia.ebokus.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.model.Folder;

import java.util.List;

/**
 * Custom {@link ArrayAdapter} for displaying folders.
 */
public class FolderAdapter extends ArrayAdapter<Folder> implements View.OnClickListener {

    /**
     * Caches a row's child views so recycled rows skip findViewById; the click listener is
     * attached once, when the row is first inflated.
     */
    private static class Holder {
        public TextView txtTitle;
        public ImageView btnAction;
        public CheckBox checkBox;
        public RadioButton radioButton;

        public Holder(View v, View.OnClickListener clickListener) {
            txtTitle = (TextView) v.findViewById(R.id.txt_title);
            btnAction = (ImageView) v.findViewById(R.id.btn_action);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            radioButton = (RadioButton) v.findViewById(R.id.radio_btn);

            if (clickListener != null) {
                btnAction.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * A listener for clicks of the action button.
     */
    public interface OnActionButtonClickListener {
        /**
         * Called when the action button is clicked.
         *
         * @param folder The clicked folder.
         */
        public void onActionButtonClick(Folder folder);
    }

    private final LayoutInflater mInflater;
    private final OnActionButtonClickListener mOnActionButtonClickListener;
    /**
     * True picks radio mode with a visible action button; false picks checkbox mode, where the
     * button is INVISIBLE and so still takes up its space.
     */
    private final boolean mAlwaysShowActionButton;
    /**
     * Only read in radio mode; the -1 given by the short constructor is never compared, because
     * that constructor picks checkbox mode.
     */
    private long mSelectedFolderId;

    public FolderAdapter(Context context, List<Folder> objects) {
        this(context, objects, null, false, -1);
    }

    public FolderAdapter(Context context, List<Folder> objects, OnActionButtonClickListener listener, long selectedFolderId) {
        this(context, objects, listener, true, selectedFolderId);
    }

    private FolderAdapter(Context context, List<Folder> objects, OnActionButtonClickListener listener,
                          boolean alwaysShowActionButton, long selectedFolderId) {
        super(context, R.layout.list_item_filter_folder, objects);

        mInflater = LayoutInflater.from(context);
        mOnActionButtonClickListener = listener;
        mAlwaysShowActionButton = alwaysShowActionButton;
        mSelectedFolderId = selectedFolderId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_filter_folder, parent, false);
            // The adapter itself handles clicks only when an outside listener exists, so with none
            // the button gets no click handler.
            holder = new Holder(convertView, mOnActionButtonClickListener == null ? null : this);

            // Visibility is set only at inflation, because the mode never changes and recycled
            // rows keep what was set here.
            if (mAlwaysShowActionButton) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.radioButton.setVisibility(View.GONE);
                holder.btnAction.setVisibility(View.INVISIBLE);
            }

            convertView.setTag(holder);
        }

        // Still null only when convertView was a recycled row, whose Holder was stored in its tag
        // when it was first inflated.
        if (holder == null) {
            holder = (Holder) convertView.getTag();
        }

        Folder folder = getItem(position);
        holder.txtTitle.setText(folder.getName());
        if (mAlwaysShowActionButton) {
            holder.radioButton.setChecked(folder.getId() == mSelectedFolderId);
        } else {
            holder.checkBox.setChecked(folder.isSelected());
        }
        // Retagged on every bind because a recycled row moves between positions, and onClick must
        // get the folder now shown.
        holder.btnAction.setTag(folder);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        if (mOnActionButtonClickListener != null) {
            // Only the 'action' button currently has a click listener
            mOnActionButtonClickListener.onActionButtonClick((Folder) view.getTag());
        }
    }

    /**
     * Tells the Adapter which folder is currently selected.
     * Note: This makes notifyDataSetChanged() be called.
     *
     * @param folderId The id of the selected folder.
     */
    public void setSelectedFolderId(long folderId) {
        mSelectedFolderId = folderId;
        // Rebinds the visible rows so the checked radio button moves to the new folder.
        notifyDataSetChanged();
    }
}
