package com.soldelia.ebokus.app;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.model.Book;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Predicate;

/** The shelf's test helpers, for tests in other packages. */
public final class ShelfTestAccess {
    public static MainActivity annasShelf() throws Exception {
        return ShelfTest.annasShelf();
    }

    /** Logs in as Bertil and opens his synced shelf, where the server's refusals wait. */
    public static ActivityController<MainActivity> bertilsShelf() throws Exception {
        logIn("bertil@example.com", "ljudbok");
        final ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class).setup();
        Waits.until(() -> ShelfTest.titlesShown(shelf.get()).containsAll(Arrays.asList("Skärgårdssommar",
                "Nattåget", "Vinterljus", "Gamla kartor", "Sjöresan", "Tystnaden")));
        return shelf;
    }

    public static void logIn(String user, String password) throws Exception {
        ShelfTest.logIn(user, password);
    }

    public static Book shown(MainActivity main, String title) {
        return ShelfTest.shown(main, title);
    }

    /** Taps a book on the shelf, agrees to download it when asked, and waits until it is done. */
    public static Book tapAndWait(MainActivity main, String title, final Book.State state) throws Exception {
        return tapAndWait(main, title, book -> book.getState() == state);
    }

    public static Book tapAndWait(MainActivity main, String title, final Predicate<Book> done) throws Exception {
        final DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        final String id = shown(main, title).getBookId();
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
        main.onCoverClicked(shown(main, title));
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Waits.until(() -> done.test(app.getDatabaseManager().get(id)));
        return app.getDatabaseManager().get(id);
    }

    /** Downloads a book from the shelf, taps it again, and gives the intent of the screen it opens. */
    public static android.content.Intent downloadAndTap(MainActivity main, String title, Book.State state) throws Exception {
        Book book = tapAndWait(main, title, state);
        org.robolectric.Shadows.shadowOf(main).clearNextStartedActivities();
        main.onCoverClicked(book);
        return org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
    }
}
