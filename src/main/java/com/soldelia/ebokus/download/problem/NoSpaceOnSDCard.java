/*
 * Problem rule for file-system failures while downloading or extracting a book when external
 * storage is low. It marks the book SPACE_SDCARD_ERROR and does not allow resuming.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.phone.PhoneInfo;
import com.soldelia.ebokus.util.FileSystemException;

public class NoSpaceOnSDCard implements ProblemRule {

    private final PhoneInfo phoneInfo;

    public NoSpaceOnSDCard(final PhoneInfo phoneInfo) {
        this.phoneInfo = phoneInfo;
    }

    @Override
    public boolean isApplicable(final Book book, final Throwable exception) {
        final Book.State state = book.getState();
        // ProblemRuleFinder checks NoSDCardAvailable first. So when storage is unavailable, that
        // rule wins even if this test would also pass.
        return (state == Book.State.DOWNLOAD_BOOK || state == Book.State.EXTRACT) && (exception instanceof FileSystemException) && phoneInfo.isLowOnExternalMemory();
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    @Override
    public void handle(final Book book, final Throwable exception) {
        book.setStatus(Book.Status.SPACE_SDCARD_ERROR);
    }
}
