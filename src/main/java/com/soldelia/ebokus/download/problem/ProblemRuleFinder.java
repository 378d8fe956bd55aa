/*
 * Picks the first registered rule that applies to a book and its failure. When none applies, it
 * returns a new CatchAllRule, so findRule never returns null.
 */
package com.soldelia.ebokus.download.problem;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.phone.PhoneInfo;

import java.util.ArrayList;
import java.util.List;

public class ProblemRuleFinder {
    /**
     * Order is significant because findRule returns the first match. For example,
     * NoSDCardAvailable wins over NoSpaceOnSDCard when both would apply.
     */
    private List<ProblemRule> handlers = new ArrayList<ProblemRule>();

    public ProblemRuleFinder(final PhoneInfo phoneInfo) {
        handlers.add(new ResourceGone());
        handlers.add(new TemporaryProblemGettingUrl());
        handlers.add(new ProblemDownloadingFile());
        handlers.add(new NoSDCardAvailable(phoneInfo));
        handlers.add(new NoSpaceOnSDCard(phoneInfo));
    }

    public ProblemRule findRule(final Book book, final Throwable e) {
        for (ProblemRule rule : handlers) {
            if (rule.isApplicable(book, e)) {
                return rule;
            }
        }
        return new CatchAllRule();
    }
}
