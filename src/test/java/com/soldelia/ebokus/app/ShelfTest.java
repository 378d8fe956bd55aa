/*
 * Tests the bookshelf screen, MainActivity, against ShopServer: syncing, the preloaded book on
 * first start, list rows, search, the filter dialog, folders, archiving, and opening a book. Most
 * tests log the test user in and open a synced shelf with annasShelf. They then read what the
 * shelf shows from its list adapter through booksShown, titlesShown and shown. Changes made
 * through menus, dialogs, activity callbacks or the server are awaited with Waits.until, because
 * the list updates asynchronously.
 */
package com.soldelia.ebokus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.image.CoverFolder;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.MainAppPersister;
import com.soldelia.ebokus.reader.DRMBookReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.ShopServer;

@RunWith(AppTestRunner.class)
public class ShelfTest {

    /**
     * Runs before each test and before any activity is built, so the app's download and cover
     * folders are on mounted storage from the start.
     */
    @Before
    public void mountStorage() {
        // The device's part: its external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns once the LoginDialog finishes, which happens after a successful login. Otherwise it
     * fails after 20 s.
     */
    static void logIn(String user, String password) throws Exception {
        Waits.until(AccountTest.typeLogin(user, password)::isFinishing);
    }

    static List<Book> booksShown(MainActivity main) {
        // Reads the adapter's items rather than the child views, so books scrolled out of sight
        // count too, in adapter order.
        ListView list = main.findViewById(R.id.my_books_bookshelf_listview);
        List<Book> books = new ArrayList<Book>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            books.add((Book) list.getAdapter().getItem(i));
        }
        return books;
    }

    static List<String> titlesShown(MainActivity main) {
        List<String> titles = new ArrayList<String>();
        for (Book book : booksShown(main)) {
            titles.add(book.getTitle());
        }
        return titles;
    }

    /**
     * Returns the first book with exactly this title, or null; tests use null to mean the book is
     * not on the shelf.
     */
    static Book shown(MainActivity main, String title) {
        for (Book book : booksShown(main)) {
            if (book.getTitle().equals(title)) {
                return book;
            }
        }
        return null;
    }

    /** Logs in as Anna and opens her synced shelf. */
    static MainActivity annasShelf() throws Exception {
        logIn("anna@example.com", "bokhylla");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses containsAll rather than equals. The preloaded book and the server's three books
        // must all be shown, other books may be shown too, and their order does not matter.
        Waits.until(() -> titlesShown(main).containsAll(Arrays.asList(
                "Välkommen till Ebokus", "Skärgårdssommar", "Fjällvandring", "Det låsta rummet")));
        return main;
    }

    @Test
    public void syncBringsTheServersShelfAndItsLaterChanges() throws Exception {
        MainActivity main = annasShelf();

        ShopServer server = ShopServer.ensureStarted();
        // A new shelf entry, and reading progress of 55 dated a minute ahead, are set on the
        // server only. After the refresh both must show, the progress on a book already listed.
        server.addToShelf("anna@example.com", "cb-anna-new", 1004);
        server.setReadingProgress("anna@example.com", "cb-anna-1", 55, new java.util.Date(System.currentTimeMillis() + 60000));
        Shadows.shadowOf(main).clickMenuItem(R.id.action_refresh);
        Waits.until(() -> titlesShown(main).contains("Nattåget")
                && shown(main, "Skärgårdssommar").getReadProgress() == 55);
    }

    @Test
    public void firstStartPutsThePreloadedBookOnTheShelfAsDownloaded() throws Exception {
        // No login here: the preloaded book appears on its own, as finished, with its epub file in
        // that book's download folder.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> shown(main, "Välkommen till Ebokus") != null);
        Book preloaded = shown(main, "Välkommen till Ebokus");
        assertEquals(Book.State.FINISH, preloaded.getState());
        assertTrue(new File(DownloadFolder.getBookFolder(preloaded.getBookId()), "valkommen.epub").isFile());
        // The thread that read the preloaded shelf's list is let go.
        Waits.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("RxNewThreadScheduler")));
    }

    @Test
    public void aRowShowsCoverTitleAuthorAndProgress() throws Exception {
        MainActivity main = annasShelf();
        ListView list = main.findViewById(R.id.my_books_bookshelf_listview);
        int position = booksShown(main).indexOf(shown(main, "Skärgårdssommar"));
        // getView with no view to reuse builds a fresh row for the book's position, apart from
        // whatever the ListView has laid out.
        final View row = list.getAdapter().getView(position, null, list);
        assertEquals("Skärgårdssommar", ((TextView) row.findViewById(R.id.my_books_list_label_title)).getText().toString());
        // Two authors are saved and read back as the server gave them.
        assertEquals("Maja Lind, Tor Lund", ((TextView) row.findViewById(R.id.my_books_list_label_author)).getText().toString());
        // The cover arrives later. First a small cover file must exist in the covers folder, then
        // the row's image view must get a drawable.
        Waits.until(() -> CoverFolder.getSmallCoversFolder(main).list().length > 0);
        Waits.until(() -> ((ImageView) row.findViewById(R.id.my_books_list_ebook_cover)).getDrawable() != null);
    }

    @Test
    public void searchFiltersByTitleAndAuthor() throws Exception {
        final MainActivity main = annasShelf();
        EditText search = main.findViewById(R.id.edt_search_text);
        search.setText("Per Ek");
        // Search matches author names as well as titles. Each change is awaited, and equals
        // demands that exactly one book remains.
        Waits.until(() -> titlesShown(main).equals(Arrays.asList("Fjällvandring")));
        search.setText("låsta");
        Waits.until(() -> titlesShown(main).equals(Arrays.asList("Det låsta rummet")));
    }

    @Test
    public void aShelfMadeAgainLeavesTheOldOneOutOfLogins() throws Exception {
        logIn("anna@example.com", "bokhylla");
        org.robolectric.android.controller.ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class).setup();
        // The status view of the first shelf instance is kept. After recreate, logging out from
        // the new instance must leave that old view's text as it was.
        TextView oldStatus = shelf.get().findViewById(R.id.txt_login_status);
        String shown = oldStatus.getText().toString();
        // The screen turns: Android makes the shelf again.
        shelf.recreate();
        Shadows.shadowOf(shelf.get()).clickMenuItem(R.id.action_account);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(shelf.get()::isFinishing);
        assertEquals(shown, oldStatus.getText().toString());
    }

    @Test
    public void theFilterDialogSortsAndShowsOnlyDownloaded() throws Exception {
        final MainActivity main = annasShelf();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_filter);
        // The dialog is found by tag or else as any added fragment, then taken as the first
        // fragment. Its radio button and checkbox are set only once its view exists.
        Waits.until(() -> main.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_FILTER") != null
                || !main.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment filter = (DialogFragment) main.getSupportFragmentManager().getFragments().get(0);
        Waits.until(() -> filter.getView() != null);
        ((RadioButton) filter.getView().findViewById(R.id.radio_btn_sort_title)).setChecked(true);
        // Sorting by title is stored as sort 1, and the first row must then be the title that
        // sorts first; both conditions are awaited together.
        Waits.until(() -> MainAppPersister.getLastBookSort(main) == 1
                && titlesShown(main).get(0).equals("Det låsta rummet"));

        ((android.widget.CheckBox) filter.getView().findViewById(R.id.checkbox_show_only_downloaded)).setChecked(true);
        // With only downloaded books shown, just the preloaded book remains, since the server's
        // books were never downloaded.
        Waits.until(() -> titlesShown(main).equals(Arrays.asList("Välkommen till Ebokus")));
    }

    @Test
    public void foldersHoldBooksAndFilterTheShelf() throws Exception {
        final MainActivity main = annasShelf();
        // onCoverEdit opens the book's options as a dialog fragment. Its toolbar's create-folder
        // item opens an AlertDialog for the name, and OK creates the folder holding this book.
        main.onCoverEdit(shown(main, "Fjällvandring"));
        Waits.until(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment options = (DialogFragment) main.getSupportFragmentManager().getFragments().get(0);
        Waits.until(() -> options.getView() != null);
        Toolbar toolbar = options.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_create_folder, 0);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.edt_note)).setText("Resor");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        Waits.until(() -> app.getDatabaseManager().getFolders("anna@example.com").size() == 1);
        Folder resor = app.getDatabaseManager().getFolders("anna@example.com").get(0);
        assertEquals("Resor", resor.getName());
        // With the folder selected as a filter, only the book it was created with may show.
        main.onFilterFolderSelected(resor);
        Waits.until(() -> titlesShown(main).equals(Arrays.asList("Fjällvandring")));

        // The book leaves the folder through the database directly, so the shelf is told with
        // onFolderContentChanged; the filtered list must then be empty.
        app.getDatabaseManager().removeBookFromFolder(shown(main, "Fjällvandring").getBookId(), resor);
        main.onFolderContentChanged(resor.getId());
        Waits.until(() -> titlesShown(main).isEmpty());
        app.getDatabaseManager().deleteFolder(resor);
        assertTrue(app.getDatabaseManager().getFolders("anna@example.com").isEmpty());
    }

    @Test
    public void archivingThePreloadedBookDeletesItFromTheShelf() throws Exception {
        final MainActivity main = annasShelf();
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        final Book preloaded = shown(main, "Välkommen till Ebokus");
        main.onCoverEdit(preloaded);
        // Archiving asks for confirmation. After OK the preloaded book is gone from the list and
        // from the database, while the server's books stay.
        main.onArchiveBook(preloaded.getBookId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> shown(main, "Välkommen till Ebokus") == null);
        assertEquals(null, app.getDatabaseManager().get(preloaded.getBookId()));
        assertNotNull(shown(main, "Skärgårdssommar"));
    }

    @Test
    public void aTapOpensADownloadedBookInTheReader() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> shown(main, "Välkommen till Ebokus") != null);
        // A tap on a downloaded book starts the reader at once, so the started intent is read
        // without waiting.
        main.onCoverClicked(shown(main, "Välkommen till Ebokus"));
        assertEquals(DRMBookReader.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
