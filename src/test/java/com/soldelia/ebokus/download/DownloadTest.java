/*
 * Drives book downloads from the shelf against the shop server. Each test taps a cover, accepts
 * the download question and waits on the book's state in the app database. It covers finished
 * EPUBs, unpacked audiobooks, DRM tokens, archive and delete, refusal texts in dialogs and
 * notifications, cancel from a notification, missing storage, resetting unfinished downloads at
 * start and a retried connection. The states the waits look for are INIT, DOWNLOAD_BOOK, FINISH
 * and UN_FULFILLED.
 */
package com.soldelia.ebokus.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.app.MainActivity;
import com.soldelia.ebokus.app.ShelfTestAccess;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.reader.DRMBookReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import stub.server.ShopServer;

@RunWith(AppTestRunner.class)
public class DownloadTest {

    @Before
    public void mountStorage() {
        // Runs before every test, so a test that removes storage does not leave it removed for the
        // next one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Taps a book whose download the server refuses; the error dialog's text. */
    private static String refusal(MainActivity main, String title) throws Exception {
        // The condition b -> true returns as soon as the book can be read back, because a refusal
        // shows up as a dialog, not as a state.
        final Book book = ShelfTestAccess.tapAndWait(main, title, b -> true);
        // A one-element array lets the lambda keep the TextView it finds for the return below.
        final TextView[] message = new TextView[1];
        // The download question is itself an AlertDialog, so the wait holds until a dialog with a
        // different message shows.
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && (message[0] = ShadowDialog.getLatestDialog().findViewById(android.R.id.message)) != null
                && !message[0].getText().toString().equals(main.getString(R.string.dialog_msg_download)));
        return message[0].getText().toString();
    }

    /** Whether one of the notifications shown is the one looked for. */
    private static boolean notified(Context context, java.util.function.Predicate<Notification> wanted) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any matching notification will do; their order plays no part.
        for (Notification shown : Shadows.shadowOf(manager).getAllNotifications()) {
            if (wanted.test(shown)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEpubDownloadsIntoItsFolder() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        Book book = ShelfTestAccess.tapAndWait(main, "Skärgårdssommar", Book.State.FINISH);
        // The state alone is not enough: a regular file must exist at the download path.
        assertTrue(new File(book.getDownloadFile()).isFile());
    }

    @Test
    public void archiveDropsTheDownloadAndKeepsTheBookAndDeleteResetsIt() throws Exception {
        final MainActivity main = ShelfTestAccess.annasShelf();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        final Book book = ShelfTestAccess.tapAndWait(main, "Skärgårdssommar", Book.State.FINISH);
        final File file = new File(book.getDownloadFile());
        main.onArchiveBook(book.getBookId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> !file.exists());
        // The file is gone, but the database row and its title remain.
        assertEquals("Skärgårdssommar", app.getDatabaseManager().get(book.getBookId()).getTitle());

        // Tapping an archived book downloads it again.
        Book again = ShelfTestAccess.tapAndWait(main, "Skärgårdssommar", Book.State.FINISH);
        main.onCoverEdit(again);
        // Context menu item 0 is picked and then confirmed. Afterwards the book must be back at
        // INIT with its file gone.
        main.onContextItemSelected(new RoboMenuItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> app.getDatabaseManager().get(book.getBookId()).getState() == Book.State.INIT
                && !new File(again.getDownloadFile()).exists());
    }

    @Test
    public void anAudiobookIsUnpackedIntoMp3s() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        Book book = ShelfTestAccess.tapAndWait(main, "Fjällvandring", Book.State.FINISH);
        // list returns null if the folder is missing, which would throw here.
        String[] files = DownloadFolder.getBookFolder(book.getBookId()).list((dir, name) -> name.endsWith(".mp3"));
        assertEquals(3, files.length);
        // No .zip is left, only the three .mp3 files.
        assertFalse(DownloadFolder.getBookFolder(book.getBookId()).list((dir, name) -> name.endsWith(".zip")).length > 0);
    }

    @Test
    public void aDrmTokenWaitsForFulfilment() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        Book book = ShelfTestAccess.tapAndWait(main, "Det låsta rummet", Book.State.UN_FULFILLED);
        // The DRM book stops at UN_FULFILLED with an .acsm token file instead of the book itself.
        assertTrue(new File(book.getDownloadFile()).getName().endsWith(".acsm"));
    }

    @Test
    public void theServersRefusalsGiveTheirStatuses() throws Exception {
        final MainActivity main = ShelfTestAccess.bertilsShelf().get();
        // Each refused title gives its own error text; startsWith allows more text after it.
        // tapAndWait dismisses the first dialog before the second tap.
        assertTrue(refusal(main, "Nattåget").startsWith(main.getString(R.string.error_download_limit_exceeded)));
        assertTrue(refusal(main, "Vinterljus").startsWith(main.getString(R.string.error_download_order_not_active)));
    }

    @Test
    public void aRefusedConnectionSaysSo() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        Book book = ShelfTestAccess.shown(main, "Skärgårdssommar");
        int closedPort;
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try block
        // leaves a port nothing listens on.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        book.setEpubDownloadUri("http://localhost:" + closedPort + "/download/t/skargardssommar.epub");
        // The changed URI is persisted, so the copy that the download reads by id carries it.
        app.getDatabaseManager().persist(book);
        // The check is exact, and a refused connection gives the connection-timeout text.
        assertEquals(main.getString(R.string.error_download_connection_timeout), refusal(main, "Skärgårdssommar"));
    }

    @Test
    public void withNoScreenInFrontARefusalShowsInTheNotification() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> shelf = ShelfTestAccess.bertilsShelf();
        final MainActivity main = shelf.get();
        main.onCoverClicked(ShelfTestAccess.shown(main, "Nattåget"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The person leaves the app before the server answers.
        shelf.pause();
        Waits.until(() -> notified(main, shown -> {
            // EXTRA_TEXT can be absent, hence the null check.
            CharSequence text = shown.extras.getCharSequence(Notification.EXTRA_TEXT);
            return text != null && text.toString().startsWith(main.getString(R.string.error_download_limit_exceeded));
        }));
    }

    @Test
    public void anExpiredTokenAndAGoneBookGiveTheirTexts() throws Exception {
        final MainActivity main = ShelfTestAccess.bertilsShelf().get();
        assertTrue(refusal(main, "Gamla kartor").startsWith(main.getString(R.string.error_download_failed)));
        // Once the server's tokens are expired, a book that downloads on the other shelf gives the
        // token-expired text instead.
        ShopServer.ensureStarted().expireDownloadTokens();
        assertTrue(refusal(main, "Skärgårdssommar").startsWith(main.getString(R.string.error_download_token_expired)));
    }

    @Test
    public void theFinishedNotificationOpensTheReader() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        ShelfTestAccess.tapAndWait(main, "Skärgårdssommar", Book.State.FINISH);
        // The notification is brought up to date right after the book is stored as finished.
        Waits.until(() -> notified(main, shown -> {
            Intent open = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
            // An implicit intent has no component, so that case is excluded before the class name
            // is compared.
            return open.getComponent() != null && open.getComponent().getClassName().equals(DRMBookReader.class.getName());
        }));
    }

    @Test
    public void aCancelFromTheNotificationResetsTheBook() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // Waiting only for DOWNLOAD_BOOK means the download is still running when the cancel
        // comes.
        final Book book = ShelfTestAccess.tapAndWait(main, "Fjällvandring", b -> b.getState() == Book.State.DOWNLOAD_BOOK);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        // The intent behind the last notification in the list is taken as the cancel request.
        Intent cancel = Shadows.shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        DownloadCancelDialog dialog = Robolectric.buildActivity(DownloadCancelDialog.class, cancel).setup().get();
        for (android.app.Dialog question : ShadowDialog.getShownDialogs()) {
            // Only the question owned by this DownloadCancelDialog is confirmed. It is a platform
            // AlertDialog, not the support one.
            if (question.getOwnerActivity() == dialog) {
                ((android.app.AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // All three must hold together: the screen closes, the book is back at INIT and its folder
        // is gone.
        Waits.until(() -> dialog.isFinishing() && app.getDatabaseManager().get(book.getBookId()).getState() == Book.State.INIT
                && !DownloadFolder.getBookFolder(book.getBookId()).exists());
    }

    @Test
    public void withoutStorageTheDownloadSaysSo() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        // Storage is removed after the shelf is up, so the shelf still loads but the download
        // fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(refusal(main, "Skärgårdssommar").startsWith(main.getString(R.string.error_no_sdcard)));
    }

    @Test
    public void anUnfinishedDownloadIsResetAtStart() throws Exception {
        MainActivity main = ShelfTestAccess.annasShelf();
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        final Book book = ShelfTestAccess.shown(main, "Skärgårdssommar");
        book.setState(Book.State.DOWNLOAD_BOOK);
        // The book is left mid-download in the database, as if the app had stopped during the
        // download.
        app.getDatabaseManager().persist(book);
        // The app starts again: the shelf asks the download service to reset what was left.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh shelf brings the book back to INIT.
        Waits.until(() -> app.getDatabaseManager().get(book.getBookId()).getState() == Book.State.INIT);
    }

    @Test
    public void aDroppedConnectionIsTriedAgain() throws Exception {
        // There is no assertion of its own: the test passes when tapAndWait sees FINISH after the
        // retry.
        final MainActivity main = ShelfTestAccess.bertilsShelf().get();
        // The first try fails; the next comes 10 s later.
        ShelfTestAccess.tapAndWait(main, "Sjöresan", Book.State.FINISH);
    }
}
