/*
 * Robolectric tests of the e-book reader screen, DRMBookReader. A book is opened either from the
 * preloaded welcome book on a fresh shelf or by downloading one with the shelf helpers, after its
 * server progress is reset to 0. Either way the test waits for the page label and then calls
 * showSurface, so the pager's surface callbacks run as a display would run them. Tests turn pages
 * with volume keys, touches, the seek bar and the header's drop-downs: dropDown starts a drop-down
 * from the request the reader recorded, and answer hands its result back. The reader's state is
 * read from the page label ("Sida X av Y"), from the DRMHandler singleton, from the app's database
 * and from ShopServer's record of requests and progress.
 */
package com.soldelia.ebokus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.os.Environment;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.app.MainActivity;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.app.ShelfTestAccess;
import com.soldelia.ebokus.reader.viewpager.InfiniteViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import stub.server.ShopServer;

@RunWith(AppTestRunner.class)
public class ReaderTest {

    @Before
    public void mountStorage() {
        // Opening or downloading books needs external storage to count as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the preloaded book from the shelf. */
    public static DRMBookReader openPreloaded() throws Exception {
        // Opens the book and returns only the activity, for tests that do not drive its lifecycle.
        return openPreloadedController().get();
    }

    static ActivityController<DRMBookReader> openPreloadedController() throws Exception {
        // A fresh shelf activity shows the preloaded book without any download.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> ShelfTestAccess.shown(main, "Välkommen till Ebokus") != null);
        // Clicking a cover starts the reader; under Robolectric that intent is only recorded, and
        // the next line takes it.
        main.onCoverClicked(ShelfTestAccess.shown(main, "Välkommen till Ebokus"));
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<DRMBookReader> controller = Robolectric.buildActivity(DRMBookReader.class, open).setup().visible();
        // A non-empty page label means the book is laid out into pages.
        Waits.until(() -> label(controller.get()).length() > 0);
        // Pages turn only once the pager has a surface, so tests must not touch the reader before
        // this returns.
        showSurface(controller.get());
        return controller;
    }

    /** Downloads Skärgårdssommar from Anna's shelf and opens it with a tap, at its start. */
    static ActivityController<DRMBookReader> openDownloaded() throws Exception {
        // Whatever an earlier test left on the server, the book is unread.
        ShopServer.ensureStarted().setReadingProgress("anna@example.com", "cb-anna-1", 0, new java.util.Date());
        MainActivity main = ShelfTestAccess.annasShelf();
        // The intent comes from downloadAndTap once the book reaches State.FINISH, and visible()
        // attaches the reader's window.
        ActivityController<DRMBookReader> controller = Robolectric.buildActivity(DRMBookReader.class,
                ShelfTestAccess.downloadAndTap(main, "Skärgårdssommar", Book.State.FINISH)).setup().visible();
        Waits.until(() -> label(controller.get()).length() > 0);
        showSurface(controller.get());
        return controller;
    }

    /** The device's part: the display creates the pager's surface. */
    static void showSurface(DRMBookReader reader) throws InterruptedException {
        // The pager is found inside the window's view tree because its view id is not used here.
        InfiniteViewPager pager = find(reader.getWindow().getDecorView(), InfiniteViewPager.class);
        // The fake holder keeps the callbacks the pager registered, so they can be called as a
        // real surface would call them.
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(pager).getFakeSurfaceHolder();
        // Each callback gets surfaceCreated and then surfaceChanged with the pager's own size, the
        // order a display uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, pager.getWidth(), pager.getHeight());
        }
        // A person's first key press comes well after the page scroller's thread has started.
        Thread.sleep(300);
    }

    /**
     * Depth-first search of the view tree in pre-order: the view itself is checked first, then
     * each child's subtree in child order.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    // The first match ends the search, so with several views of the type the one
                    // found earliest in the tree wins.
                    return found;
                }
            }
        }
        // Null when neither the view nor anything below it is of the type.
        return null;
    }

    /**
     * Returns the "Sida X av Y" label, which the tests use to tell which page is showing and how
     * many there are.
     */
    static String label(DRMBookReader reader) {
        return ((TextView) reader.findViewById(R.id.pageXofY)).getText().toString();
    }

    @Test
    public void opensTheBookAndTurnsPages() throws Exception {
        final DRMBookReader reader = openPreloaded();
        // The preloaded book has two pages at the default font size.
        String first = label(reader);
        // Volume up turns forward and volume down turns back.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Waits.until(() -> label(reader).equals(first));
    }

    @Test
    public void anEdgeTapOrADragTurnsThePage() throws Exception {
        final DRMBookReader reader = openPreloaded();
        InfiniteViewPager pager = find(reader.getWindow().getDecorView(), InfiniteViewPager.class);
        // A tap 5 px inside the right edge, down and up 50 ms apart, counts as an edge tap that
        // turns forward.
        float x = pager.getWidth() - 5;
        long now = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, 400, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, 400, 0));
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));

        // A finger drags the page to the right across the middle, where a tap turns nothing: back to the first page.
        float from = pager.getWidth() * 0.3f;
        float to = pager.getWidth() * 0.7f;
        now = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from, 400, 0));
        // Ten moves 20 ms apart, each 4 % of the width further right, make a steady drag from 30 %
        // to 70 % of the width.
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20 * step,
                    android.view.MotionEvent.ACTION_MOVE, from + step * (to - from) / 10, 400, 0));
        }
        // Lifting the finger at 220 ms ends the drag, which turns back to the first page.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 220, android.view.MotionEvent.ACTION_UP, to, 400, 0));
        Waits.until(() -> label(reader).equals("Sida 1 av 2"));

        // A page dragged a little way towards the next springs back to its place.
        now = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, to, 400, 0));
        // Two moves of 15 px towards the next page, too short to turn it.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, to - 15, 400, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_MOVE, to - 30, 400, 0));
        // A negative offset while the finger is still down shows that the page follows the finger.
        assertTrue(pager.getCurrentX() < 0);
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, to - 30, 400, 0));
        // After the finger lifts, the offset goes back to 0 and the page does not change.
        Waits.until(() -> pager.getCurrentX() == 0);
        assertEquals("Sida 1 av 2", label(reader));
    }

    @Test
    public void bookmarksAreListedJumpedToAndRemoved() throws Exception {
        final DRMBookReader reader = openPreloaded();
        // On a page without a bookmark the button opens a note dialog, and the positive button
        // saves the bookmark.
        reader.findViewById(R.id.btn_bookmark).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Alpha 1 on the marker icon means the shown page has a bookmark.
        Waits.until(() -> reader.findViewById(R.id.ic_bookmarked).getAlpha() == 1f);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));

        ChapterDropDown list = dropDown(reader, R.id.chapter_button, ChapterDropDown.class);
        // The drop-down shows chapters first, and this button switches it to the bookmark list.
        list.findViewById(R.id.btn_bookmarks).performClick();
        ListView bookmarks = list.findViewById(R.id.bookmarks_listView);
        assertEquals(1, bookmarks.getAdapter().getCount());
        Shadows.shadowOf(bookmarks).performItemClick(0);
        answer(reader, list);
        // The jump goes back to the marked first page, so the marker shows again.
        Waits.until(() -> label(reader).equals("Sida 1 av 2") && reader.findViewById(R.id.ic_bookmarked).getAlpha() == 1f);

        // On a page that already has a bookmark the same button removes it, with no dialog.
        reader.findViewById(R.id.btn_bookmark).performClick();
        Waits.until(() -> reader.findViewById(R.id.ic_bookmarked).getAlpha() == 0f);
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // 900001 is the preloaded book's id, so its bookmark list for the current or last user
        // must now be empty.
        assertTrue(app.getDatabaseManager().getBookmarks("900001", app.getCurrentOrPreviousUserName()).isEmpty());
    }

    @Test
    public void theSeekBarJumpsToAPage() throws Exception {
        final DRMBookReader reader = openPreloaded();
        SeekBar seek = reader.findViewById(R.id.reader_seek_bar);
        // The reader is the seek bar's listener, so start and stop are called on it directly
        // around the change.
        reader.onStartTrackingTouch(seek);
        // Progress 1 is the second page, because the bar counts pages from 0.
        seek.setProgress(1);
        reader.onStopTrackingTouch(seek);
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));
    }

    @Test
    public void pagingThroughABookShowsAllOfItsTextOnceAndItsChaptersAreTheNavs() throws Exception {
        final DRMBookReader reader = openDownloaded().get();
        StringBuilder shown = new StringBuilder(DRMHandler.getInstance().getTextForCurrentScreen());
        // The backreference matches only when both numbers are equal, so the loop runs until the
        // last page.
        while (!label(reader).matches("Sida (\\d+) av \\1")) {
            final String before = label(reader);
            reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            // The text is read only after the label changes, so each screen's text is taken once
            // the turn is done.
            Waits.until(() -> !label(reader).equals(before));
            shown.append(DRMHandler.getInstance().getTextForCurrentScreen());
        }
        StringBuilder book = new StringBuilder();
        // The three chapter files are read from the stub server's data on disk, relative to the
        // working directory.
        for (int chapter = 1; chapter <= 3; chapter++) {
            String xhtml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                    "stubs/server/data/books/skargardssommar/OEBPS/Text/kapitel" + chapter + ".xhtml")), "UTF-8");
            // The regex drops everything up to and including the opening body tag, everything from
            // the closing body tag on, and every other tag; the one character entity the chapters
            // use is replaced with its character.
            book.append(xhtml.replaceAll("(?s).*<body>|</body>.*|<[^>]+>", "").replace("&#8221;", "\u201D"));
        }
        // With all whitespace removed, the comparison ignores line breaks from layout and still
        // fails on any text that is lost, repeated or out of order.
        assertEquals(book.toString().replaceAll("\\s", ""), shown.toString().replaceAll("\\s", ""));

        // The navigation document beside the chapters in a sub-folder gives their titles.
        ChapterDropDown chapters = dropDown(reader, R.id.chapter_button, ChapterDropDown.class);
        ListView list = chapters.findViewById(R.id.chapter_listView);
        // Row 1 is the second chapter, whose title comes from that navigation document.
        assertEquals("2. Stormen", list.getAdapter().getItem(1));
    }

    @Test
    public void theChapterListJumpsToAChapter() throws Exception {
        final DRMBookReader reader = openPreloaded();
        ChapterDropDown chapters = dropDown(reader, R.id.chapter_button, ChapterDropDown.class);
        ListView list = chapters.findViewById(R.id.chapter_listView);
        // The preloaded book lists three chapters, and the third is on its second page.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ljudböcker", list.getAdapter().getItem(2));
        Shadows.shadowOf(list).performItemClick(2);
        answer(reader, chapters);
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));
    }

    @Test
    public void aBookmarkKeepsTheScreensFirstWords() throws Exception {
        final DRMBookReader reader = openPreloaded();
        reader.findViewById(R.id.btn_bookmark).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        // The note is filled in beforehand with the text at the start of the shown screen.
        assertTrue(((EditText) note.findViewById(R.id.edt_note)).getText().toString().startsWith("Välkommen Det här är"));
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> reader.findViewById(R.id.ic_bookmarked).getAlpha() == 1f);
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // Saving the note adds exactly one bookmark for the preloaded book and the current or last
        // user.
        assertEquals(1, app.getDatabaseManager().getBookmarks("900001", app.getCurrentOrPreviousUserName()).size());
    }

    @Test
    public void closingSavesAndSyncsTheProgressOfADownloadedBook() throws Exception {
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        ActivityController<DRMBookReader> controller = openDownloaded();
        final DRMBookReader reader = controller.get();
        // The intent's data is the book id, used below to read its progress from the local
        // database.
        final String id = reader.getIntent().getData().toString();
        // Two sizes smaller the book has 3 screens: the second is at 33.33 %, and 3 times that is a little under 1.
        for (int step = 0; step < 2; step++) {
            // Each pick goes through the font drop-down and waits until the reader has laid the
            // pages out again.
            chooseFontSize(controller, R.id.size1_text_view);
        }
        Waits.until(() -> label(reader).equals("Sida 1 av 3"));
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> label(reader).equals("Sida 2 av 3"));

        // The close button finishes the reader, and the progress is saved only while it shuts
        // down.
        reader.findViewById(R.id.close_button).performClick();
        assertTrue(reader.isFinishing());
        // Android pauses and ends the finishing activity.
        controller.pause().stop().destroy();
        final ShopServer server = ShopServer.ensureStarted();
        // The progress must reach both the server and the local database before the book is opened
        // again.
        Waits.until(() -> server.readingProgress("anna@example.com", "cb-anna-1") > 0
                && app.getDatabaseManager().get(id).getReadProgress() > 0);

        // Opened again, the book is where it was left.
        final DRMBookReader again = Robolectric.buildActivity(DRMBookReader.class, reader.getIntent()).setup().visible().get();
        Waits.until(() -> label(again).equals("Sida 2 av 3"));
    }

    @Test
    public void closingAPreloadedBookKeepsItsProgressOnTheDevice() throws Exception {
        ActivityController<DRMBookReader> controller = openPreloadedController();
        final DRMBookReader reader = controller.get();
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));
        // Counts the progress uploads made before closing, so any new one can be seen afterwards.
        final int posted = progressPosts();
        reader.findViewById(R.id.close_button).performClick();
        controller.pause().stop().destroy();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // The local database gets the preloaded book's progress.
        Waits.until(() -> app.getDatabaseManager().get("900001").getReadProgress() > 0);
        // Leaves time for any late upload to reach the server before they are counted again.
        Thread.sleep(500);
        // An unchanged count means a preloaded book's progress stays on the device and is never
        // sent to the server.
        assertEquals(posted, progressPosts());
    }

    /**
     * Counts the recorded server requests whose text contains setreadingprogress, as a count of
     * progress uploads.
     */
    private static int progressPosts() throws java.io.IOException {
        int posts = 0;
        for (String request : ShopServer.ensureStarted().requests()) {
            posts += request.contains("setreadingprogress") ? 1 : 0;
        }
        return posts;
    }

    @Test
    public void aBookmarkJumpIsTheProgressThatIsSynced() throws Exception {
        ActivityController<DRMBookReader> controller = openDownloaded();
        final DRMBookReader reader = controller.get();
        // openDownloaded reset the server progress, so the first page counts as 0 %.
        final String first = label(reader);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> !label(reader).equals(first));
        final String marked = label(reader);
        // The page after the first is bookmarked, and the test then turns back to the first page.
        reader.findViewById(R.id.btn_bookmark).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Waits.until(() -> label(reader).equals(first));

        // The list covers the reader, which pauses, and comes back with the bookmark.
        ChapterDropDown list = dropDown(reader, R.id.chapter_button, ChapterDropDown.class);
        // The drop-down covers the reader, so the reader is paused before the bookmark is picked.
        controller.pause();
        list.findViewById(R.id.btn_bookmarks).performClick();
        Shadows.shadowOf((ListView) list.findViewById(R.id.bookmarks_listView)).performItemClick(0);
        // The result is delivered before resume, in the order Android gives an activity its result
        // before resuming it.
        answer(reader, list);
        controller.resume();
        Waits.until(() -> label(reader).equals(marked));

        reader.findViewById(R.id.close_button).performClick();
        controller.pause().stop().destroy();
        final ShopServer server = ShopServer.ensureStarted();
        // The reader was on the first page when the list opened, so server progress above 0 shows
        // that the bookmark jump was what got synced.
        Waits.until(() -> server.readingProgress("anna@example.com", "cb-anna-1") > 0);
    }

    /** Opens a drop-down from its button in the reader's header and hands its answer back. */
    private static <T extends android.app.Activity> T dropDown(DRMBookReader reader, int button, Class<T> type) {
        // Under Robolectric the click only records the for-result request, which the next line
        // takes.
        reader.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(reader).getNextStartedActivityForResult();
        // The drop-down is built from the recorded intent, so it reads the same extras the reader
        // put in it.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    private static void answer(DRMBookReader reader, android.app.Activity dropDown) {
        ShadowActivity shadow = Shadows.shadowOf(dropDown);
        // The drop-down's own intent is passed as the request, which lets the shadow find the
        // request code the reader used and call onActivityResult with it.
        Shadows.shadowOf(reader).receiveResult(dropDown.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Picks a size in the font list, which covers the reader: it pauses and comes back with the window's focus. */
    private static void chooseFontSize(ActivityController<DRMBookReader> controller, int size) throws Exception {
        final DRMBookReader reader = controller.get();
        FontSizeDropDown font = dropDown(reader, R.id.font_button, FontSizeDropDown.class);
        // The reader pauses and loses window focus while the font list covers it.
        controller.pause().windowFocusChanged(false);
        font.findViewById(size).performClick();
        answer(reader, font);
        // The reader lays out the pages again once it is resumed and has focus; the loading bar
        // stays up until that is done.
        controller.resume().windowFocusChanged(true);
        Waits.until(() -> reader.findViewById(R.id.reader_book_loading_progressbar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aLargerFontReflowsThePages() throws Exception {
        ActivityController<DRMBookReader> controller = openPreloadedController();
        final DRMBookReader reader = controller.get();
        // The preloaded book starts on page 1 of 2 at the default size.
        assertEquals("Sida 1 av 2", label(reader));
        for (int step = 0; step < 3; step++) {
            // Three picks of size3 make the letters larger.
            chooseFontSize(controller, R.id.size3_text_view);
        }
        // Larger letters need more pages, and the reader stays on the first.
        Waits.until(() -> label(reader).startsWith("Sida 1 av ") && !label(reader).equals("Sida 1 av 2"));
    }

    @Test
    public void aDimmerScreenAndTheNightThemeDarkenThePage() throws Exception {
        final DRMBookReader reader = openPreloaded();
        BrightnessDropDown brightness = dropDown(reader, R.id.brightness_button, BrightnessDropDown.class);
        ((SeekBar) brightness.findViewById(R.id.reader_brightness_seek_bar)).setProgress(30);
        // Picks the night theme as a tap would; the theme and the brightness take effect when the
        // result reaches the reader.
        brightness.onThemeNightSelected(null);
        answer(reader, brightness);
        // The brightness is set on the reader's window attributes, where Android reads it.
        assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        final View page = reader.findViewById(R.id.reader_main_layout);
        // The night theme paints the page's main layout plain black.
        Waits.until(() -> page.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) page.getBackground()).getColor() == android.graphics.Color.BLACK);
    }

    @Test
    public void linksJumpInsideTheBookOrOpenTheBrowser() throws Exception {
        final DRMBookReader reader = openDownloaded().get();
        InfiniteViewPager pager = find(reader.getWindow().getDecorView(), InfiniteViewPager.class);
        // A person sees the links on the page and taps them: the first page points to the last chapter.
        float[] internal = linkOnScreen(true);
        // handleTouchDown goes straight to the pager's tap handling, without building touch
        // events.
        pager.handleTouchDown(internal[0], internal[1]);
        // The first page links to the last chapter, which starts on page 4 of 5.
        Waits.until(() -> label(reader).equals("Sida 4 av 5"));
        float[] external = linkOnScreen(false);
        pager.handleTouchDown(external[0], external[1]);
        Waits.until(() -> {
            // An external link is opened with an ACTION_VIEW intent carrying the link's address,
            // which the test reads from the recorded activity start.
            Intent browser = Shadows.shadowOf(reader).getNextStartedActivity();
            return browser != null && Intent.ACTION_VIEW.equals(browser.getAction())
                    && browser.getData().toString().equals("https://ebooks.example/skargarden");
        });
    }

    /** Where on the current screen a link of the kind lies, by the reader's own hit test. */
    private static float[] linkOnScreen(boolean internal) {
        DRMHandler drm = DRMHandler.getInstance();
        // The current position is cast to int to name the shown screen for the hit tests.
        int screen = (int) drm.getCurrentPosition();
        // Checks a grid every 10 px over 1200 by 2000 px, row by row, and returns the first point
        // with a non-empty link of the kind.
        for (int y = 0; y < 2000; y += 10) {
            for (int x = 0; x < 1200; x += 10) {
                String link = internal ? drm.getInternalLink(x, y, screen) : drm.getExternalLink(x, y, screen);
                if (link != null && !link.isEmpty()) {
                    return new float[] {x, y};
                }
            }
        }
        // Fails the test when no point on the grid has such a link.
        throw new AssertionError("No link on the screen");
    }

    @Test
    public void aBookThatIsNotDownloadedOrUnreadableCannotBeOpened() throws Exception {
        // 4242 is not a book on the shelf, so the reader finishes while it is being created.
        DRMBookReader reader = Robolectric.buildActivity(DRMBookReader.class,
                new Intent().setData(android.net.Uri.parse("4242"))).create().get();
        // Android ends a screen that finishes while it is created without resuming it.
        assertTrue(reader.isFinishing());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> ShelfTestAccess.shown(main, "Välkommen till Ebokus") != null);
        Book book = ShelfTestAccess.shown(main, "Välkommen till Ebokus");
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // The downloaded EPUB's file path is kept in the book's database record.
        String file = app.getDatabaseManager().get(book.getBookId()).getEpubDownloadUri();
        // Overwrites the EPUB with bytes that are not a zip archive, so loading it must fail.
        java.nio.file.Files.write(new java.io.File(file).toPath(), "no zip".getBytes());
        main.onCoverClicked(book);
        final DRMBookReader broken = Robolectric.buildActivity(DRMBookReader.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().visible().get();
        // The dialog appears only after loading fails, so the test waits for it to be both created
        // and shown.
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(broken.getString(R.string.error_load_failed),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Confirming the error closes the reader.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(broken::isFinishing);
    }
}
