/*
 * Callback contract for a book cover: click, edit, building its context menu and opening one for a
 * view.
 */
package com.soldelia.ebokus.app;

import android.view.ContextMenu;
import android.view.View;

import com.soldelia.ebokus.model.Book;

public interface CoverListener {

    void onCoverClicked(Book book);

    void onCoverEdit(Book book);

    void onCreateCoverContextMenu(Book book, ContextMenu menu);

    void openContextMenu(View view);

}
