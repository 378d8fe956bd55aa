/*
 * Wraps the book, folder and bookmark DAOs behind synchronized methods. Each method turns one
 * request into three steps: open, one DAO operation, close. Books and folders go through bookDao
 * via openDb and closeDb. Bookmarks go through bookmarkDao via openBookmarksDb and
 * closeBookmarksDb, so each path opens and closes only its own DAO. Both DAOs are created lazily
 * and then reused for the life of the manager. Apart from deleteAll and dumpDatabase, any
 * Exception from the DAO work is rethrown as SoldeliaException with the cause attached, and the
 * persist methods write a returned id back into the object passed in.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.Bookmark;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.bookmarks.BookmarkDao;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates the book and bookmark DAOs. Each call opens a DAO, does one operation and closes it
 * in finally, so no connection stays open between calls. The methods are synchronized because
 * both DAO fields are shared, and one caller's close must not land inside another caller's work.
 */
public class DatabaseManager {
    private static final String LOG_TAG = "DatabaseManager.";

    /**
     * Created by the first openDb call and kept for later calls; it is opened and closed around
     * each book or folder operation rather than replaced.
     */
    BookDao bookDao;
    /**
     * Created lazily by openDb or openBookmarksDb, whichever runs first; only the bookmark methods
     * open and close it.
     */
    BookmarkDao bookmarkDao;
    private Context context;

    public DatabaseManager(Context context) {
        this.context = context;
    }

    /* Database */
    public synchronized void persist(Book book) throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                // The DAO returns the row id for a new or updated book; it is copied into the book
                // only when non-null, so a null result leaves the book's current id as it was.
                Long id = bookDao.createOrUpdateBook(book);
                if (id != null) {
                    book.setId(id);
                }
            }

        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to persist!", e);
        } finally {
            closeDb();
        }
    }

    public synchronized void delete(Book book) throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                // Deletion goes by the numeric id from getId, while folder membership further down
                // uses the string id from getBookId.
                bookDao.deleteBook(book.getId());
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to delete!", e);
        } finally {
            closeDb();
        }
    }

    /**
     * Exceptions from the DAO reach the caller as they are here, not wrapped in SoldeliaException.
     */
    public synchronized void deleteAll() {
        // Opening happens before the try, so the finally that closes the DAO covers only the
        // deleteAll call itself.
        openDb(context);
        if (bookDao != null) {
            try {
                bookDao.deleteAll();
            } finally {
                closeDb();
            }
        }
    }

    public synchronized Book get(String downloadId) throws SoldeliaException {
        Book book = null;
        try {
            openDb(context);
            if (bookDao != null) {
                book = bookDao.getBook(downloadId);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to get a book by id!", e);
        } finally {
            closeDb();
        }
        return book;
    }

    public synchronized List<Book> getBooks(boolean includeDeletedBooks, boolean includeHiddenBooks, String userId) throws SoldeliaException {
        // Fills in order 0 and ContentType.ALL; calling another synchronized method here is fine
        // because Java monitors are reentrant for the thread that already holds them.
        return getBooks(includeDeletedBooks, includeHiddenBooks, 0, Book.ContentType.ALL, userId);
    }

    @SuppressWarnings("unused")
    public synchronized List<Book> getBooks(boolean includeDeletedBooks, boolean includeHiddenBooks, int order,
                                            Book.ContentType sortByContentType, String userId) throws SoldeliaException {
        // Passes loggedIn as true.
        return getBooks(includeDeletedBooks, includeHiddenBooks, order, sortByContentType, userId, true);
    }

    public synchronized List<Book> getBooks(boolean includeDeletedBooks, boolean includeHiddenBooks, int order,
                                            Book.ContentType sortByContentType, String userId,
                                            @SuppressWarnings("SameParameterValue") boolean loggedIn) throws SoldeliaException {
        // The empty list is only a starting value; the list from fetchAllBooks replaces it and is
        // returned as is.
        List<Book> books = new ArrayList<>();
        try {
            openDb(context);
            if (bookDao != null) {
                books = bookDao.fetchAllBooks(includeDeletedBooks, includeHiddenBooks, order, sortByContentType, userId, loggedIn);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to get all books!", e);
        } finally {
            closeDb();
        }
        return books;
    }

    @SuppressWarnings("unused")
    public synchronized void dumpDatabase() throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                bookDao.dumpDataBase();
            }

        } catch (Exception e) {
            // Failures of the dump are only logged, so the caller gets no exception from the DAO
            // work here.
            Logg.w(LOG_TAG + "Problem dumping database to log", e);
        } finally {
            closeDb();

        }
    }

    /**
     * Closes only bookDao; bookmarkDao is closed separately by closeBookmarksDb.
     */
    private void closeDb() {
        if (bookDao != null) {
            bookDao.close();
        }
    }

    private void openDb(Context context) {
        if (bookDao == null) {
            bookDao = new BookDao(context);
        }

        // bookmarkDao is created here but not opened; openBookmarksDb opens it when a bookmark
        // method runs.
        if (bookmarkDao == null) {
        	bookmarkDao = new BookmarkDao(context);
        }

        bookDao.open();
    }

    /**
     * Creates bookmarkDao if openDb has not already done so, then opens only it and leaves bookDao
     * closed.
     */
    private void openBookmarksDb(Context context) {

        if (bookmarkDao == null) {
        	bookmarkDao = new BookmarkDao(context);
        }
        bookmarkDao.open();
    }
    
    private void closeBookmarksDb() {
        if (bookmarkDao != null) {
        	bookmarkDao.close();
        }
    }

	public synchronized void persist(Bookmark bookmark) throws SoldeliaException {
		try {
			openBookmarksDb(context);
			
			if (bookmarkDao != null) {
				// As with books, a non-null id returned by the DAO is written back into the
				// bookmark.
				Long id = bookmarkDao.createOrUpdateBookmark(bookmark);
				if (id != null) {
					bookmark.setId(id);
				}
			}

		} catch (Exception e) {
			throw new SoldeliaException("Error when trying to persist bookmark", e);
		} finally {
			closeBookmarksDb();
		}
	}

	public synchronized void delete(Bookmark bookmark) throws SoldeliaException {
		try {
			openBookmarksDb(context);
			if (bookmarkDao != null) {
				// The whole bookmark is passed to the DAO, whereas book and folder deletion pass
				// only an id.
				bookmarkDao.deleteBookmark(bookmark);
			}
		} catch (Exception e) {
			throw new SoldeliaException("Error when trying to delete bookmark", e);
		} finally {
			closeBookmarksDb();
		}
	}

    public synchronized List<Bookmark> getBookmarks(String bookId, String userId) throws SoldeliaException {
        // Starts as null rather than an empty list as the other list getters do; the DAO's result
        // replaces it.
        List<Bookmark> bookmarks = null;
        try {
            openBookmarksDb(context);
            if (bookmarkDao != null) {
                bookmarks = bookmarkDao.getBookmarks(bookId, userId);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to get bookmarks for book with id " + bookId, e);
        } finally {
            closeBookmarksDb();
        }
        return bookmarks;
    }

    public synchronized List<Folder> getFolders(String userId) throws SoldeliaException {
        List<Folder> folders = new ArrayList<>();
        try {
            openDb(context);
            if (bookDao != null) {
                // Returns every folder for the user; the overload below narrows this to folders
                // that hold one book.
                folders = bookDao.getAllFolders(userId);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to get all folder for user " + userId, e);
        } finally {
            closeDb();
        }
        return folders;
    }

    public synchronized List<Folder> getFolders(String bookId, String userId) throws SoldeliaException {
        List<Folder> folders = new ArrayList<>();
        try {
            openDb(context);
            if (bookDao != null) {
                folders = bookDao.getFoldersForBook(bookId, userId);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to get all folder for user " + userId, e);
        } finally {
            closeDb();
        }
        return folders;
    }

    public synchronized List<Book> getBooksInFolder(Folder folder, int sortOrder, boolean showAll) throws SoldeliaException {
        List<Book> books = new ArrayList<>();
        try {
            openDb(context);
            if (bookDao != null) {
                books = bookDao.getBooksInFolder(folder, sortOrder, showAll);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to get all books in folder " + folder.getName(), e);
        } finally {
            closeDb();
        }
        return books;
    }

    public synchronized void persistFolder(Folder folder) throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                // A non-null id is written back so that deleteFolder, which deletes by
                // folder.getId(), can act on a folder created here.
                Long id = bookDao.createOrUpdateFolder(folder);
                if (id != null) {
                    folder.setId(id);
                }
            }

        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to persist folder", e);
        } finally {
            closeDb();
        }
    }

    public synchronized void deleteFolder(Folder folder) throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                bookDao.deleteFolder(folder.getId());
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to delete folder", e);
        } finally {
            closeDb();
        }
    }

    public synchronized void addBookToFolder(Book book, Folder folder) throws SoldeliaException {
        // Resolves the book to its string id with getBookId and delegates; the nested synchronized
        // call reuses the monitor this thread already holds.
        addBookToFolder(book.getBookId(), folder);
    }

    public synchronized void addBookToFolder(String bookId, Folder folder) throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                bookDao.addBookToFolder(bookId, folder);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to add book to folder", e);
        } finally {
            closeDb();
        }
    }

    public synchronized void removeBookFromFolder(String bookId, Folder folder) throws SoldeliaException {
        try {
            openDb(context);
            if (bookDao != null) {
                bookDao.removeBookFromFolder(bookId, folder);
            }
        } catch (Exception e) {
            throw new SoldeliaException("Error when trying to remove book to folder", e);
        } finally {
            closeDb();
        }
    }
}
