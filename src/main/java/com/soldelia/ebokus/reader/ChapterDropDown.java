/*
 * Shows a drop-down with two tabs, the book's chapter list and its saved bookmarks, and returns
 * the user's pick to the reader. Chapter titles and their positions come as two parallel lists
 * from ChapterHandler. Bookmarks are read from the database for the book id and the current or
 * previous user, and fall back to an empty list on failure. A ViewSwitcher swaps between the
 * lists, child 0 for chapters and 1 for bookmarks, with the active tab underlined. Tapping an
 * entry puts a chapter position or a bookmark location into resultIntent, adds the chapter request
 * code and finishes with RESULT_OK.
 */
package com.soldelia.ebokus.reader;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AbstractDropDownActivity;
import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.model.Bookmark;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.util.ArrayList;
import java.util.List;

public class ChapterDropDown extends AbstractDropDownActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	public final static String EXTRA_BOOK_ID = "bookId";
	public final static String EXTRA_CHAPTER = "chapter";
	public final static String EXTRA_BOOKMARK_PAGE = "bookmark_page";
	public final static String INTENT_CHAPTER_ARRAY = "chapterList";
	public final static String INTENT_CHAPTER_POSITION_ARRAY = "chapterPositionArray";
	
	
	/**
	 * Chapter titles. The entry at index i pairs with positions.get(i).
	 */
	private List<String> chapterArray;
	/**
	 * Reader positions of the chapters, parallel to chapterArray. onItemClick checks the list's
	 * size before indexing it.
	 */
	private List<Double> positions;
	
	// Bookmarks
	private TextView mBtnChapters, mBtnBookmarks;
	private ViewSwitcher mViewSwitcher;
	private ListView chapterListView;
	private ListView mBookmarksListView;
	private String mBookId;
	/**
	 * Backs the bookmark list. onItemClick indexes it by the tapped row, so it must stay the same
	 * list the adapter shows.
	 */
	private List<Bookmark> mBookmarks;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The bundle is null when the intent has no extras, which leaves mBookId null for the
		// bookmark query.
		Bundle b = getIntent().getExtras();
		if(b != null) {
			mBookId = b.getString(EXTRA_BOOK_ID);
		}
		
		initialize();
		// Chapters and bookmarks are loaded before setupViews because both adapters are built from
		// these lists.
		getChapters();
		
		DitoApplication app = (DitoApplication)getApplication();
		try {
			mBookmarks = app.getDatabaseManager().getBookmarks(mBookId, app.getCurrentOrPreviousUserName());
		} catch (SoldeliaException e) {
			e.printStackTrace();
			// An empty list keeps the bookmarks tab working with no rows rather than giving the
			// adapter a null source.
			mBookmarks = new ArrayList<Bookmark>(0);
		}
		setupViews();
	}

	
	private void setupViews() {
		stub.setLayoutResource(R.layout.drop_down_chapter);
		mLayout = (LinearLayout) stub.inflate();

		// Tabs
		mBtnChapters = (TextView) findViewById(R.id.btn_chapters);
		mBtnBookmarks = (TextView) findViewById(R.id.btn_bookmarks);
		
		mBtnChapters.setOnClickListener(this);
		mBtnBookmarks.setOnClickListener(this);
		
		// The chapters tab starts underlined, to match the switcher showing its first child, the
		// chapter list.
		setUnderline(mBtnChapters, true);
		
		// View Switcher
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		
		// Chapter ListView
		chapterListView = (ListView) findViewById(R.id.chapter_listView);
		chapterListView.setOnItemClickListener(this);
	
		chapterListView.setAdapter(new ArrayAdapter<String>(this,R.layout.list_black_text, chapterArray));
		// BookmarksListView
		mBookmarksListView = (ListView) findViewById(R.id.bookmarks_listView);
		mBookmarksListView.setOnItemClickListener(this);
		mBookmarksListView.setAdapter(new BookmarksAdapter(ChapterDropDown.this, mBookmarks));
	}

	
	/**
	 * Sets or clears only the underline bit, leaving the other paint flags unchanged.
	 */
	private void setUnderline(TextView tv, boolean underline) {
		if (underline) {
			tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	@Override
	public void onClick(View v) {
		// Any click other than the bookmarks tab, including ids not listed here, shows the
		// chapters view.
		switch (v.getId()) {
		case R.id.btn_bookmarks:
			mViewSwitcher.setDisplayedChild(1);
			setUnderline(mBtnChapters, false);
			setUnderline(mBtnBookmarks, true);
			break;
		case R.id.btn_chapters:
		default:
			mViewSwitcher.setDisplayedChild(0);
			setUnderline(mBtnChapters, true);
			setUnderline(mBtnBookmarks, false);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> view, View arg1, int position, long arg3) {
		
		// Both lists share this listener, so the source view decides how position is read.
		if(view == chapterListView){
			//getChapter
			if(positions != null && positions.size() > position){
				double chapterPosition = positions.get(position);
				resultIntent.putExtra(EXTRA_CHAPTER, chapterPosition);
			}
		} else {
			Bookmark b = mBookmarks.get(position);
			// Bookmarks pass their start location as a string rather than as a numeric position.
			resultIntent.putExtra(EXTRA_BOOKMARK_PAGE, b.getStringStartLocation());
		}
		resultIntent.putExtra(AbstractReaderActivity.REQUEST_CODE, AbstractReaderActivity.REQUEST_CODE_CHAPTER);
		setResult(RESULT_OK, resultIntent);
		this.finish();			
	}
	
	/**
	 * ChapterHandler builds its lists from DRMHandler's table of contents when it is constructed,
	 * so a new instance reads the current book.
	 */
	private void getChapters() {
		//Getting Data set from DRM extractor from DRMHandler.
		ChapterHandler chapterHandler = new ChapterHandler();
		chapterArray = chapterHandler.getChapters();
		positions = chapterHandler.getPagePositions();
	}
	
	
	
	/**
	 * Adapter for bookmarks listView
	 *
	 */
	private final static class BookmarksAdapter extends ArrayAdapter<Bookmark> {

		private LayoutInflater mInflater;

		/**
		 * The layout resource passed to super is not used for rows, because getView inflates
		 * list_item_bookmark itself.
		 */
		public BookmarksAdapter(Context context, List<Bookmark> bookmarks) {
			super(context, R.layout.list_black_text, bookmarks);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A new row gets a Holder, which stores itself as the row's tag. A recycled convertView
		 * returns that holder through getTag. The page text is "s. " plus the number, for example
		 * "s. 42".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder h = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_bookmark, parent, false);
				h = new Holder(convertView);
			}
			if (h == null)
				h = (Holder) convertView.getTag();
			Bookmark b = getItem(position);

			h.txtTitle.setText(b.getNote());
			h.txtPage.setText("s. " + b.getPageNumber());

			return convertView;
		}

	}
	

		/**
		 * Caches the title and page TextViews of one bookmark row so that reused rows skip
		 * findViewById.
		 */
		private final static class Holder {
			TextView txtTitle, txtPage;
	
			public Holder(View v) {
				txtTitle = (TextView) v.findViewById(R.id.txt_title);
				txtPage = (TextView) v.findViewById(R.id.txt_page);
				// Tagging the view here is what lets getView find this holder again when the row
				// is reused.
				v.setTag(this);
			}
		}
}
