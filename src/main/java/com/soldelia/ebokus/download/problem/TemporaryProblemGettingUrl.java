/*
 * Retryable rule for the INIT step. A network error or any non-410 unexpected response code before
 * the book download starts sets NETWORK_ERROR, and the rule reports itself as resumable.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.NetworkException;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;

import java.net.HttpURLConnection;

public class TemporaryProblemGettingUrl implements ProblemRule {

    @Override
    public boolean isApplicable(final Book book, final Throwable exception) {
        final Book.State state = book.getState();
        // Later states are matched by ProblemDownloadingFile, which applies the same test to
        // DOWNLOAD_BOOK and DOWNLOAD_COVER.
        if (state != Book.State.INIT) {
            return false;
        }
        // Any unexpected response code except 410 (gone) counts as a temporary problem
        if (exception instanceof UnexpectedResponsecodeException
                && ((UnexpectedResponsecodeException) exception).getActualCode() != HttpURLConnection.HTTP_GONE) {
            return true;
        }
        // A 410 in INIT is left to ResourceGone, which is registered before this rule.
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
