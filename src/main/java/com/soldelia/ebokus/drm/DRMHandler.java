/*
 * Process-wide singleton wrapping an RMReaderHandler that performs DRM authorization, book
 * loading, rendering, navigation and link lookup. initialize must run before any other method,
 * because it creates the wrapped handler that every other method delegates to. Authorization calls
 * pass the identity provider from string resources and report the handler's last error message.
 */
package com.soldelia.ebokus.drm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.reader.EpubBookReaderSettings;
import com.soldelia.ebokus.util.DRMUtil;
import com.soldelia.ebokus.util.Logg;
import com.evrato.reader.RMReaderHandler;

public class DRMHandler {

    private static final String TAG = DRMHandler.class.getSimpleName() + ".";    
    private static final Object LOCK = new Object();

    private static DRMHandler instance = null;
    private RMReaderHandler mReaderHandler;
    /**
     * Set in initialize and passed to loadBook when a book is opened.
     */
    private float mDpi;
        
    /**
     * Creation is guarded by LOCK, so concurrent first calls share one instance. The instance's
     * other methods are not synchronized.
     */
    public static DRMHandler getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DRMHandler();
            }
        }
        return instance;
    }

    public void initialize(Context ctx) {
        DisplayMetrics dp = ctx.getResources().getDisplayMetrics();
        // 160 is Android's baseline density in dots per inch, so a density of 2.0 gives 320.
        mDpi = 160 * dp.density;
        
        final String product = ctx.getString(R.string.app_name);
        final String applicationId = ctx.getPackageName();
        final String clientOS = ctx.getString(R.string.clientOS);
        // Only the country code of the current locale is passed, not the language.
        final String clientLang = ctx.getResources().getConfiguration().locale.getCountry();
        final String digitalEditionPath = DownloadFolder.getHiddenDigitalEditionsDirectory().getPath();
        final String downloadPath = DownloadFolder.getDownloadDirectory().getPath();
        
        // Each call to initialize creates a new reader handler and replaces the previous
        // reference.
        mReaderHandler = new RMReaderHandler(ctx, dp);  
        
        mReaderHandler.initialize(product, applicationId, clientOS, clientLang,
        		digitalEditionPath, downloadPath);
    }
    
    /**
     * Uses the local download file and falls back to the EPUB download URI when that is null.
     * Margin, viewport and font size are applied only when loadBook succeeds, and its result is
     * returned.
     */
    public boolean initializeForRender(Book book, EpubBookReaderSettings settings) {
        String path = book.getDownloadFile();

        if (path == null) {
        	path = book.getEpubDownloadUri();
        }
                
        Logg.d(TAG + "loadBook: path = " + path + ", dpi: " + mDpi);
        boolean result = mReaderHandler.loadBook(path, mDpi);
        
        if (result) {
	        mReaderHandler.onMarginChanged(settings.margin);
	        mReaderHandler.onViewPortChanged(settings.width, settings.height);
	        mReaderHandler.onFontSizeChanged(settings.fontSize);
        }

        return result;
    }

    public boolean isInitialized() {
    	return mReaderHandler.isInitialized();
    }

    public double getEndPosition() {
        return mReaderHandler.getEndPosition();
    }

    public void setCurrentLocation(String location) {
        mReaderHandler.setCurrentLocation(location);
    }

    public double getCurrentPosition() {
        return mReaderHandler.getCurrentPosition();
    }
    
    public void setCurrentPosition(double position) {
        mReaderHandler.setCurrentPosition(position);
    }
    
    public double getScreenBeginningL() {
        return mReaderHandler.getScreenBeginning();

    }

    public double getScreenEndL() {
    	return mReaderHandler.getScreenEndL();
    }
    
    public String getLastErrorL() {
    	return mReaderHandler.getLastErrorMessage();
    }
    
    /**
     * The handler's auth returns nothing. The outcome is read back as the last error message,
     * which AuthorizationHandler treats as success when null.
     */
    public String auth(Context c, String userName, String password) {
        String idpID = c.getString(R.string.id_provider);
        mReaderHandler.auth(userName, password, idpID);
        return getLastErrorL();
    }

    public String deauth(Context c, String userName, String password) {
        String idpID = c.getString(R.string.id_provider);
        mReaderHandler.deauth(userName, password, idpID);
        return getLastErrorL();
    }

    public boolean isAuthorized(final Context c) {
        String idpID = c.getString(R.string.id_provider);
        return mReaderHandler.isAuthorized(idpID);
    }

    public String getAuthorizedUsername(final Context c) {
        String idpID = c.getString(R.string.id_provider);
        return mReaderHandler.getAuthorizedUsername(idpID);
    }
    
    public Bitmap getCurrent() {
        return mReaderHandler.getCurrent();
    }

    /**
     * Converts the handler's table-of-contents root into a TocNode tree through DRMUtil.
     */
    public TocNode getTOCRootNode() {
        return DRMUtil.toTocNode(mReaderHandler.getRootOfToc());
    }

    public String getInternalLink(double x, double y, int currentScreen) {
        return mReaderHandler.getInternalLink(x, y, currentScreen);
    }
    
    public String getExternalLink(double x, double y, int currentScreen) {
    	return mReaderHandler.getExternalLink(x, y, currentScreen);
    }
    
    /**
     * Besides the new font size, the viewport and reflow setting are sent again.
     */
    public void onFontSizeChanged(EpubBookReaderSettings settings) {
        mReaderHandler.onFontSizeChanged(settings.fontSize);
        mReaderHandler.onViewPortChanged(settings.width, settings.height);
        mReaderHandler.setReflowPages(settings.reflow); 
    }
 
    public int[] getViewPortDimensions() {
    	return mReaderHandler.getViewPortDimensions();
    }

    /**
     * Releases the wrapped handler's resources, while the singleton instance itself stays in
     * place.
     */
    public void destroy() {
    	mReaderHandler.destroy();
    }
    
    public boolean navigateToNextScreenL() {
       return mReaderHandler.navigateToNextScreenL();
    }

    public boolean navigateToPreviousScreenL() {
    	return mReaderHandler.navigateToPreviousScreenL();
    }

    public void setCSSMediaType(String mediaType) {
    	mReaderHandler.setCSSMediaType(mediaType);
    }
    
    public String fulfillL(String path) {
    	return mReaderHandler.fulfillL(path);
    }
    
    public String getTextForCurrentScreen() {
    	return mReaderHandler.getTextForCurrentScreen();
    }
    
    public String getStartLocationOfCurrentScreen() {
    	return mReaderHandler.getStartLocationOfCurrentScreen();
    }
 }
