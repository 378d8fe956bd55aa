/*
 * Robolectric tests of the audiobook player screen, BookPlayerActivity. Each test gets an intent
 * from the shelf helpers in ShelfTestAccess, builds the player from it, then drives its play and
 * forward buttons, seek bar, chapter list and phone state. Player work is asynchronous, so each
 * expected change of the track label or the play button's picture is awaited with Waits.until. The
 * @Before hook gives the shadowed MediaPlayer a length for each downloaded MP3 through lengthOf.
 * Tests that change listening progress on ShopServer set it back to 0 in a finally block, so the
 * next test finds the book unread.
 */
package com.soldelia.ebokus.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.app.MainActivity;
import com.soldelia.ebokus.app.ShelfTestAccess;
import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.model.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stub.server.ShopServer;

@RunWith(AppTestRunner.class)
public class PlayerTest {

    @Before
    public void device() {
        // The device's part: mounted storage, and a player that knows each MP3's length (the
        // stand-in's chapters are 4, 6 and 5 seconds).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow asks this provider about every data source the player is given; the second
        // MediaInfo argument is a preparation delay of 0 ms, so preparing finishes without
        // waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthOf(source), 0));
    }

    /** The length of the downloaded MP3 that the player is given, found by its file name. */
    private static int lengthOf(DataSource source) {
        // Searches every book folder in the download directory, one level deep, for the file
        // behind the data source.
        for (File book : DownloadFolder.getDownloadDirectory().listFiles()) {
            for (File mp3 : book.listFiles()) {
                // The match works only when the player was given the same absolute path that
                // toDataSource builds here.
                if (source.equals(DataSource.toDataSource(mp3.getAbsolutePath()))) {
                    // Alesjaure gives 6000 ms, Abisko 4000 ms and any other file 5000 ms, 15 s for
                    // the whole book, which the progress test divides by.
                    return mp3.getName().contains("Alesjaure") ? 6000 : mp3.getName().contains("Abisko") ? 4000 : 5000;
                }
            }
        }
        // An unknown source fails the test instead of reporting some default length.
        throw new AssertionError("No such file");
    }

    /** Downloads Anna's audiobook from the shelf and opens it in the player. */
    private static ActivityController<BookPlayerActivity> openAudiobook() throws Exception {
        // setup() takes the activity through create, start and resume with the intent that
        // downloadAndTap returns for the book once it reaches State.FINISH.
        ActivityController<BookPlayerActivity> controller = Robolectric.buildActivity(BookPlayerActivity.class,
                ShelfTestAccess.downloadAndTap(ShelfTestAccess.annasShelf(), "Fjällvandring", Book.State.FINISH)).setup();
        final BookPlayerActivity player = controller.get();
        // Once the first chapter's label shows, the chapters are loaded and the test can press
        // buttons.
        Waits.until(() -> "Kapitel 1 av 3".equals(track(player)));
        return controller;
    }

    /**
     * Unlike openAudiobook, this takes a shelf the test has already set up and does not wait for
     * chapter 1, because a book opened at its last chapter never shows that label.
     */
    private static BookPlayerActivity open(MainActivity main) throws Exception {
        return Robolectric.buildActivity(BookPlayerActivity.class, ShelfTestAccess.downloadAndTap(main, "Fjällvandring", Book.State.FINISH)).setup().get();
    }

    private static String track(BookPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.currenttrack)).getText().toString();
    }

    private static boolean showsPause(BookPlayerActivity player) {
        // getCreatedFromResId gives the resource the button's drawable was inflated from, which
        // tells which picture is showing.
        int picture = Shadows.shadowOf(((ImageButton) player.findViewById(R.id.button_play)).getDrawable()).getCreatedFromResId();
        // Either pause picture counts, so the check holds whichever of the two the player sets.
        return picture == R.drawable.audio_control_pause_up || picture == R.drawable.book_player_pause_button_selector;
    }

    @Test
    public void opensTheAudiobookWithItsChaptersAndPlays() throws Exception {
        final BookPlayerActivity player = openAudiobook().get();
        assertEquals("Fjällvandring", ((TextView) player.findViewById(R.id.text_media_title)).getText().toString());
        // A pause picture after the click means playback has started.
        player.findViewById(R.id.button_play).performClick();
        Waits.until(() -> showsPause(player));
        // Forward skips to the next chapter, so the label moves from 1 to 2 of 3.
        player.findViewById(R.id.button_forwardto).performClick();
        Waits.until(() -> "Kapitel 2 av 3".equals(track(player)));
    }

    @Test
    public void aPhoneCallPausesPlayback() throws Exception {
        final BookPlayerActivity player = openAudiobook().get();
        player.findViewById(R.id.button_play).performClick();
        Waits.until(() -> showsPause(player));
        // The shadow telephony manager passes the ringing state on to the listeners the player has
        // registered.
        Shadows.shadowOf((TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The play picture coming back shows the player paused on its own.
        Waits.until(() -> !showsPause(player));
    }

    @Test
    public void leavingThePlayerSyncsTheListeningProgress() throws Exception {
        // The controller is kept so the test can pause, stop and destroy the player as leaving it
        // would.
        ActivityController<BookPlayerActivity> controller = openAudiobook();
        final BookPlayerActivity player = controller.get();
        final ShopServer server = ShopServer.ensureStarted();
        try {
            // 1.5 s into the second chapter: (4 + 1.5) s of 15 s.
            player.findViewById(R.id.button_forwardto).performClick();
            Waits.until(() -> "Kapitel 2 av 3".equals(track(player)));
            final SeekBar bar = player.findViewById(R.id.seek_bar);
            // setProgress alone reports no user change, so the listener's onStopTrackingTouch is
            // called by hand to make the player seek to 1500 ms.
            bar.setProgress(1500);
            Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            // 1.5 s shows as 00:01, so the elapsed time is cut to whole seconds.
            Waits.until(() -> "00:01".equals(((TextView) player.findViewById(R.id.progress_time)).getText().toString()));
            // Leaving the player is what sends the progress to the server.
            controller.pause().stop().destroy();
            // 5.5 s of 15 s is 36.666 %, within 0.01 of 36.67.
            Waits.until(() -> Math.abs(server.readingProgress("anna@example.com", "cb-anna-2") - 36.67) < 0.01);

            // Opened again, it shows that place, and leaving at once keeps it.
            for (int open = 0; open < 2; open++) {
                // The first pass checks that the saved place is restored; the second checks that
                // leaving straight after a restore sends that same place again, not the chapter
                // start.
                ActivityController<BookPlayerActivity> reopened = Robolectric.buildActivity(BookPlayerActivity.class,
                        player.getIntent()).setup();
                final BookPlayerActivity again = reopened.get();
                Waits.until(() -> "Kapitel 2 av 3".equals(track(again))
                        && ((SeekBar) again.findViewById(R.id.seek_bar)).getProgress() == 1500);
                reopened.pause().stop().destroy();
            }
            Waits.until(() -> Math.abs(server.readingProgress("anna@example.com", "cb-anna-2") - 36.67) < 0.01);
        } finally {
            // Resets the book to unread so later tests that open it start at its beginning.
            server.setReadingProgress("anna@example.com", "cb-anna-2", 0, new java.util.Date());
        }
    }

    @Test
    public void theChapterListPicksAChapterAndAChapterEndGoesOn() throws Exception {
        ActivityController<BookPlayerActivity> controller = openAudiobook();
        final BookPlayerActivity player = controller.get();
        // The lengths are known once the player has read them.
        Waits.until(() -> {
            // Each pass clicks again because the chapter list request must carry durations, and
            // the third one is set only after the player has read that MP3's length.
            player.findViewById(R.id.chapter).performClick();
            ShadowActivity.IntentForResult request = Shadows.shadowOf(player).getNextStartedActivityForResult();
            return request != null && request.intent.getIntArrayExtra("durationList") != null
                    && request.intent.getIntArrayExtra("durationList")[2] > 0;
        });
        // The request that ended the loop was local to it, so the list is asked for once more.
        player.findViewById(R.id.chapter).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(player).getNextStartedActivityForResult();
        AudioChapterDropDown list = Robolectric.buildActivity(AudioChapterDropDown.class, request.intent).setup().get();
        ListView chapters = list.findViewById(R.id.chapter_listView);
        // One row per chapter of the book.
        assertEquals(3, chapters.getAdapter().getCount());
        // Rows count from 0, so row 1 is the second chapter.
        Shadows.shadowOf(chapters).performItemClick(1);
        // The list's result is handed back to the player as Android would do when the list
        // activity ends.
        Shadows.shadowOf(player).receiveResult(request.intent, Shadows.shadowOf(list).getResultCode(),
                Shadows.shadowOf(list).getResultIntent());
        Waits.until(() -> "Kapitel 2 av 3".equals(track(player)));

        // Playing to the end of the 6-second chapter goes on to the next.
        player.findViewById(R.id.button_play).performClick();
        // Chapter 2 is the 6-second file, so reaching its end moves the player on to chapter 3
        // without a click.
        Waits.until(() -> "Kapitel 3 av 3".equals(track(player)));
    }

    @Test
    public void aBookFinishedOnAnotherDeviceOpensAtItsLastChapter() throws Exception {
        final MainActivity main = ShelfTestAccess.annasShelf();
        try {
            // 100 % stamped a minute in the future makes the server's record newer than anything
            // on the device, so the refreshed shelf takes it.
            ShopServer.ensureStarted().setReadingProgress("anna@example.com", "cb-anna-2", 100,
                    new java.util.Date(System.currentTimeMillis() + 60000));
            // Refreshing the shelf fetches the new progress before the book is opened.
            Shadows.shadowOf(main).clickMenuItem(R.id.action_refresh);
            // The shelf's book must show 100 % before opening, or the player would read the old
            // progress.
            Waits.until(() -> ShelfTestAccess.shown(main, "Fjällvandring").getReadProgress() == 100);
            // open is used because openAudiobook would wait for chapter 1, which never shows here.
            final BookPlayerActivity player = open(main);
            Waits.until(() -> "Kapitel 3 av 3".equals(track(player)));
        } finally {
            // Resets the progress so the book is unread again for later tests.
            ShopServer.ensureStarted().setReadingProgress("anna@example.com", "cb-anna-2", 0, new java.util.Date());
        }
    }

    @Test
    public void aBookThatIsNotOnTheShelfClosesThePlayer() throws Exception {
        // The intent's data is a book id that is not on the shelf, so the player ends itself while
        // being set up.
        BookPlayerActivity player = Robolectric.buildActivity(BookPlayerActivity.class,
                new android.content.Intent().setData(android.net.Uri.parse("4242"))).setup().get();
        assertTrue(player.isFinishing());
    }

    @Test
    public void anAudiobookWithoutMp3sSaysItHasNoContent() throws Exception {
        // bertilsShelf returns a controller, so get() takes the shelf activity from it.
        final MainActivity main = ShelfTestAccess.bertilsShelf().get();
        // Tystnaden is downloaded and opened, but it holds no MP3 files.
        Robolectric.buildActivity(BookPlayerActivity.class,
                ShelfTestAccess.downloadAndTap(main, "Tystnaden", Book.State.FINISH)).setup();
        // Each step is checked before the next one because the dialog and its message view may not
        // exist yet while the player is loading.
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                        .contains(RuntimeEnvironment.getApplication().getString(R.string.dialog_error_no_content)));
    }
}
