package com.soldelia.ebokus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the preloaded book from the shelf. */
    static DRMBookReader openPreloaded() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> ShelfTestAccess.shown(main, "Välkommen till Ebokus") != null);
        main.onCoverClicked(ShelfTestAccess.shown(main, "Välkommen till Ebokus"));
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        final DRMBookReader reader = Robolectric.buildActivity(DRMBookReader.class, open).setup().visible().get();
        Waits.until(() -> label(reader).length() > 0);
        showSurface(reader);
        return reader;
    }

    /** The device's part: the display creates the pager's surface. */
    static void showSurface(DRMBookReader reader) throws InterruptedException {
        InfiniteViewPager pager = find(reader.getWindow().getDecorView(), InfiniteViewPager.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(pager).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, pager.getWidth(), pager.getHeight());
        }
        // A person's first key press comes well after the page scroller's thread has started.
        Thread.sleep(300);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String label(DRMBookReader reader) {
        return ((TextView) reader.findViewById(R.id.pageXofY)).getText().toString();
    }

    @Test
    public void opensTheBookAndTurnsPages() throws Exception {
        final DRMBookReader reader = openPreloaded();
        String first = label(reader);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Waits.until(() -> label(reader).equals(first));
    }

    @Test
    public void theChapterListJumpsToAChapter() throws Exception {
        final DRMBookReader reader = openPreloaded();
        reader.findViewById(R.id.chapter_button).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(reader).getNextStartedActivityForResult();
        ChapterDropDown chapters = Robolectric.buildActivity(ChapterDropDown.class, request.intent).setup().get();
        ListView list = chapters.findViewById(R.id.chapter_listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ljudböcker", list.getAdapter().getItem(2));
        Shadows.shadowOf(list).performItemClick(2);
        ShadowActivity result = Shadows.shadowOf(chapters);
        Shadows.shadowOf(reader).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        Waits.until(() -> label(reader).equals("Sida 2 av 2"));
    }

    @Test
    public void aBookmarkKeepsTheScreensFirstWords() throws Exception {
        final DRMBookReader reader = openPreloaded();
        reader.findViewById(R.id.btn_bookmark).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((EditText) note.findViewById(R.id.edt_note)).getText().toString().startsWith("Välkommen Det här är"));
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> reader.findViewById(R.id.ic_bookmarked).getAlpha() == 1f);
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        assertEquals(1, app.getDatabaseManager().getBookmarks("900001", app.getCurrentOrPreviousUserName()).size());
    }

    @Test
    public void closingSavesAndSyncsTheProgressOfADownloadedBook() throws Exception {
        final MainActivity main = ShelfTestAccess.annasShelf();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        final String id = ShelfTestAccess.shown(main, "Skärgårdssommar").getBookId();
        main.onCoverClicked(ShelfTestAccess.shown(main, "Skärgårdssommar"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> app.getDatabaseManager().get(id).getState() == Book.State.FINISH);
        Shadows.shadowOf(main).clearNextStartedActivities();
        main.onCoverClicked(app.getDatabaseManager().get(id));
        ActivityController<DRMBookReader> controller = Robolectric.buildActivity(DRMBookReader.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().visible();
        final DRMBookReader reader = controller.get();
        Waits.until(() -> label(reader).length() > 0);
        showSurface(reader);
        final String first = label(reader);
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Waits.until(() -> !label(reader).equals(first));

        reader.findViewById(R.id.close_button).performClick();
        assertTrue(reader.isFinishing());
        // Android pauses and ends the finishing activity.
        controller.pause().stop().destroy();
        final ShopServer server = ShopServer.ensureStarted();
        Waits.until(() -> server.readingProgress("anna@example.com", "cb-anna-1") > 0
                && app.getDatabaseManager().get(id).getReadProgress() > 0);
    }
}
