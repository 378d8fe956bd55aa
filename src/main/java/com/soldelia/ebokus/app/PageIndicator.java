package com.soldelia.ebokus.app;

/**
 * Shows one dot for each page of the shelf's cover pager.
 */
public interface PageIndicator {

    void populatePageIndicator(int pageCount);
}
