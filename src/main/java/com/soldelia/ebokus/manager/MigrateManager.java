package com.soldelia.ebokus.manager;

import android.util.Log;

import com.soldelia.ebokus.api.model.CustomerBook;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.BookShelf;
import com.soldelia.ebokus.util.BookUtil;

import java.util.List;

import rx.Observer;
import rx.functions.Func1;

public class MigrateManager {

    /**
     * Blocks the calling thread until the book request completes, so call it off the main thread.
     * It returns the shelf built from the last emitted list. An empty stream makes last() throw,
     * and a request error is rethrown here.
     */
    public static BookShelf getBookShelf() {
        return UserManager.getInstance().getBooks()
                .map(new Func1<List<CustomerBook>, BookShelf>() {
                    @Override
                    public BookShelf call(List<CustomerBook> customerBooks) {
                        return BookUtil.toBookShelf(customerBooks);
                    }
                })
                .toBlocking().last();
    }

    /**
     * Builds the bookshelf from a preloaded books JSON.
     * @return The bookshelf built from the given books.
     */
    public static BookShelf getPreloadedBookshelf(String booksJson){
        // Blocks until the first list is emitted, and first() throws if the stream completes
        // without one. Unlike getBookShelf, this path does not replace UserManager's cached book
        // list.
        return UserManager.getInstance().getBooks(booksJson)
                .map(new Func1<List<CustomerBook>, BookShelf>() {
                    @Override
                    public BookShelf call(List<CustomerBook> customerBooks) {
                        return BookUtil.toBookShelf(customerBooks);
                    }
                })
                .toBlocking().first();
    }

    /**
     * Changes whether a book should be displayed in the Bokushylla.
     * @param bookId The internal id for the book to update.
     * @param visibility The new visibility for the book.
     */
    public static void setVisibilityStatus(String bookId, Book.Visibility visibility) {
        CustomerBook customerBook = new CustomerBook();
        customerBook.setCustomerBookId(bookId);
        // Only HIDDEN maps to "hidden"; every other visibility value is sent as "normal".
        switch(visibility){
            case HIDDEN:
                customerBook.setBookStatus("hidden");
                break;
            default:
                customerBook.setBookStatus("normal");
        }

        // The result and any error are only logged, so the caller never learns whether the change
        // was stored.
        UserManager.getInstance().setVisibilityStatus(customerBook).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                Log.d(MigrateManager.class.getSimpleName(), "setVisibilityStatus completed");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(MigrateManager.class.getSimpleName(), "setVisibilityStatus error", e);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if(aBoolean){
                    Log.d(MigrateManager.class.getSimpleName(), "setVisibilityStatus successfully");
                }else{
                    Log.d(MigrateManager.class.getSimpleName(), "setVisibilityStatus failed");
                }
            }
        });
    }

    /**
     * Sets the read progress for a book for the currently logged in customer.
     * @param bookId The internal id for the book to update.
     * @param progress The new progress for the book. NaN and infinite values are ignored.
     */
    public static void setReadProgress(String bookId, double progress) {
        // TODO: check the cause for NaN and Infinite
        if(!Double.isNaN(progress) && !Double.isInfinite(progress)) {
            // Only the id is set on the request object; the progress travels as a separate
            // argument.
            CustomerBook customerBook = new CustomerBook();
            customerBook.setCustomerBookId(bookId);
            UserManager.getInstance().setReadProgress(customerBook, progress)
            .subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                    Log.d(MigrateManager.class.getSimpleName(), "setReadProgress completed");
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(MigrateManager.class.getSimpleName(), "setReadProgress error", e);
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        Log.d(MigrateManager.class.getSimpleName(), "setReadProgress successfully");
                    } else {
                        Log.d(MigrateManager.class.getSimpleName(), "setReadProgress failed");
                    }
                }
            });
        }else{
            Log.d(MigrateManager.class.getSimpleName(), "ignoring setReadProgress for value " + progress);
        }
    }

}
