/*
 * Problem rule for file-system failures while downloading or extracting a book when external
 * storage is not available. It marks the book NO_SDCARD_ERROR and does not allow resuming.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.phone.PhoneInfo;
import com.soldelia.ebokus.util.FileSystemException;

public class NoSDCardAvailable implements ProblemRule {

    private final PhoneInfo phoneInfo;

    public NoSDCardAvailable(final PhoneInfo phoneInfo) {
        this.phoneInfo = phoneInfo;
    }

    @Override
    public boolean isApplicable(final Book book, final Throwable exception) {
        final Book.State state = book.getState();
        // All three conditions must hold. A file-system error while storage is present falls
        // through to later rules such as NoSpaceOnSDCard.
        return (state == Book.State.DOWNLOAD_BOOK || state == Book.State.EXTRACT) && (exception instanceof FileSystemException) && !phoneInfo.isExternalMemoryAvailable();
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    @Override
    public void handle(final Book book, final Throwable exception) {
        book.setStatus(Book.Status.NO_SDCARD_ERROR);
    }
}
