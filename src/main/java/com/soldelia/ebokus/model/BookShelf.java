package com.soldelia.ebokus.model;

import java.util.List;

/**
 * The books of a user's shelf as the server lists them.
 */
public class BookShelf {

    private final List<Book> books;

    public BookShelf(List<Book> books) {
        this.books = books;
    }

    public List<Book> getBooks() {
        return books;
    }
}
