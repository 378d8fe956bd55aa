/*
 * Download problem rule: isApplicable matches a failure, handle sets the book's status, and
 * isResumable says whether retrying is allowed.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;

public interface ProblemRule {
    boolean isApplicable(final Book book, final Throwable exception);

    boolean isResumable();

    void handle(final Book book, final Throwable exception);
}
