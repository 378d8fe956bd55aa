/*
 * Shows screens rendered by the shared DRMHandler singleton as Android views, wrapping each
 * rendered Bitmap in a centered ImageView. The handler holds the real reading position. The
 * adapter caches the position, the screen bounds and the end position, and refreshes them only in
 * the constructor, getCurrent, updateScreenInfo and reset. The offset methods move the handler and
 * then step it back, so they leave its position unchanged. destroy tears down the shared handler.
 */
package com.soldelia.ebokus.drm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.reader.DRMBookReader;
import com.soldelia.ebokus.reader.EpubBookReaderSettings;
import com.soldelia.ebokus.reader.viewpager.interfaces.AdapterInterface;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

public class DRMPageAdapter implements AdapterInterface {
	/**
	 * Set in the constructor, getCurrent and updateScreenInfo only; setCurrentPosition and the
	 * step methods leave it stale.
	 */
	private double currentPos = 0;
	private final Activity ctx;
	private boolean initialized = false;
	
	/**
	 * Bounds of the last rendered or updated screen; both stay 0 until getCurrent or
	 * updateScreenInfo runs.
	 */
	private double screenBeginning;
	private double screenEnd;
	
	private double endPosition;
 
	private static final String TAG = "DRMPageAdapter."; 
	
	/**
	 * Throws SoldeliaException when the handler cannot prepare the book for rendering, so a
	 * constructed adapter is always initialized.
	 */
	public DRMPageAdapter(DRMBookReader ctx, Book book, EpubBookReaderSettings readerSettings) throws SoldeliaException {
		this.ctx = ctx;
		
		this.initialized = DRMHandler.getInstance().initializeForRender(book, readerSettings);
		Logg.d(TAG + "DRMPageAdapter");
		if(!initialized) {
			throw new SoldeliaException("The book is faulty");
		}
		
		endPosition = DRMHandler.getInstance().getEndPosition();
		currentPos = DRMHandler.getInstance().getCurrentPosition();
		endPosition = DRMHandler.getInstance().getEndPosition();
		
	}

	@Override
	public double getCurrentPosition() {
		return currentPos;
	}
	
	/**
	 * Re-reads the end position right after the handler takes the new settings; currentPos and the
	 * screen bounds stay stale until getCurrent or updateScreenInfo.
	 */
	public void reset(EpubBookReaderSettings readerSettings) {
		DRMHandler.getInstance().onFontSizeChanged(readerSettings);
		endPosition = DRMHandler.getInstance().getEndPosition();
	}
	
	/**
	 * Moves the handler only; call getCurrent or updateScreenInfo afterwards to refresh
	 * getCurrentPosition.
	 */
	public void setCurrentPosition(double pos) {
		DRMHandler.getInstance().setCurrentPosition(pos);
	}
	
	public void setCurrentLocation(String loc) {
		DRMHandler.getInstance().setCurrentLocation(loc);
	}
	
	public double getEndPosition() {
		return endPosition;
	}

	@Override
	public View getCurrent() {
		View view = null;
		// A null bitmap gives a null view, but the cached position and bounds below are still
		// refreshed.
		if(initialized) {
			Bitmap bitmap = DRMHandler.getInstance().getCurrent();
			if(bitmap != null) {
				view = createView(bitmap);
			}
		}
		
		// keep the position and screen bounds of the rendered screen
		currentPos = DRMHandler.getInstance().getCurrentPosition();
		screenBeginning = DRMHandler.getInstance().getScreenBeginningL();
		screenEnd = DRMHandler.getInstance().getScreenEndL();		
		return view;
	}

	/**
	 * Peeks ahead. It renders only if all noOfScreensToOffset forward steps succeed, then steps
	 * back once per successful step. With an offset of 2 and only 1 step possible, screens is 1,
	 * no view is built and one step back restores the screen. An offset of 0 renders the current
	 * screen.
	 */
	@Override
	public View getNextScreenAtOffset(int noOfScreensToOffset) {
		View view = null;
		int screens = 0;
		if(initialized) {
			for(int i=0; i<noOfScreensToOffset;i++) {
				if(DRMHandler.getInstance().navigateToNextScreenL()) {
					screens++;
				}
			}
			if(screens == noOfScreensToOffset) {
				Bitmap bitmap = DRMHandler.getInstance().getCurrent();
				if(bitmap != null) {
					view = createView(bitmap);
				}
			}			
			for(int i=0; i<screens;i++) {
				DRMHandler.getInstance().navigateToPreviousScreenL();
			}
		}
		return view;
	}

	/**
	 * Mirror of getNextScreenAtOffset: steps back, renders only on full success, then steps
	 * forward once per successful step.
	 */
	@Override
	public View getPreviousScreenAtOffset(int noOfScreensToOffset) {
		View view = null;
		int screens = 0;
		if(initialized) {
			for(int i=0; i<noOfScreensToOffset;i++) {
				if(DRMHandler.getInstance().navigateToPreviousScreenL()) {
					screens++;
				}
			}
			if(screens == noOfScreensToOffset) {
				Bitmap bitmap = DRMHandler.getInstance().getCurrent();
				if(bitmap != null) {
					view = createView(bitmap);
				}
			}
			
			for(int i=0; i<screens;i++) {
				DRMHandler.getInstance().navigateToNextScreenL();
			}
		}		
		return view;
	}

	/**
	 * Moves the handler for real, unlike the offset methods, and does not refresh the cached
	 * position.
	 */
	@Override
	public boolean stepSDKforward() {
		boolean navigationok = false;
		if(initialized) {
			navigationok = DRMHandler.getInstance().navigateToNextScreenL();
		} 
		return navigationok;
	}

	@Override
	public boolean stepSDKreverse() {
		boolean navigationok = false;
		if(initialized) {
			navigationok = DRMHandler.getInstance().navigateToPreviousScreenL();
		} 
		return navigationok;
	}
	
	@Override
	public boolean updateScreenInfo() {
		if(initialized) {
			currentPos = DRMHandler.getInstance().getCurrentPosition();
			screenBeginning = DRMHandler.getInstance().getScreenBeginningL();
			screenEnd = DRMHandler.getInstance().getScreenEndL();
		}
		return initialized;
	}
	
	/**
	 * CENTER shows the bitmap unscaled and centered in the view.
	 */
	private View createView(Bitmap bitmap) {
		ImageView view = null;
		if (bitmap != null) {		
			view = new ImageView(ctx);
			view.setImageBitmap(bitmap);
			view.setScaleType(ImageView.ScaleType.CENTER);
		}
		return view;
	}

	public void destroy() {
		DRMHandler.getInstance().destroy();
	}

	public double getScreenBeginning() {
		return screenBeginning;
	}

	public double getScreenEnd() {
		return screenEnd;
	}
}
