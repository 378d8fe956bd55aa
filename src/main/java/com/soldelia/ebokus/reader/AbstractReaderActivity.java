/*
 * Runs the shared shell of a book reader screen. initialize loads the book named by the launching
 * intent's data string, finishes the activity unless that book is in the FINISH state, and then
 * builds the header, footer, fonts, brightness, seek bar and fade animations. Subclasses render
 * pages: they call loading() before work and ready() after it, and they keep pageInfo current.
 * ready() refreshes the page text, the seek bar and the bookmark icon. Dropdown activities for
 * brightness, font size and chapters report back through onActivityResult, which saves settings
 * and asks the subclass to reset. Read progress is written to the database and sent to the server
 * by an AsyncTask; that sync is throttled by page distance unless it is forced.
 */
package com.soldelia.ebokus.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AbstractDropDownActivity;
import com.soldelia.ebokus.app.SoldeliaApplication;
import com.soldelia.ebokus.app.BookShelfSyncService;
import com.soldelia.ebokus.app.ImmersiveHelper;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.Bookmark;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.persistence.EpubPersister;
import com.soldelia.ebokus.service.SoldeliaService;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;
import com.evrato.reader.util.ReaderUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as its own seek-bar, animation and click listener. Subclasses supply page rendering
 * through the abstract methods. The views, settings and service fields stay null until initialize
 * has run.
 */
public abstract class AbstractReaderActivity extends Activity implements SeekBar.OnSeekBarChangeListener, Animation.AnimationListener, View.OnClickListener {

    public static final String INTENT_TITLE = "title";
    /**
     * Extra key that onActivityResult switches on. Every dropdown is started with request code 0,
     * so the kind of result is taken from this extra and not from the requestCode argument.
     */
    public static final String REQUEST_CODE = "requestCode";

    private static final String LOG_TAG = "AbstractReaderActivity.";
    /**
     * A non-forced sync is skipped unless the start page has moved at least this far from the last
     * synced page. For example, if page 10 was synced, page 12 (difference 2) is skipped and page
     * 13 (difference 3) syncs.
     */
    private static final double MIN_SYNC_PAGE_LIMIT = 3.0;

    public static final int DEFAULT_BRIGHTNESS = 60;
    /**
     * Used when the resource default index is outside the font size array, and when a font
     * dropdown result lacks the size extra.
     */
    public static final int FALLBACK_FONTSIZE = 28;
    public static final int REQUEST_CODE_BRIGHTNESS = 1;
    public static final int REQUEST_CODE_FONT = 2;
    public static final int REQUEST_CODE_BOOKMARK = 3;
    public static final int REQUEST_CODE_CHAPTER = 4;
    
    protected SoldeliaApplication app;
    protected Book book;
    protected String bookId;
    protected DatabaseManager databaseManager;
    protected Point screenDimensions;
    /**
     * Set to one eighth of the screen width; the left threshold below is set the same way. For a
     * 1080 px wide screen these come to 945 and 135.
     */
    protected double rightTreshhold;
    protected double leftTreshhold;

    /**
     * Changed only in enableControls and disableControls. Those run when the header fade-in starts
     * and when the fade-out ends, so this still reads true while a fade-out is running.
     */
    private boolean headerFooterIsVisible = false;
    private int brightness = DEFAULT_BRIGHTNESS;
    protected String font = "Georgia.ttf";
    /**
     * Starts from the resource default in setFonts and is replaced by the font dropdown result.
     */
    protected int fontSize;

    /**
     * The same object is held by persistedBook.pageInfo, and savePrefs writes it back there. It
     * stays null when no per-book prefs exist, and then progress is NaN and syncing is skipped.
     */
    protected EpubBookPageInfo pageInfo;
    protected EpubBookPersistHolder persistedBook;
    /**
     * readerSettings holds the per-book settings and globalReaderSettings holds the settings
     * shared by every book. A brightness or theme change updates both.
     */
    protected EpubBookReaderSettings readerSettings;
    protected EpubBookReaderSettings globalReaderSettings;

    private RelativeLayout header;
    private ImageView brightnessButton;
    private ImageView fontSizeButton;
    private ImageView chapterButton;
    private ImageView btnBookmark;
    private ImageView backButton;

    private ProgressBar loadingProgressBar;
    private TextView bookTitleView;
    private SeekBar readerSeek;
    protected TextView pageNoView;
    private TextView pageXofYView;
    /**
     * Built by updateReadProgress and applied to the footer again each time the header is toggled
     * or hidden.
     */
    private String pageXOfYtext;
    /**
     * Holds the latest seek position even while the bar is hidden, so enableControls can restore
     * it when the bar is shown again.
     */
    private int mReaderSeekProgress;
    protected ViewStub stub;
    protected SoldeliaService remoteUpdateService;
    private Animation headerAndFooterFadeIn;
    private Animation headerAndFooterFadeOut;
    private Animation titleFadeIn;
    private Animation titleFadeOut;
    private Animation circleFadeIn;
    private Animation circleFadeOut;

    /**
     * Start page of the last successful sync. The value 0 means it is not set yet; the first
     * non-forced sync then seeds it with the current page and skips.
     */
    private double mSyncedPage;

    /**
     * Non-null while a sync task is running. Non-forced syncs return early in that case, and both
     * callbacks clear it.
     */
    private ReadMetaDataTask mReadProgressTask;
    protected List<Bookmark> mBookmarks;
    /**
     * Bookmark of the page on screen, or null when there is none. toggleBookmark uses it to choose
     * between removing and adding.
     */
    private Bookmark mCurrentBookmark;
    private View mBookmarkedView;
    /**
     * Set in onResume and cleared just before a dropdown is launched, so the pause caused by the
     * dropdown does not force a sync. Closing with the back button leaves it set.
     */
    private boolean mSyncOnPause;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order matters here. loadBook needs databaseManager, and it may finish the activity, in which
     * case nothing else is built. The views must exist before fonts are applied to them and before
     * the seek bar listener is attached.
     */
    protected void initialize() {
        app = (SoldeliaApplication) getApplication();
        remoteUpdateService = app.getSoldeliaService();
        databaseManager = app.getDatabaseManager();

        loadBook();
        if (isFinishing()) {
            return;
        }
        setScreenDimmensions();
        setupLayout();
        setFonts();
        setBrightness();
        setupSeekBar();
        setupAnimations();
    }

    /**
     * Pushes the global theme to DRMHandler as the CSS media type, then lets the subclass restyle
     * its own views. globalReaderSettings must already be loaded.
     */
    protected void setTheme() {
        DRMHandler.getInstance().setCSSMediaType(globalReaderSettings.theme);
        setThemedViews();
    }

    /**
     * Only the header and footer pair reports to this activity, which uses the callbacks to enable
     * and disable the controls. The title and page-circle fades have no listener. Each use gets
     * its own instance, so they can run at the same time.
     */
    private void setupAnimations() {
        headerAndFooterFadeIn = ReaderHelper.animationLoader(this, R.anim.fade_in, true, this);
        headerAndFooterFadeOut = ReaderHelper.animationLoader(this, R.anim.fade_out, true, this);
        titleFadeIn = ReaderHelper.animationLoader(this, R.anim.fade_in, true, null);
        titleFadeOut = ReaderHelper.animationLoader(this, R.anim.fade_out, true, null);
        circleFadeIn = ReaderHelper.animationLoader(this, R.anim.fade_in, true, null);
        circleFadeOut = ReaderHelper.animationLoader(this, R.anim.fade_out, true, null);

    }

    private void setupLayout() {
        setContentView(R.layout.abstract_reader);
        
        stub = (ViewStub) findViewById(R.id.stub_import);

        pageNoView = (TextView) findViewById(R.id.reader_page_no_circle_text_view);
        pageXofYView = (TextView) findViewById(R.id.pageXofY);
        // The header used for visibility and enabling is the inner layout nested inside the outer
        // header layout.
        header = (RelativeLayout) findViewById(R.id.reader_header_layout).findViewById(R.id.reader_inner_header_layout);
        bookTitleView = (TextView) findViewById(R.id.bookTitleTextView);
        // book must already be loaded, so this only works after loadBook has succeeded.
        bookTitleView.setText(book.getTitle());

        brightnessButton = (ImageView) findViewById(R.id.brightness_button);
        brightnessButton.setOnClickListener(this);
        fontSizeButton = (ImageView) findViewById(R.id.font_button);
        fontSizeButton.setOnClickListener(this);
        chapterButton = (ImageView) findViewById(R.id.chapter_button);
        chapterButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.close_button);
        backButton.setOnClickListener(this);
        btnBookmark = (ImageView) findViewById(R.id.btn_bookmark);
        btnBookmark.setOnClickListener(this);

        loadingProgressBar = (ProgressBar) findViewById(R.id.reader_book_loading_progressbar);

        mBookmarkedView = findViewById(R.id.ic_bookmarked);
    }

    private void setFonts() {
        Typeface miloTF = ((SoldeliaApplication) getApplication()).getMiloSerifTF();
        pageNoView.setTypeface(miloTF);
        bookTitleView.setTypeface(miloTF);
        pageXofYView.setTypeface(miloTF);

        // config fontSizes
        Resources res = getResources();
        // Picks the default size by the index in the resources. For example, with five sizes and
        // an index of 7, the size falls back to 28.
        int[] fontSizes = ReaderUtil.getSizes(this, R.array.fontsize);
        int initialFontSizeIndex = res.getInteger(R.integer.defaultFontSizeIndex);
        if (initialFontSizeIndex < 0 || initialFontSizeIndex >= fontSizes.length) {
            fontSize = FALLBACK_FONTSIZE;
        } else {
            fontSize = fontSizes[initialFontSizeIndex];
        }
    }

    /**
     * Brightness starts at 60. The global settings are read from prefs if they are not loaded yet,
     * and their brightness is used only when such prefs exist.
     */
    private void setBrightness() {
        brightness = DEFAULT_BRIGHTNESS;
        if (globalReaderSettings == null) {
            globalReaderSettings = EpubPersister.getEpubBookReaderSettings(getBaseContext());
        }

        if (globalReaderSettings != null) {
            brightness = globalReaderSettings.brightness;
        }
        BrigthnessHandler.setBrigthness(this, brightness);
    }

    private void setScreenDimmensions() {
        Display display = getWindowManager().getDefaultDisplay();

        screenDimensions = new Point(display.getWidth(), display.getHeight());
        // Divides the screen width into edge zones of one eighth at each side.
        leftTreshhold = screenDimensions.x / 8.;
        rightTreshhold = screenDimensions.x * 7. / 8.;
    }

    private void loadBook() {
        Intent intent = this.getIntent();
        // The intent's data string is used directly as the book id for the database lookup.
        bookId = intent.getDataString();
        try {
            book = databaseManager.get(bookId);
        } catch (SoldeliaException e) {
            Logg.e(LOG_TAG + "loadBook: failed to load book", e);
            // When the lookup throws, finish is called and book stays unset, so the state check
            // below also returns early.
            finish();
        }

        // Only books in the FINISH state open. Returning here is what lets initialize stop at its
        // isFinishing check.
        if (book == null || Book.State.FINISH != book.getState()) {
            Logg.e(LOG_TAG + "loadBook: Book is not fulfilled");
            finish();
            return;
        }

        app = (SoldeliaApplication) getApplication();
        databaseManager = app.getDatabaseManager();

        // May be null. In that case pageInfo is never set and savePrefs cannot store into the
        // holder.
        persistedBook = EpubPersister.getEpubBookPrefs(getBaseContext(), bookId);

        if (persistedBook != null) {
            if (persistedBook.pageInfo == null) {
                pageInfo = new EpubBookPageInfo();
                persistedBook.pageInfo = pageInfo;
            } else {
                this.pageInfo = persistedBook.pageInfo;
            }
        }

        try {
            // Bookmarks are loaded for the current or previous user. A failure leaves an empty
            // list, so later adds and removes still have a list to update.
            mBookmarks = databaseManager.getBookmarks(bookId, app.getCurrentOrPreviousUserName());
        } catch (SoldeliaException e) {
            e.printStackTrace();
            mBookmarks = new ArrayList<Bookmark>(0);
        }
    }

    // Read progress in percent, NaN without page info
    private double getProgress() {
        double currentProgress;

        if (pageInfo == null) {
            currentProgress = Double.NaN;
        } else {
            // Gives the position between the start and end positions as a percentage, scaled by
            // 100.
            currentProgress = (pageInfo.currentPagePosition - pageInfo.startPagePosition)
                / (pageInfo.endPagePosition - pageInfo.startPagePosition) * 100.;
        }

        return currentProgress;
    }

    private int getPageStart() {
        // Adding 0.5 and then rounding half up turns a start position into a 1-based page: 12.0
        // becomes 12.5 and rounds to 13, 12.4 becomes 12.9 and rounds to 13, and 13.0 rounds to
        // 14. It returns 0 when there is no page info.
        return pageInfo != null ? new BigDecimal(pageInfo.ScreenBeginning + 0.5).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() : 0;
    }

    private void setupSeekBar() {
        // seek bar
        readerSeek = (SeekBar) findViewById(R.id.reader_seek_bar);
        readerSeek.setOnSeekBarChangeListener(this);
    }

    /**
     * Called after loading() when a font or theme change needs the book laid out again.
     */
    protected abstract void reset(String progressMessage);

    /**
     * Receives the string start location stored with a bookmark chosen in the chapter dropdown.
     */
    protected abstract void gotoPage(String string);

    /**
     * Receives the chapter position returned by the chapter dropdown; only values above -1 arrive
     * here.
     */
    protected abstract void openSelectedPage(double d);

    /**
     * Called after the CSS media type has been set so the subclass can match its views to the
     * theme.
     */
    protected abstract void setThemedViews();

    public void fadeInPageNoView() {
        if (pageNoView != null && circleFadeIn != null) {
            pageNoView.startAnimation(circleFadeIn);
        }
    }

    public void fadeOutPageNoView() {
        if (pageNoView != null && circleFadeOut != null) {
            pageNoView.startAnimation(circleFadeOut);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the end of the header fade-out hides the controls, so they stay visible and
        // tappable while that fade is still running.
        if (animation == headerAndFooterFadeOut) {
            disableControls();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {
        // Controls are enabled when the fade-in starts, so they can be tapped while they are still
        // fading in.
        if (animation == headerAndFooterFadeIn) {
            enableControls();
        }
    }

    /**
     * Swaps the header and seek bar for the plain book title. It disables every nested header
     * child so hidden buttons cannot receive taps.
     */
    private void disableControls() {
        header.setVisibility(View.INVISIBLE);
        bookTitleView.setVisibility(View.VISIBLE);
        readerSeek.setVisibility(View.INVISIBLE);
        readerSeek.setEnabled(false);
        setViewEnable(header, false);
        headerFooterIsVisible = false;
    }

    private void enableControls() {
        setViewEnable(header, true);
        header.setVisibility(View.VISIBLE);
        readerSeek.setEnabled(true);
        bookTitleView.setVisibility(View.INVISIBLE);
        // Restores the position that was recorded while the bar was hidden.
        readerSeek.setProgress(mReaderSeekProgress);
        readerSeek.setVisibility(View.VISIBLE);
        headerFooterIsVisible = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        mReaderSeekProgress = progress;
        if (fromUser) {
            // Progress is 0-based and pages are shown 1-based, so dragging to 41 shows 42. Only
            // user drags change the circle text.
            int showpage = progress + 1;
            pageNoView.setText(String.valueOf(showpage));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        fadeInPageNoView();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        fadeOutPageNoView();
    }

    protected void setSeekBarLimits() {
        if (readerSeek != null) {
            // The maximum is the end position truncated, so 245.7 gives 245. pageInfo must be
            // non-null.
            final int pagenumbers = new BigDecimal(pageInfo.endPagePosition).setScale(0, BigDecimal.ROUND_DOWN).intValue();
            readerSeek.setMax(pagenumbers);
        }
    }

    protected void updateSeekBar() {
        // The start position is truncated, unlike the rounding in getPageStart. It is always
        // stored, but pushed to the bar only when the bar is visible.
        int pagePositionForScreenBeginning = new BigDecimal(pageInfo.ScreenBeginning).setScale(0, BigDecimal.ROUND_DOWN).intValue();

        mReaderSeekProgress = pagePositionForScreenBeginning;

        if (readerSeek.getVisibility() == View.VISIBLE) {
            readerSeek.setProgress(pagePositionForScreenBeginning);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void updateReadProgress() {
        // Adding 0.5 and then truncating rounds to the nearest page: 245.5 gives 246 and 245.4
        // gives 245. The screen end below is rounded the same way.
        int pageNumbers = new BigDecimal(pageInfo.endPagePosition + 0.5).setScale(0, BigDecimal.ROUND_DOWN).intValue();
        int pagePositionForScreenBeginning = getPageStart();
        int pagePositionForScreenEnd = new BigDecimal(pageInfo.ScreenEnd + 0.5).setScale(0, BigDecimal.ROUND_DOWN).intValue();

        // A screen that spans two pages shows a range. For example, begin 12, end 13 and 246 pages
        // give the form "<page> 12 - 13 <of> 246" using the localized strings.
        if (pagePositionForScreenEnd > pagePositionForScreenBeginning) {
            pageXOfYtext = String.format("%s %d - %d %s %d", getString(R.string.text_page), pagePositionForScreenBeginning, pagePositionForScreenEnd, getString(R.string.text_of), pageNumbers);
        } else {
            pageXOfYtext = String.format("%s %d %s %d", getString(R.string.text_page), pagePositionForScreenBeginning, getString(R.string.text_of), pageNumbers);
        }

        // Posts the text update and a non-forced, throttled sync to the UI thread, since the views
        // may only be touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                pageXofYView.setText(pageXOfYtext);
                syncProgress(false);
            }
        });
    }

    private void fadeInHeaderAndFooter() {
        header.startAnimation(headerAndFooterFadeIn);
        readerSeek.startAnimation(headerAndFooterFadeIn);
        bookTitleView.startAnimation(titleFadeOut);
    }

    private void fadeOutHeaderAndFooter() {
        header.startAnimation(headerAndFooterFadeOut);
        readerSeek.startAnimation(headerAndFooterFadeOut);
        bookTitleView.startAnimation(titleFadeIn);
    }

    public void toggleHeaderAndFooter() {
        if (headerFooterIsVisible) {
            fadeOutHeaderAndFooter();
        } else {
            fadeInHeaderAndFooter();
        }
        // The footer text is applied again after every toggle, whichever way it goes.
        pageXofYView.setText(pageXOfYtext);
    }

    public void hideHeaderAndFooter() {
        if (headerFooterIsVisible) {
            fadeOutHeaderAndFooter();
            pageXofYView.setText(pageXOfYtext);
        }
    }

    /**
     * Walks the tree depth first, so each nested group's children are set before the group itself.
     */
    private void setViewEnable(ViewGroup viewGroup, boolean enabled) {
        int children = viewGroup.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setViewEnable((ViewGroup) child, enabled);
            }
            child.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Every dropdown receives the tapped view's on-screen location through the intent.
        AbstractDropDownActivity.setLocationOnScreen(v, intent);
        if (v.equals(brightnessButton)) {
            intent.setClass(this, BrightnessDropDown.class);
            intent.putExtra(BrightnessDropDown.INTENT_PROGRESS, brightness);
            // The brightness dropdown gets the current brightness and the global theme so it can
            // start from them.
            intent.putExtra(BrightnessDropDown.INTENT_THEME, globalReaderSettings.theme);
        } else if (v.equals(fontSizeButton)) {
            // While the loading bar is visible, the font dropdown does not open.
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                // no font size change while the book is loading
                intent = null;
            } else {
                intent.setClass(this, FontSizeDropDown.class);
                intent.putExtra(FontSizeDropDown.INTENT_CURRENT_FONT_SIZE, readerSettings.fontSize);
            }
        } else if (v.equals(chapterButton)) {
            intent.setClass(this, ChapterDropDown.class);
            intent.putExtra(ChapterDropDown.EXTRA_BOOK_ID, this.bookId);
            Logg.d(LOG_TAG + "Chapter for DRM book reader");
        } else if (v.equals(btnBookmark)) {
            toggleBookmark();
            intent = null;
        } else if (v.equals(backButton)) {
            // Closing keeps mSyncOnPause, so the pause that follows syncs the progress.
            finish();
            return;
        } else {
            return;
        }
        // Clears the sync-on-pause flag before launching a dropdown so the pause that follows
        // skips the forced sync. onResume sets the flag again when the reader returns.
        if (intent != null) {
            mSyncOnPause = false;
            startActivityForResult(intent, 0);
        }
    }

    private void toggleBookmark() {
        // The screen range is captured before the dialog opens, so the bookmark keeps the page
        // that was shown when the button was tapped.
        final double beginning = pageInfo.ScreenBeginning;
        final double end = pageInfo.ScreenEnd;
        final boolean removeBookMark = mCurrentBookmark != null ? true : false;
        if (removeBookMark) {
            // The bookmark is deleted from the database before it leaves the list. If the delete
            // throws, the list and the icon are left unchanged.
            try {
                databaseManager.delete(mCurrentBookmark);
                mBookmarks.remove(mCurrentBookmark);
                // The bookmark icon is cleared only once the bookmark is gone.
                bookmarkStateChangedForCurrentPage(null);
            } catch (SoldeliaException e) {
                e.printStackTrace();
            }
        } else {

            final String bookmarkType = Bookmark.Type.BOOKMARK;
            // The stored page number is 1-based, taken from the seek position plus one.
            final int pageNumber = readerSeek.getProgress() + 1;
            final String startLocation = DRMHandler.getInstance().getStartLocationOfCurrentScreen();
            final String textOnScreen = DRMHandler.getInstance().getTextForCurrentScreen();
            // Pre-fills the note with up to 12 words of the visible text.
            final String note = captureFirstFewWords(textOnScreen, 12);

            final View noteInputView = getLayoutInflater().inflate(R.layout.dialog_text_input, null, false);
            final TextInputLayout til = (TextInputLayout) noteInputView.findViewById(R.id.input_layout);
            final EditText edtNote = (EditText) noteInputView.findViewById(R.id.edt_note);

            edtNote.setText(note);
            edtNote.setSelectAllOnFocus(true);

            til.setHint(getString(R.string.dialog_add_bookmark_note_hint));
            // Save and the keyboard's editor action both call addBookmark, and the editor action
            // also dismisses the dialog. Cancel adds nothing.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_add_bookmark).setView(noteInputView)
                .setNegativeButton(R.string.dialog_btn_cancel, null).setPositiveButton(R.string.dialog_btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addBookmark(beginning, end, bookmarkType, pageNumber, edtNote.getText().toString(), startLocation);
                    }
                }).create();
            edtNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    addBookmark(beginning, end, bookmarkType, pageNumber, edtNote.getText().toString(), startLocation);
                    alertDialog.dismiss();
                    return true;
                }
            });
            alertDialog.show();
        }
    }

    private void addBookmark(double start, double end, String bookmarkType, int pageNumber, String comment, String startLocation) {
        final String trimmedComment = comment.trim();
        // A comment that is empty or only whitespace is replaced by the placeholder string.
        final String note = TextUtils.isEmpty(trimmedComment) ? getString(R.string.bookmark_comment_no_comment) : trimmedComment;

        final Bookmark bm = new Bookmark();
        bm.setBookId(bookId);
        bm.setStartLocation(start);
        bm.setEndLocation(end);
        bm.setType(bookmarkType);
        bm.setPageNumber(pageNumber);
        bm.setNote(note);
        bm.setStringStartLocation(startLocation);
        bm.setUserId(app.getCurrentOrPreviousUserName());
        try {
            // The bookmark joins the list only after the database persist succeeds. On failure a
            // toast is shown and nothing changes.
            databaseManager.persist(bm);
            mBookmarks.add(bm);
            // The alpha is set without animation because the scale animation below already
            // introduces the icon.
            bookmarkStateChangedForCurrentPage(bm, false);

            // Scale animation for newly made bookmarks.
            ScaleAnimation scaleAnim = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            scaleAnim.setDuration(500);
            mBookmarkedView.startAnimation(scaleAnim);
        } catch (SoldeliaException e) {
            Toast.makeText(this, R.string.toast_failed_to_save_bookmark, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    protected void bookmarkStateChangedForCurrentPage(Bookmark bookmark) {
        bookmarkStateChangedForCurrentPage(bookmark, true);
    }

    /**
     * Records the bookmark as current, sets the overlay to fully visible or hidden (fading over
     * 120 ms when animate is true), and swaps the button icon between filled and empty.
     */
    protected void bookmarkStateChangedForCurrentPage(Bookmark bookmark, boolean animate) {
        boolean isBookmarked = bookmark != null;
        mCurrentBookmark = bookmark;
        float alpha = isBookmarked ? 1f : 0f;

        if (animate) {
            mBookmarkedView.animate().alpha(alpha).setDuration(120).start();
        } else {
            mBookmarkedView.setAlpha(alpha);
        }

        btnBookmark.setImageResource(isBookmarked ? R.drawable.icon_bookmark_filled : R.drawable.icon_bookmark_empty);
    }

    protected abstract void updateBookmarkState();

    protected int getScreenWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    protected int getMargin() {
        // 2.5% of the screen width
        return (int) (getScreenWidth() * .025);
    }

    /**
     * The value returned is 95% of the screen width, truncated; for example, 1080 gives 1026.
     * readerSettings must be loaded before this is called.
     */
    protected int getPreferredContentWidth() {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        int width = this.getScreenWidth();

        int M = 60;
        Typeface t = SoldeliaApplication.getInstance().getMiloSerifTF();
        Paint p = new Paint();
        p.setTypeface(t);
        p.setTextSize(readerSettings.fontSize);
        float m = p.measureText("m");
        float l = p.measureText("l");
        float lm = (l + m) / 2;
        int prefWidth = (int) ((M) * lm * scaledDensity);

        int lower = (int) (width * 0.3f);
        int upper = (int) (width * 0.95f);

        return upper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dropdown may return no intent, and nothing is changed in that case.
        if (data == null)
            return;

        boolean hasReloaded;
        switch (data.getIntExtra(REQUEST_CODE, 0)) {
        // The brightness result is applied whatever the result code is. The book is laid out again
        // only when the returned theme differs from the per-book theme or the global theme.
        case REQUEST_CODE_BRIGHTNESS:
            hasReloaded = false;
            brightness = data.getIntExtra(BrightnessDropDown.INTENT_PROGRESS, DEFAULT_BRIGHTNESS);
            String theme = data.getStringExtra(BrightnessDropDown.INTENT_THEME);

            if (!theme.equals(readerSettings.theme) || !theme.equals(globalReaderSettings.theme)) {
                hasReloaded = true;
            }

            BrigthnessHandler.setBrigthness(AbstractReaderActivity.this, brightness);

            readerSettings.brightness = brightness;
            readerSettings.theme = theme;

            globalReaderSettings.brightness = brightness;
            globalReaderSettings.theme = theme;

            // Settings are saved before any reload, so the reset starts from the stored values.
            savePrefs();

            if (hasReloaded) {
                setTheme();
                loading();
                reset("");
            }
            break;
        case REQUEST_CODE_FONT:
            if (resultCode == Activity.RESULT_OK) {
                fontSize = data.getIntExtra(AbstractDropDownActivity.INTENT_RESULT_DATA, FALLBACK_FONTSIZE);
                readerSettings.fontSize = this.fontSize;
                // The current width and margin are saved with the new size, so the layout is
                // computed again for this screen.
                readerSettings.width = getScreenWidth();
                readerSettings.margin = getMargin();
                savePrefs();

                loading();
                reset("");
            }
            break;
        case REQUEST_CODE_CHAPTER:
            if (resultCode == Activity.RESULT_OK) {
                // A chapter position takes priority over a bookmark location. After either one,
                // the header hides and progress is synced without throttling.
                if (data.hasExtra(ChapterDropDown.EXTRA_CHAPTER)) {
                    double chapter = data.getDoubleExtra(ChapterDropDown.EXTRA_CHAPTER, -1);
                    setChapter(chapter);
                } else if (data.hasExtra(ChapterDropDown.EXTRA_BOOKMARK_PAGE)) {
                    String startLocation = data.getStringExtra(ChapterDropDown.EXTRA_BOOKMARK_PAGE);
                    gotoPage(startLocation);
                }
                hideHeaderAndFooter();
                syncProgress(true);
            } else {
                Logg.d(LOG_TAG + "Chapter activity was cancelled");
            }
            break;
        default:
            break;
        }
    }

    private void setChapter(double chapter) {
        // -1 is the default when the extra is missing, so only positions above it open a page.
        if (chapter > -1) {
            openSelectedPage(chapter);
        }
    }

    /**
     * Copies the live page info and per-book settings into the persisted holder, then saves that
     * holder and the global settings. persistedBook must be non-null.
     */
    protected void savePrefs() {
        persistedBook.pageInfo = pageInfo;
        persistedBook.readerSettings = readerSettings;
        EpubPersister.saveEpubBookPrefs(getBaseContext(), persistedBook, bookId);
        EpubPersister.saveEpubBookReaderSettings(getBaseContext(), globalReaderSettings);
    }

    /**
     * The maximum is set before the progress because SeekBar clamps progress to the current
     * maximum.
     */
    protected void ready() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingProgressBar.setVisibility(View.INVISIBLE);
                updateReadProgress();
                setSeekBarLimits();
                updateSeekBar();
                updateBookmarkState();
            }
        });
    }

    protected void loading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        // A forced sync runs on pause unless the pause was caused by opening a dropdown. Prefs are
        // saved in every case.
        if (mSyncOnPause) {
            syncProgress(true);
        }
        savePrefs();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSyncOnPause = true;
    }

    /**
     * A forced call skips both the in-flight check and the page-distance check. A non-forced call
     * syncs only when no task is running and the page has moved at least three pages.
     */
    private void syncProgress(final boolean force) {
        Logg.d("Updating progress");
        if (pageInfo == null) {
            Logg.d("- No page info");
            return;
        }
        // The 1-based start page from getPageStart is recorded as the synced page when the task
        // succeeds.
        final double page = getPageStart();

        if (!force) {
            if (mReadProgressTask != null) {
                Logg.d("- Already syncing progress.");
                return;
            }
            if (mSyncedPage == 0) {
                mSyncedPage = getPageStart();
            }
            if (Math.abs(mSyncedPage - page) < MIN_SYNC_PAGE_LIMIT) {
                Logg.d("- Synced page diff too small:: " + Math.abs(mSyncedPage - page));
                return;
            }
        }
        // onPostExecute delivers these callbacks on the UI thread. A successful sync records the
        // page used for later distance checks.
        UpdateReadProgressCallBack cb = new UpdateReadProgressCallBack() {

            @Override
            public void onSuccess() {
                Logg.d("ReadMetaDataTask success");
                mSyncedPage = page;
                mReadProgressTask = null;
            }

            @Override
            public void onFailed(Exception e) {
                Logg.e("ReadMetaDataTask failed", e);
                mReadProgressTask = null;
            }

        };
        // The task's constructor writes local progress to the database at once, on the calling
        // thread, before execute starts the background work.
        mReadProgressTask = new ReadMetaDataTask(cb, bookId, pageInfo);
        mReadProgressTask.execute();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive mode is applied again each time the window regains focus.
            ImmersiveHelper.setImmersive(this);
        }
    }

    /**
     * <p>
     * Cuts off words before (unless first letter is upper case or special letter) and after text.
     * </p>
     * <p>
     * Will return at most N words.
     * </p>
     */
    protected static String captureFirstFewWords(String text, int maxWords) throws IllegalArgumentException {
        // For example, with maxWords 2, "end of it. The cat sat on" loses "end of it." because it
        // starts lowercase. It then splits with a limit of 3 into "The", "cat" and "sat on", keeps
        // the first two and returns "The cat...". Empty or blank text returns "" without checking
        // maxWords.
        String noteText = "";
        // Newlines and runs of whitespace are collapsed to single spaces before words are counted.
        text = text.replaceAll("\\n", " ");
        text = text.replaceAll("\\s+", " ");
        text = text.trim();

        if (!TextUtils.isEmpty(text)) {
            if (maxWords <= 0) {
                throw new IllegalArgumentException("Expected a positive number of words");
            }

            // If the text does not begin with either an uppercase character or
            // a special character, we would like to remove everything up to the
            // first sentence.
            if (!beginsWithUppercaseOrSpecialCharacter(text)) {
                // Text is cut only when it contains a period with text after it. "abc." splits
                // into a single piece, and text with no period is kept whole and later gets a
                // leading "...".
                String sentences[] = text.split("\\.");
                if (sentences.length > 1) {
                    text = text.substring(sentences[0].length() + 1).trim();
                }
            }

            // Split on spaces.
            String regularExpression = "\\s+";
            // The limit of maxWords + 1 leaves the rest of the text in the last piece, which is
            // how overflow is detected below.
            String[] raw = text.split(regularExpression, maxWords + 1);

            // Remove 'empty' chunks.
            List<String> temp = new ArrayList<String>(raw.length);
            for (int i = 0; i < raw.length; i++) {
                if (raw[i].trim().length() > 0) {
                    temp.add(raw[i]);
                }
            }
            if (temp.isEmpty()) {
                return "";
            } else {
                raw = temp.toArray(new String[temp.size()]);
            }
            // When all maxWords + 1 pieces survive, the last one is the leftover text and is
            // dropped; otherwise every word is used.
            int numSplits = raw.length == maxWords + 1 ? maxWords : raw.length;
            for (int i = 0; i < numSplits; i++) {
                noteText += raw[i];
                if (i != numSplits - 1)
                    noteText += " ";
            }

            // Dots as suffix.
            if (!TextUtils.isEmpty(noteText)) {
                // A lowercase start marks text cut from a sentence, so it gets a leading "..."; a
                // trailing "..." is always added.
                if (!beginsWithUppercaseOrSpecialCharacter(noteText)) {
                    noteText = "..." + noteText;
                }
                noteText += "...";
            }
        }
        return noteText;
    }

    /**
     * Returns true for uppercase letters and for anything that is not a letter, such as digits or
     * quotes. Lowercase letters and empty text give false.
     */
    private static boolean beginsWithUppercaseOrSpecialCharacter(String text) {
        boolean result = false;
        if (!TextUtils.isEmpty(text)) {
            int c = text.codePointAt(0);
            result = Character.isLetter(c) ? Character.isUpperCase(c) : true;
        }
        return result;
    }

    /**
     * Runs in three steps. The constructor stamps progress and read date into the database record,
     * doInBackground sends the progress to the server and marks it synchronized, and onPostExecute
     * reports the result to the callback.
     */
    class ReadMetaDataTask extends AsyncTask<Object, Void, Boolean> {
        private final UpdateReadProgressCallBack callBack;
        private Exception e;
        private Book book;

        public ReadMetaDataTask(UpdateReadProgressCallBack callBack, String bookId, EpubBookPageInfo pageInfo) {
            this.callBack = callBack;

            // Progress comes from the activity's getProgress, read from its own pageInfo. If the
            // lookup throws, book stays null and the background step fails with no exception to
            // report.
            double progress = getProgress();
            try {
                this.book = databaseManager.get(bookId);
                book.setReadProgress(progress);
                book.setReadDate(getReadDate());
                databaseManager.persist(book);
            } catch (SoldeliaException e) {
                e.printStackTrace();
            }
        }

        long getReadDate() {
            // Subtracts the current zone and daylight-saving offsets from the current millisecond
            // time. For example, with a one-hour zone offset and one hour of DST, the result is
            // 7,200,000 ms earlier.
            long timeOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);

            long time = Calendar.getInstance().getTimeInMillis();

            long timeWithGMTOffset = time - timeOffset;
            return timeWithGMTOffset;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            if (book == null) {
                return false;
            }
            // The sync permission is held around the server call and the database writes, and the
            // finally block returns it on success and on failure.
            BookShelfSyncService.takePermissionToSync();
            try {
                // Update read progress on server.
                double syncProgress;
                syncProgress = book.getReadProgress();
                // Preloaded books skip the server call but are still recorded locally as
                // synchronized.
                if (!book.isPreloaded()) {
                    Logg.d(LOG_TAG + "Saving read progress to server: " + syncProgress + "%");
                    remoteUpdateService.setReadProgress(book.getCustomerBookId(), syncProgress);
                }

                Logg.d(LOG_TAG + "Saving read progress in DB: " + syncProgress + "%");
                book.setLastSynchronizedReadProgress(syncProgress);
                book.setReadProgressSynchronized(true);
                databaseManager.persist(book);
            } catch (SoldeliaException e) {
                // On failure the book is marked unsynchronized. An error from that persist is
                // ignored, and the original exception is kept for the callback.
                try {
                    book.setReadProgressSynchronized(false);
                    databaseManager.persist(book);
                } catch (SoldeliaException e1) {
                }
                this.e = e;
                return false;
            } finally {
                BookShelfSyncService.returnPermissionToSync();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (callBack != null) {
                if (success) {
                    callBack.onSuccess();
                } else {
                    callBack.onFailed(this.e);
                }
            }
        }
    }

    /**
     * onFailed receives null when the book could not be loaded, since no exception was stored in
     * that case.
     */
    public interface UpdateReadProgressCallBack {
        void onSuccess();

        void onFailed(@Nullable Exception e);
    }
}
