/*
 * Runs the reader screen for a book rendered through DRMHandler and DRMPageAdapter inside an
 * InfiniteViewPager. Startup reads the per-book and global settings and builds the pager. It then
 * waits for the first layout before a worker thread sizes the page, creates the adapter at the
 * remote reading position and attaches it. Jumps by position or location, page turns and
 * scroll-idle events all write into the shared pageInfo (current position, screen start and end),
 * which then drives the seek bar, reading progress and bookmark indicator. Volume keys turn pages,
 * and a load failure shows an error dialog that closes the activity.
 */
package com.soldelia.ebokus.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.drm.DRMPageAdapter;
import com.soldelia.ebokus.drm.ErrorDialogBuilder;
import com.soldelia.ebokus.model.Bookmark;
import com.soldelia.ebokus.persistence.EpubPersister;
import com.soldelia.ebokus.reader.viewpager.InfiniteViewPager;
import com.soldelia.ebokus.reader.viewpager.interfaces.OnPageChangeListener;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import org.apache.commons.lang3.StringUtils;

public class DRMBookReader extends AbstractReaderActivity{

	protected InfiniteViewPager pager;
	private DRMPageAdapter pageAdapter;
	private GestureDetector 	gestureDetector;

	private static final String TAG = "DRMBookReader.";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		// initialize() may already have finished the activity, and going on would build views for
		// a reader that is closing.
		if (isFinishing()) {
			return;
		}
		setupReaderSettings();//Vilken settings man ska räkna med vid stangning
		setupViews();
		getPersistedBookInfo();

		// The adapter is created only after layout because setMargins needs the pager's real
		// height.
		setupPageAdapterOnLayout();
		setThemedViews();
	}

	private void setupPageAdapterOnLayout() {
		Logg.d(TAG + "setupPageAdapterOnLayout");
		ViewTreeObserver observer = pager.getViewTreeObserver();
		// Only a live observer accepts listeners.
		if (observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// The listener removes itself on the first call so that setup runs once rather
					// than on every later layout pass.
					pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					setup();
				}
			});
		}
	}

	@Override
	protected void setThemedViews() {
		// A white background with faded header text is the default for "white" and for any theme
		// not matched below.
		int backgroundColor = Color.WHITE;
		int foregroundColor = ContextCompat.getColor(this, R.color.reader_header_text_faded);
		switch (globalReaderSettings.theme) {
			case "black":
				foregroundColor = ContextCompat.getColor(this, R.color.soldelia_text_darkgrey);
				backgroundColor = Color.BLACK;
				break;
			case "sepia":
				foregroundColor = ContextCompat.getColor(this, R.color.sepia_foreground_faded);
				backgroundColor = ContextCompat.getColor(this, R.color.sepia_background);
				break;
		}

		// Passes each color through an #AARRGGBB string. An opaque color such as Color.WHITE
		// (ffffffff) comes back unchanged.
		backgroundColor = Color.parseColor(String.format("#%s", Integer.toHexString(backgroundColor)));
		foregroundColor = Color.parseColor(String.format("#%s", Integer.toHexString(foregroundColor)));


		//Background
		findViewById(R.id.reader_main_layout).setBackgroundColor(backgroundColor);
		pager.setColor(backgroundColor);

		//Foreground
		((TextView)findViewById(R.id.pageXofY)).setTextColor(foregroundColor);
		((TextView)findViewById(R.id.bookTitleTextView)).setTextColor(foregroundColor);
	}

	private void setup() {
		// Loading runs off the UI thread between loading() and ready(). A SoldeliaException
		// anywhere in the block shows the error dialog instead of calling ready().
		new Thread(new Runnable(){

			@Override
			public void run() {
				loading();
				setMargins();

				try {
					pageAdapter = new DRMPageAdapter(DRMBookReader.this, book, readerSettings);
					pageInfo.endPagePosition = pageAdapter.getEndPosition();
					// The end position is read first. The remote position is then resolved through
					// ReaderHelper and pushed into the adapter before the screen bounds are read.
					pageInfo.currentPagePosition = getCurrentPageFromRemotePosition(pageInfo);
					pageAdapter.setCurrentPosition(pageInfo.currentPagePosition);
					// updateScreenInfo refreshes the adapter's bounds so that ScreenBeginning and
					// ScreenEnd match the page just set.
					pageAdapter.updateScreenInfo();
					pageInfo.ScreenBeginning = pageAdapter.getScreenBeginning();
					pageInfo.ScreenEnd = pageAdapter.getScreenEnd();

					Logg.d(TAG + "setup");
					// The CSS media type follows the global theme, and reset then renders with the
					// current readerSettings.
					DRMHandler.getInstance().setCSSMediaType(globalReaderSettings.theme);
					pageAdapter.reset(readerSettings);

					pager.setAdapter(pageAdapter);
					ready();

				} catch (SoldeliaException e) {
					onFailedToOpenBook();
				}

			}

		}).start();

	}


	private void setMargins() {
		// Width comes from the screen but height comes from the pager, which is why this must run
		// after layout.
		readerSettings.width = getScreenWidth();
		readerSettings.height = pager.getHeight();
		readerSettings.margin = getMargin();
	}
	
	private void setupReaderSettings() {
		// Per-book settings take priority. When the book has none, defaults with
		// DEFAULT_BRIGHTNESS and the "white" theme are used.
		readerSettings = EpubPersister.getEpubBookPrefs(app, bookId).readerSettings; //KOllar om en bok ar oppnad med andra inst till hur man hade det sist.
		
		if (readerSettings == null) {
			readerSettings = new EpubBookReaderSettings(screenDimensions.x,screenDimensions.y, fontSize, font, DEFAULT_BRIGHTNESS, false,"white"); //Anvander valfria defaultinst.
		}
		
		// Global settings are loaded at most once per instance. If none are stored yet, defaults
		// are created and saved so the next start finds them.
		if (globalReaderSettings == null){ //Global settings for all books
			globalReaderSettings = EpubPersister.getEpubBookReaderSettings(getBaseContext()); //Hamtar upp det senaste valet angaende inst.
			if(globalReaderSettings == null) {//Forsta gangen?
				globalReaderSettings = new EpubBookReaderSettings(screenDimensions.x, screenDimensions.y, fontSize, font, DEFAULT_BRIGHTNESS, false, "white");
				EpubPersister.saveEpubBookReaderSettings(getBaseContext(),globalReaderSettings); //forsta gangen, gor default
			}
		}
	}

	private void setupViews() {
		Logg.d(TAG + "setupViews");

		// Scroll and fling only hide the header and footer and return false, leaving the gesture
		// to the pager itself.
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return super.onSingleTapUp(e);
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				hideHeaderAndFooter();
				return false;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				hideHeaderAndFooter();
				return false;
			}
			
			
		});
		pager = new InfiniteViewPager(this);
		// The pager has no adapter until setup() attaches one from its worker thread.
		pager.setAdapter(null);
		pager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// Page turns from the pager go to onNextPage and onPreviousPage, which keep pageInfo up to
		// date.
		pager.setOnPageChangedListerner(new OnPageChangeListener() {
			
			@Override
			public void onPreviousPage() {
				DRMBookReader.this.onPreviousPage();
			}
			
			@Override
			public void onNextPage() {
				DRMBookReader.this.onNextPage();
			}
		});
		stub.setLayoutResource(R.layout.book_reader_drm);
		FrameLayout rootLayout = (FrameLayout)stub.inflate();
		
		rootLayout.addView(pager); //rootLayout containar pager, drm renderview adaptern, renderingen eller ViewPager, skermen
	}
	
	private void getPersistedBookInfo() {
		persistedBook = EpubPersister.getEpubBookPrefs(getBaseContext(), bookId);

		// pageInfo is created only when persisted prefs exist and none is set yet. An existing
		// instance is kept.
		if (persistedBook != null && pageInfo==null) {
			pageInfo= new EpubBookPageInfo();
		}
	}


	/**
	 * This is a static utility method to open this reader activity in book view mode
	 * 
	 * @param context
	 * @param bookId 	The current bookId, mandatory!
	 */
	public static void show(Context context, String bookId) {
		Intent intent = new Intent(context, DRMBookReader.class);
		// bookId travels as the intent's data Uri, not as an extra.
		intent.setData(Uri.parse(bookId));
		context.startActivity(intent);

	};

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		super.onStopTrackingTouch(seekBar);
		// Progress beyond the adapter's end is clamped, so 500 with an end of 480 goes to 480.
		double position = seekBar.getProgress();
		if (position > pageAdapter.getEndPosition()) {
			position = pageAdapter.getEndPosition();
		}
		gotoPage(position);
	}
	
	/**
	 * An empty location means a jump to pageInfo.currentPagePosition, and any other string is
	 * handed to the adapter as a location. Both paths reset the adapter, reattach it and refresh
	 * pageInfo on a worker thread between loading() and ready().
	 */
	@Override
	protected void reset(final String location) {
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				loading();
				
				setMargins();
				if (!"".equals(location)){
					pageAdapter.setCurrentLocation(location);
				} else{
					pageAdapter.setCurrentPosition(pageInfo.currentPagePosition);
				}
				pageAdapter.reset(readerSettings);
				pager.setAdapter(pageAdapter); //Vilken adapter ar ( ex custom-package), yhteys DRMpageadapteriin.
				pageInfo.endPagePosition = pageAdapter.getEndPosition();
				// A jump by location lands on a page that pageInfo doesn't know yet.
				pageInfo.currentPagePosition = DRMHandler.getInstance().getCurrentPosition();
				pageInfo.ScreenBeginning = pageAdapter.getScreenBeginning();
				pageInfo.ScreenEnd = pageAdapter.getScreenEnd();
				ready();
			}
		}).start();
		
	}

	
	public void onPageScrolled(int arg0, float arg1, int arg2) {
				
	}

	public void onPageSelected(int arg0) {	
		Logg.d(TAG+"onPageSelected:"+arg0);
	}

	public void onPageScrollStateChanged(int state) {	
		if (state == 0){ //Same as "touch", not dragging
			// Once scrolling settles, the adapter's position becomes the stored one before reading
			// progress is updated.
			pageInfo.currentPagePosition = pageAdapter.getCurrentPosition();
			updateReadProgress();
		}
	}	
	
	/**
	 * Get current page from pos
	 * @param pageInfo
	 * @return
	 */
	private double getCurrentPageFromRemotePosition(EpubBookPageInfo pageInfo) {
		// Delegates to ReaderHelper, with the database manager and book id, to find the position
		// to open at.
		return ReaderHelper.getRemotePosition(pageInfo, databaseManager, bookId);
	}

	public void gotoPage(double position) {
		// Stored first because reset("") reads currentPagePosition when the location is empty.
		pageInfo.currentPagePosition = position;
		reset("");
	}

	@Override
	public void gotoPage(String location) {
		reset(location);
	}

	public void gotoUrl(String url) {
		// Null or empty URLs are ignored. Others open in whatever app handles ACTION_VIEW.
		if (!StringUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);

		}
	}

	@Override
	protected void onDestroy() {
		// pageAdapter is still null if setup never ran or failed before assigning it.
		if (pageAdapter != null) {
			pageAdapter.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		//NOP
	}

	@Override
	protected void openSelectedPage(double position) { //When selecting a page
		gotoPage(position);
	}
	
	public void onFailedToOpenBook() {
	    // Posted to the UI thread because setup calls this from its worker thread. Closing the
	    // dialog finishes the reader.
	    runOnUiThread(new Runnable() {
	        public void run() {
	        	ErrorDialogBuilder.getAlertDialog(DRMBookReader.this, R.string.title_errordialog, R.string.error_load_failed,R.string.dialog_close_button, new ErrorDialogBuilder.AlertDialogOnCloseInterface() {
					
					@Override
					public void onClose(AlertDialog alertDialog) {
						DRMBookReader.this.finish();
					}
				}).show();
	        }
	    });
	}


	private void onNextPage() {
		// updateScreenInfo must come first so that the positions read next belong to the page just
		// shown.
		pageAdapter.updateScreenInfo();
		pageInfo.currentPagePosition = pageAdapter.getCurrentPosition();
		pageInfo.ScreenBeginning = pageAdapter.getScreenBeginning();
		pageInfo.ScreenEnd = pageAdapter.getScreenEnd();
		updateSeekBar();
		updateReadProgress();
		updateBookmarkState();
	}

	private void onPreviousPage() {
		// Same steps as onNextPage. The direction of the turn doesn't change how pageInfo is
		// refreshed.
		pageAdapter.updateScreenInfo();
		pageInfo.currentPagePosition = pageAdapter.getCurrentPosition();
		pageInfo.ScreenBeginning = pageAdapter.getScreenBeginning();		
		pageInfo.ScreenEnd = pageAdapter.getScreenEnd();
		updateSeekBar();
		updateReadProgress();
		updateBookmarkState();
	}
	
	@Override
	protected void updateBookmarkState() {
		Bookmark bookmark = null;
		// Picks the first bookmark whose start lies within the screen, with both ends inclusive.
		// With a screen from 120 to 135, a bookmark at 135 counts and one at 136 doesn't.
		for (Bookmark b : this.mBookmarks) {
			double bookmarkLocation = b.getStartLocation();
			if(bookmarkLocation >= pageInfo.ScreenBeginning && bookmarkLocation <= pageInfo.ScreenEnd) {
				bookmark = b;
				break;
			}
		}
		
		final Bookmark b = bookmark;
		// Posts the result so the view update happens on the UI thread, whichever thread this runs
		// on.
		runOnUiThread(new Runnable() {
			public void run() {
				bookmarkStateChangedForCurrentPage(b);
			}
		});
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pager.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes only when the window has focus. Otherwise onWindowFocusChanged resumes the pager
		// once focus arrives.
		if(pager.hasWindowFocus()) {
			pager.onResume();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			pager.onResume();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed;
		// Volume keys turn pages and are consumed, so the system volume doesn't change.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			pager.onVolumeUp();
			isConsumed = true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			pager.onVolumeDown();
			isConsumed = true;
		}else{
			isConsumed=super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isConsumed;
		// The key-up of a volume key is consumed as well. Back and home close the reader.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			isConsumed = true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			isConsumed = true;
		}else{
			isConsumed=super.onKeyUp(keyCode, event);
		}
		return isConsumed;
	}
}
