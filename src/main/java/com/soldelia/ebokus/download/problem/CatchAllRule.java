/*
 * Fallback problem rule that always applies and never allows resuming. It maps four specific
 * exception types to matching Book statuses, and anything else, including a null exception, to
 * UNKNOWN_ERROR.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.exception.SoldeliaConnectionTimeoutException;
import com.soldelia.ebokus.util.exception.SoldeliaDownloadLimitExceededException;
import com.soldelia.ebokus.util.exception.SoldeliaDownloadTokenExpiredException;
import com.soldelia.ebokus.util.exception.SoldeliaOrderNotActiveException;

public class CatchAllRule implements ProblemRule {

    @Override
    public boolean isApplicable(final Book book, final Throwable exception) {

        return true;
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    /**
     * instanceof is already false for null, so a null exception reaches the final branch. The
     * order of the checks matters only if one of these exception types extends another.
     */
    @Override
    public void handle(final Book book, final Throwable exception) {
        if (exception != null && exception instanceof SoldeliaDownloadTokenExpiredException) {
            book.setStatus(Book.Status.DOWNLOAD_TOKEN_EXPIRED);
        }else if (exception != null && exception instanceof SoldeliaDownloadLimitExceededException) {
            book.setStatus(Book.Status.DOWNLOAD_LIMIT_EXCEEDED);
        }else if (exception != null && exception instanceof SoldeliaConnectionTimeoutException) {
            book.setStatus(Book.Status.CONNECTION_TIMEOUT);
        }else if (exception != null && exception instanceof SoldeliaOrderNotActiveException) {
            book.setStatus(Book.Status.ORDER_NOT_ACTIVE);
        }else {
            book.setStatus(Book.Status.UNKNOWN_ERROR);    
        }
        
    }
}
