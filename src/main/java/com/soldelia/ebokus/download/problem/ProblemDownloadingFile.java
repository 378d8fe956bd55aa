/*
 * Retryable rule for network errors and for non-410 unexpected response codes during book or cover
 * download. It sets NETWORK_ERROR and reports itself as resumable.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.NetworkException;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;

import java.net.HttpURLConnection;

public class ProblemDownloadingFile implements ProblemRule {

    @Override
    public boolean isApplicable(final Book book, final Throwable exception) {
        final Book.State state = book.getState();
        // Other states are left to other rules. For example, INIT is handled by
        // TemporaryProblemGettingUrl with the same test.
        if (state != Book.State.DOWNLOAD_BOOK && state != Book.State.DOWNLOAD_COVER) {
            return false;
        }
        // Any unexpected response code except 410 (gone) counts as a retryable download problem
        if (exception instanceof UnexpectedResponsecodeException
                && ((UnexpectedResponsecodeException) exception).getActualCode() != HttpURLConnection.HTTP_GONE) {
            return true;
        }
        // A 410 during DOWNLOAD_BOOK is claimed earlier by ResourceGone, which comes first in
        // ProblemRuleFinder's order.
        return exception instanceof NetworkException;
    }

    @Override
    public boolean isResumable() {
        return true;
    }

    @Override
    public void handle(final Book book, final Throwable exception) {
        book.setStatus(Book.Status.NETWORK_ERROR);
    }
}
