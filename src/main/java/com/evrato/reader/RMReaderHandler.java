/*
 * Wraps a native reading-SDK book and a DRM client behind ReaderHandler. Callers construct it,
 * call initialize, then call loadBook before any page, layout or link method, because those
 * methods use mCurrentBook without null checks. Most book and DRM calls are serialized on a static
 * LOCK. The auth, deauth and fulfill methods turn the client's asynchronous callbacks into
 * blocking calls: each registers a fresh DRMListener, sends the request, and waits on that
 * listener until a callback marks it finished, then keeps any error in mLastError.
 */
package com.evrato.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.adobe.rmsdk.android.RMSDKJavaBridge;
import com.peldevo.reader.DRMProcessorClient;
import com.peldevo.reader.DRMProcessorClientListener;
import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLinkInfo;
import com.peldevo.reader.jni.RMSDK_JNI;
import com.peldevo.reader.jni.RMSurface;
import com.peldevo.reader.jni.RMTocItem;

import java.io.IOException;
import java.util.Set;

import pl.polidea.treeview.TreeBuilder;

public class RMReaderHandler implements ReaderHandler {
	private static final String TAG = RMReaderHandler.class.getSimpleName() + ".";
	/**
	 * Static, so one monitor serializes book and DRM access across all instances, not only within
	 * one.
	 */
	private static final Object LOCK = new Object();

	private static final boolean SHOW_PAGE_NUMBERS = false;

	private RMSDK_JNI mRMSDK_jni;
	private DRMProcessorClient mClient;

	private RMBook mCurrentBook;

	private boolean initialized = false;
	/**
	 * Theme last given to setCSSMediaType; getCurrent reapplies it on every middle screen after
	 * clearing it on the first or last screen.
	 */
	String mCurrentTheme = "";
	private int currentPos;

	/**
	 * Set by a failed loadBook and by each auth, deauth or fulfill; a successful loadBook leaves
	 * the previous message in place.
	 */
	private String mLastError;

	/**
	 * Viewport size from onViewPortChanged; it sizes every rendered bitmap and is what
	 * getViewPortDimensions returns.
	 */
	private int mWidth;
	private int mHeight;

	public RMReaderHandler(Context context, DisplayMetrics metrics) {
		RMSDKJavaBridge.initialize(context);
		mRMSDK_jni = new RMSDK_JNI(context, metrics);
		mClient = DRMProcessorClient.getInstance();
	}

	public void initialize(String vendorId, String LIBRARY_SERVICE_NAME,
			String CLIENT_OS, String CLIENT_OS_VERSION, String ADE_DIR,
			String PRODUCT_NAME) {

		mRMSDK_jni.initRMSDK(vendorId, LIBRARY_SERVICE_NAME, CLIENT_OS, CLIENT_OS_VERSION, ADE_DIR, PRODUCT_NAME);
		// Set once initRMSDK returns; loadBook and destroy check this flag.
		initialized = true;
	}

	public boolean loadBook(String bookId, float fontSize) {

		boolean ret = false;

		// Without initialize, returns false and leaves mLastError untouched.
		if (isInitialized()) {
			// The field is replaced before load runs, so after a failed load it refers to the new,
			// unloaded book.
			mCurrentBook = new RMBook(bookId, fontSize);
			mCurrentBook.load();
			if (mCurrentBook.isLoaded()) {
				   mCurrentBook.createRenderer();
                   // The renderer is created before the password check, so a protected book still
                   // has one for destroy to tear down.
                   if(!mCurrentBook.isPasswordProtected()) {
                           mCurrentBook.setPageNumberDisplay(SHOW_PAGE_NUMBERS);
                                  ret = true;
                   } else {
                   	mLastError = "Book is password protect";
                   }
               }
			else
			{
				mLastError = "Book is not loaded";
			}
			
		}

		return ret;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public double getEndPosition() {
		return mCurrentBook.getEndPage();
	}

	@Override
	public void setCurrentPosition(double position) {
		synchronized (LOCK) {
			mCurrentBook.jumpToPage(position);
		}		
	}

	@Override
	public void setCurrentLocation(String location) {
		synchronized (LOCK) {
			mCurrentBook.jumpToLocation(location);
		}		
	}

	@Override
	public double getCurrentPosition() {
		synchronized (LOCK) {
			return mCurrentBook.getCurrentPageNumber();	
		}
	}

	@Override
	public double getScreenBeginning() {
		synchronized (LOCK) {
			return mCurrentBook.getStartPageOfCurrentScreen();	
		}
	}

	@Override
	public double getScreenEndL() {
		synchronized (LOCK) {
			return mCurrentBook.getEndPageOfCurrentScreen();			
		}
	}
	
	public String getStartLocationOfCurrentScreen() {
		synchronized (LOCK) {
			return mCurrentBook.getStartLocationOfCurrentScreen();
		}			
	}
	
	public String getEndLocationOfCurrentScreen() {
		synchronized (LOCK) {
			return mCurrentBook.getEndLocationOfCurrentScreen();			
		}			
	}

	public void registerListener(DRMProcessorClientListener listener) {
		synchronized (LOCK) {
			mClient.registerListener(listener);
		}
	}

	public void unregisterListener(DRMProcessorClientListener listener) {
		synchronized (LOCK) {
			mClient.unregisterListener(listener);
		}
	}
	
	@Override
	public boolean auth(String username, String password, String serviceName) {
		synchronized (LOCK) {
			DRMListener listener = new DRMListener();
			// Holding the listener's monitor while registering and sending means a callback on
			// another thread blocks in onFinished until wait releases the monitor. The loop checks
			// isFinished first, so a callback that has already finished is not missed. A callback
			// on this same thread re-enters the monitor and ends the loop at once.
			synchronized (listener) {
				mClient.registerListener(listener);
				mClient.activateDevice(username, password, serviceName);
				while (!listener.isFinished()) {
					try {
						listener.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						listener = null;
						break;
					}
				}
				String error = listener== null ? null: listener.getError();;
				mLastError = error;
				// Success means the first reported error is null or empty; for example,
				// onActivationFinished with an empty set leaves mError null, so this returns true.
				return error == null || error.length() == 0;
			}
		}
	}

	@Override
	public boolean deauth(String username, String password, String serviceName) {
		synchronized (LOCK) {
			DRMListener listener = new DRMListener();
			synchronized (listener) {
				mClient.registerListener(listener);
				if (!mClient.deactivateDevice(username, serviceName, password)) {
					// No activation matches, so nothing was sent and no callback will come.
					mClient.unregisterListener(listener);
					mLastError = "No activation of " + username + " on this device";
					return false;
				}
				// Waits as auth does; any finish callback on the listener ends the loop, not only
				// onDeactivationFinished.
				while (!listener.isFinished()) {
					try {
						listener.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						listener = null;
						break;
					}
				}
				String error = listener == null? null: listener.getError();
				mLastError = error;
				return error == null || error.length() == 0;
			}
		}
	}

	@Override
	public boolean isAuthorized(String service) {
		synchronized (LOCK) {
			return mClient.isAuthorized(service);
		}
	}

	@Override
	public String getAuthorizedUsername(String service) {
		synchronized (LOCK) {
			return mClient.getAuthorizedUsername(service);
		}
	}
	
	@Override
	public Bitmap getCurrent() {
		synchronized (LOCK) {
			// The first and last screens are drawn with the empty media type, but mCurrentTheme
			// itself is not changed, so the theme comes back on the next middle screen.
			String theme = isLastPage() || isFirstPage() ? "" : mCurrentTheme;
			mCurrentBook.setCSSMediaType(theme);
			return renderCurrentPage();
		}
	}

	@Override
	public TreeBuilder<RMTocItem> getTableOfContents() {
		return mCurrentBook.getTableOfContents();
	}

	@Override
	public RMTocItem getRootOfToc() {
		synchronized (LOCK) {
			return mCurrentBook.getRootOfToc();		
		}
	}

	@Override
	public String hitTest(double x, double y, int direction) {
		synchronized (LOCK) {
			return mCurrentBook.hitTest(x, y, direction);
		}
	}
	
	@Override
	public void onFontSizeChanged(float fontSize) {
		synchronized (LOCK) {
			mCurrentBook.setFontSize(fontSize);
		}		
	}
	
	@Override
	public void onMarginChanged(int margin) {
		synchronized (LOCK) {
			// One margin value is applied to all four sides.
			mCurrentBook.setMargins(margin, margin, margin, margin);
		}
	}
    
    @Override
    public boolean isFirstPage()
    {
    	// A screen counts as first when its start location, cut at the first '#', equals the
    	// book's beginning location; a start of A#B compares only A. An empty or null start gives
    	// false.
    	String beginning  = mCurrentBook.getBeginningLocation();
    	boolean isFirst = false;
		String start = mCurrentBook.getStartLocationOfCurrentScreen();
		if (!TextUtils.isEmpty(start)) {
			String[] parts = start.split("#");
			isFirst = TextUtils.equals(parts[0], beginning);
		}

   		return isFirst;
    }
    
    @Override
    public boolean isLastPage()
    {
    	// Same test as isFirstPage, using the screen's end location against the book's end
    	// location.
    	String end  = mCurrentBook.getEndLocation();
    	boolean isLast = false;
		String actual = mCurrentBook.getEndLocationOfCurrentScreen();
		if (!TextUtils.isEmpty(actual)) {
			String[] parts = actual.split("#");
			isLast = TextUtils.equals(parts[0], end);
		}

   		return isLast;
    }

	@Override
	public void onViewPortChanged(int width, int height) {
		// Both fields must hold a positive size before getCurrent, because renderCurrentPage
		// builds its bitmap from them.
		mWidth = width;
		mHeight = height;
		
		synchronized (LOCK) {
			mCurrentBook.setRendererViewport(width, height);
		}	
	}

	@Override
	public void setReflowPages(boolean reflow) {
		synchronized (LOCK) {
			mCurrentBook.setPageMode(RMBook.PagingMode.HARD_PAGES);		
		}		
	}
	
	@Override
	public void setCSSMediaType(String theme) {
		synchronized (LOCK) {
			mCurrentTheme = theme;
			mCurrentBook.setCSSMediaType(theme);
		}		
	}

	@Override
	public String getInternalLink(double x, double y, int currentPageNumber) {
		synchronized (LOCK) {
			// Scans the current page's links in array order and returns the data of the first
			// internal link that has any rectangle containing the point; the coordinates are
			// narrowed to float for RectF.contains.
			RMLinkInfo[] links = mCurrentBook.getPageLinks();
			if (links != null && links.length > 0) {
				for (RMLinkInfo link : links) {
					// link type 1: internal link
					if (1 == link.getType()) {
						for (RectF rect : link.getRects()) {
							if (rect.contains((float)x, (float)y)) {
								return link.getData();
							}
						}
					}
				}
			}

			return null;
		}
	}
	
	@Override
	public String getExternalLink(double x, double y, int currentPageNumber) {
		synchronized (LOCK) {
			// Same scan as getInternalLink, matching type 2 links instead.
			RMLinkInfo[] links = mCurrentBook.getPageLinks();
			if (links != null && links.length > 0) {
				for (RMLinkInfo link : links) {
					// link type 2: external link
					if (2 == link.getType()) {
						for (RectF rect : link.getRects()) {
							if (rect.contains((float)x, (float)y)) {
								return link.getData();
							}
						}
					}
				}
			}

			return null;
		}
	}

	@Override
	public String getLastErrorMessage() {
		return mLastError;
	}

	@Override
	public String fulfillL(String url) {
		return fulfill(url);
	}

	@Override
	public int[] getViewPortDimensions() {
		int[] dimensions= {mWidth, mHeight};
		return dimensions;
	}
	
	@Override
	public void destroy() {
		// Tears down the renderer only after initialize has run; destroyBook also handles a null
		// book.
		if (initialized) {
			destroyBook();
		}
	}

	@Override
	public boolean navigateToPreviousScreenL() {
		
		synchronized (LOCK) {
			return mCurrentBook.previousScreen();
		}
	}

	@Override
	public boolean navigateToNextScreenL() {
		synchronized (LOCK) {
			return mCurrentBook.nextScreen();
		}
	}

	/**
	 * Blocks until fulfillment finishes and returns the encoded path of the URI given to the
	 * callback. Returns null if the wait is interrupted or the callback gives no URI.
	 */
	public String fulfill(String url) {
		synchronized (LOCK) {
			String path = null;
			String error = null;
			DRMListener listener = new DRMListener();
			synchronized (listener) {
				mClient.registerListener(listener);
				mClient.fulfillItem(null, url);
				while (!listener.isFinished()) {
					try {
						listener.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						listener = null;
						break;
					}
				}
				if (listener != null && listener.getUri() != null) {
					path = listener.getUri().getEncodedPath();
				}
				// The error is stored whether or not a path came back.
				error = listener != null ? listener.getError() : null;
				mLastError = error;
				return path;
			}
		}
	}
	
	/**
	 * Renders the current screen of the book.
	 * 
	 * @return the Bitmap with the rendered page
	 */
	private Bitmap renderCurrentPage() {
	    // createBitmap rejects a zero width or height, so onViewPortChanged must have run first.
	    // On IOException, the blank bitmap is returned.
	    Bitmap out = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
	    try {
		   // The surface wraps out; draw renders into it, and getBitmap supplies the result that
		   // replaces out.
		   RMSurface page = new RMSurface(out, getPageCacheTag(), getOrientation());
                   mCurrentBook.draw(page);
                   out = page.getBitmap();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    return out;
	}

	private byte[] getAssetBytes(String assetPath) {
		return mRMSDK_jni.getAssetBytes(assetPath);
	}

	private void destroyBook()
	{
	 if(mCurrentBook !=null)
	   mCurrentBook.destroyRenderer();
	}
	
	/**
	 * Returns a tag of the page at the current location
	 * 
	 * @return The uniquely generated tag
	 */
	private String getPageCacheTag() {
	 return makePageCacheTag(mCurrentBook.getCurrentLocation());
	}
	
	/**
	 * Returns a tag of the page identified by loc
	 * 
	 * @param loc
	 *            Location of the page in the book
	 * @return The uniquely generated tag
	 */
	private String makePageCacheTag(String loc) {		
	  // The font size is scaled by 10000 and truncated to fit %d, so 1.25 becomes 12500. With
	  // orientation 1, %b prints true, so location L gives L~true~12500.
	  int fontSize = (int) (10000.0 * mCurrentBook.getFontSize());
	  return String.format("%s~%b~%d", loc, getOrientation(), fontSize);
	}
	
    private int getOrientation(){
      return 1;
    }

	/**
	 * Collects the outcome of one DRM request. Every finish callback goes through onFinished, and
	 * only the fulfillment callback stores a URI.
	 */
	class DRMListener implements DRMProcessorClientListener {
		Uri mUri;
		String mError;
		boolean mFinished;

		public boolean isFinished() {
			return mFinished;
		}

		public Uri getUri() {
			return mUri;
		}

		public String getError() {
			return mError;
		}

		@Override
		public void onActivationFinished(Set<String> errors) {
			onFinished(errors);
		}

		@Override
		public void onActivationDestructionFinished(Set<String> errors) {
			onFinished(errors);
		}

		@Override
		public void onDeactivationFinished(Set<String> errors) {
			onFinished(errors);
		}

		@Override
		public void onFulfillmentFinished(Set<String> errors, Uri templateUri) {
			mUri = templateUri;
			onFinished(errors);
		}

		@Override
		public void onJoinAccountsFinished(Set<String> errors, Uri uri) {
			onFinished(errors);
		}

		private void onFinished(Set<String> errors) {
			// Keeps only the first error the set's iterator yields; a null or empty set means
			// success.
			mError = errors != null && errors.size() > 0 ? errors.iterator().next() : null;
			mFinished = true;
			// notify wakes the thread waiting in auth, deauth or fulfill; mFinished is set before
			// this, so the waiter's loop exits.
			synchronized (this) {
				this.notify();
			}
		}
	}
	
	public String getTextAtLocation(String loc1, String loc2) {
		
		// Returns null until a loadBook call has created a book.
		if(mCurrentBook==null) {
			return null;
		}
		
		return mCurrentBook.getTextAtLocation(loc1, loc2);
		
	}
	
	public String getTextForCurrentScreen()
	{
       // The current screen's start and end locations become the text range, each read under its
       // own LOCK acquisition.
       String start = getStartLocationOfCurrentScreen();
       String end = getEndLocationOfCurrentScreen();		
		
	   return getTextAtLocation(start,end);	
	}
	
}
