package com.soldelia.ebokus.app;

import com.soldelia.ebokus.model.Book;

/** The shelf's test helpers, for tests in other packages. */
public final class ShelfTestAccess {
    public static MainActivity annasShelf() throws Exception {
        return ShelfTest.annasShelf();
    }

    public static void logIn(String user, String password) throws Exception {
        ShelfTest.logIn(user, password);
    }

    public static Book shown(MainActivity main, String title) {
        return ShelfTest.shown(main, title);
    }
}
