/*
 * Package-private rule for an HTTP 410 response during INIT or DOWNLOAD_BOOK. It marks the book
 * DOWNLOAD_ERROR and does not allow resuming, so getStatusText shows the failure with the
 * customer-support hint.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;

import java.net.HttpURLConnection;

class ResourceGone implements ProblemRule {

    @Override
    public boolean isApplicable(final Book book, final Throwable exception) {
        final Book.State state = book.getState();
        return (state == Book.State.INIT || state == Book.State.DOWNLOAD_BOOK) && exception instanceof UnexpectedResponsecodeException && ((UnexpectedResponsecodeException) exception).getActualCode() == HttpURLConnection.HTTP_GONE;
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    @Override
    public void handle(final Book book, final Throwable exception) {
        book.setStatus(Book.Status.DOWNLOAD_ERROR);
    }
}
