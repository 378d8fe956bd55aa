/*
 * Declares what a reader backend offers the app: initialization state, page and location
 * positioning, DRM authorization and fulfillment, screen navigation and rendering to a Bitmap, the
 * table of contents, layout changes, link lookup by point, error reporting and teardown.
 */
package com.evrato.reader;

import android.graphics.Bitmap;

/**
 * TocNode and TocList let each backend choose its table-of-contents types; RMReaderHandler
 * implements the raw type and returns RMTocItem and TreeBuilder<RMTocItem>.
 */
public interface ReaderHandler<TocNode,TocList> {


    public boolean isInitialized();

    public double getEndPosition();

    public void setCurrentPosition(double position);

    public void setCurrentLocation(String location);

    public double getCurrentPosition();

    public double getScreenBeginning();

    public double getScreenEndL();

    /**
     * In RMReaderHandler, true means success, and any failure reason is kept for
     * getLastErrorMessage.
     */
    public boolean auth(String userName, String password, String authProvider);

    public boolean deauth(String userName, String password, String authProvider);

    public boolean isAuthorized(String authProvider);

    public String getAuthorizedUsername(String authProvider);

    public boolean navigateToPreviousScreenL();

    public boolean navigateToNextScreenL();

    public Bitmap getCurrent();

    public TocList getTableOfContents();

    public TocNode getRootOfToc();

    public void onFontSizeChanged(float fontSize);

    public boolean isFirstPage();

    public boolean isLastPage();
    
    public void onViewPortChanged(int width, int height);

    public void setReflowPages(boolean reflow);
    
    public void setCSSMediaType(String theme);
    
    public String getInternalLink(double x, double y,int currentPageNumber);
    
    public String getExternalLink(double x, double y,int currentPageNumber);
    
    public String getLastErrorMessage();
    
    public void onMarginChanged(int margin);
    
    public String fulfillL(String url);
    
    public String hitTest(double x, double y, int direction);
    
    public int[] getViewPortDimensions();
    
    public void destroy();

}
