/*
 * Reads and writes books, folders and their folder-book links in the app's SQLite database. open()
 * must run before any other call. Write operations, getBook and read go through wrapInTransaction,
 * which lets only one command of this instance run at a time and wraps it in a transaction. The
 * fetch* methods query db directly and return open cursors. The list methods (fetchAllBooks,
 * getAllFolders, getFoldersForBook, getBooksInFolder) turn those cursors into model objects
 * through OrmHelper and close them.
 */
package com.soldelia.ebokus.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.soldelia.ebokus.app.Consts;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.model.BookTable;
import com.soldelia.ebokus.persistence.model.FolderBookTable;
import com.soldelia.ebokus.persistence.model.FolderTable;
import com.soldelia.ebokus.persistence.orm.OrmHelper;
import com.soldelia.ebokus.util.Logg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BookDao extends AbstractDao {

	private static final String LOG_TAG = "BookDao.";

	private final Context context;
	/**
	 * Null until open() succeeds and null again after close(). wrapInTransaction skips its command
	 * while this is null, but the fetch* methods dereference it directly.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	/**
	 * Indicates if a database modification command is being performed, or if
	 * another thread is waiting for a command to finish executed.
	 */
	private final Semaphore modifyingDatabaseLock = new Semaphore(1);

	public BookDao(Context ctx) {
		context = ctx;
	}

	/**
	 * Opens the database only once; later calls return the same instance while db is set. Callers
	 * can chain it, for example new BookDao(ctx).open().
	 */
	public BookDao open() throws SQLException {

		try {

			if (db == null) {
				dbHelper = getDataBaseHelper(context);
				db = dbHelper.getWritableDatabase();
				// SQLite leaves foreign-key enforcement off for each new connection, so it is
				// switched on every time a connection is opened here.
				db.execSQL("PRAGMA foreign_keys = ON;");
			}
			return this;
		} catch (SQLException e) {
			Logg.e(LOG_TAG
					+ "Database cannot be opened for writing (rethrowing exception)",
					e);
			throw e;
		}
	}

	/**
	 * dbHelper is not cleared, but open() only checks db, so a later open() fetches a helper again
	 * and reopens.
	 */
	public void close() {
		if (db != null)
			db.close();
		if (dbHelper != null)
			dbHelper.close();
		db = null;
	}

	/**
	 * Runs a Command under the single-permit lock and inside a transaction, and returns whatever
	 * the command returned. It returns null when interrupted while waiting, when the database is
	 * not open, or when the command throws SQLException or IllegalStateException. Those two
	 * exceptions are logged and not passed on.
	 */
	private Object wrapInTransaction(Command command) {
		Object result = null;
		try {
			modifyingDatabaseLock.acquire();
		} catch (InterruptedException e) {
			// Interrupted before the lock was taken, so there is nothing to release.
			e.printStackTrace();
			return result;
		}
		try {
			try {
				if (db != null) {
					// The transaction begins only after the lock is held, so two commands of this
					// instance never overlap their transactions.
					db.beginTransaction();
					result = command.execute();
					db.setTransactionSuccessful();
				}
			} catch (SQLException e) {
				Logg.e(LOG_TAG
						+ "Error when trying to execute in soldelia database - sql: ",
						e);
			} catch (IllegalStateException e) {
				Logg.e(LOG_TAG
						+ "Error when trying to execute in soldelia database - illegal state",
						e);
			}
		} finally {
			// Ends the transaction on success and on failure, and always releases the permit, so a
			// failed command cannot block later ones.
			if (db != null && db.inTransaction())
				db.endTransaction();
			modifyingDatabaseLock.release();
		}
		return result;
	}

	/**
	 * 
	 * @param book
	 *            to be created or updated
	 * @return row id for inserted book, null on update or failure
	 */
	public Long createOrUpdateBook(final Book book) {
		// The cast is safe because the command returns either null or the Long row id from
		// insertOrThrow.
		Long result = (Long) wrapInTransaction(new Command() {

			public Object execute() {
				Long newId = null;

				ContentValues newBook = OrmHelper.contentValuesForBook(book);
				// A negative id means the book is not stored yet. An id of -1 inserts and returns
				// the new row id. An id of 7 updates the row whose ID is 7 and returns null,
				// whether or not a row matched.
				if (book.getId() < 0) {
					Logg.i(LOG_TAG + "createOrUpdateBook CREATE");
					newId = db.insertOrThrow(BookTable.TABLE_NAME, null, newBook);
				} else {
					Logg.i(LOG_TAG + "createOrUpdateBook UPDATE");
					db.update(BookTable.TABLE_NAME, newBook,
							BookTable.ID.getCOLUMN_NAME() + "=" + book.getId(), null);
				}
				return newId;
			}
		});

		Logg.i(LOG_TAG + "BookDao.createOrUpdateBook() result: " + result);
		return result;
	}

	public void deleteBook(final long rowId) {
		Object result = wrapInTransaction(new Command() {

			public Object execute() {
				// Returns the number of deleted rows, or null from the wrapper on failure, and
				// that value is only logged.
				return db.delete(BookTable.TABLE_NAME, BookTable.ID.getCOLUMN_NAME() + "=" + rowId, null);
			}
		});
		Logg.i(LOG_TAG + "BookDao.deleteBook() result: " + result);
	}

	public void deleteAll() {
		Logg.i(LOG_TAG + "BookDao.deleteAll()");
		wrapInTransaction(new Command() {
			public Object execute() {
				// A null where clause deletes every row of the book table.
				int result = db.delete(BookTable.TABLE_NAME, null, null);
				Logg.i(LOG_TAG + "___result::" + result);
				return null;
			}
		});

	}

	/**
	 * Looks the book up by its BOOK_ID column, not by the row ID. It returns null when no row
	 * matches or the query failed.
	 */
	public Book getBook(String bookId) {
		final String matchId = bookId;
		Cursor cursor = (Cursor) wrapInTransaction(new Command() {

			@Override
			public Object execute() {
				// The cursor is created inside the wrapper's transaction but is read and closed by
				// the caller below.
				return db.query(BookTable.TABLE_NAME, new String[] { BookTable.ID.getCOLUMN_NAME(),
						BookTable.BOOK_ID.getCOLUMN_NAME(), BookTable.USER_ID.getCOLUMN_NAME(),
						BookTable.CUSTOMER_BOOK_ID.getCOLUMN_NAME(), BookTable.TITLE.getCOLUMN_NAME(),
						BookTable.DESCRIPTION.getCOLUMN_NAME(), BookTable.CONTENT_TYPE.getCOLUMN_NAME(),
						BookTable.PUBLISHER.getCOLUMN_NAME(), BookTable.AUTHORS.getCOLUMN_NAME(),
						BookTable.YEAR.getCOLUMN_NAME(), BookTable.EPUB_DOWNLOAD_URI.getCOLUMN_NAME(),
						BookTable.BOOK_DOWNLOAD_FILE.getCOLUMN_NAME(), BookTable.XLARGE_IMAGE_URI.getCOLUMN_NAME(),
						BookTable.LARGE_IMAGE_URI.getCOLUMN_NAME(), BookTable.IMAGE_URI.getCOLUMN_NAME(),
						BookTable.SMALL_IMAGE_URI.getCOLUMN_NAME(), BookTable.HIDDEN.getCOLUMN_NAME(),
						BookTable.PRELOADED.getCOLUMN_NAME(), BookTable.STATE.getCOLUMN_NAME(),
						BookTable.STATUS.getCOLUMN_NAME(), BookTable.DELETED.getCOLUMN_NAME(),
						BookTable.READ_DATE.getCOLUMN_NAME(), BookTable.DOWNLOAD_DATE.getCOLUMN_NAME(),
						BookTable.INITIAL_READ_DATE.getCOLUMN_NAME(), BookTable.READ_PROGRESS.getCOLUMN_NAME(),
						BookTable.READ_PROGRESS_SYNCHRONIZED.getCOLUMN_NAME(),
						BookTable.LAST_SYNCHRONIZED_PROGRESS.getCOLUMN_NAME(), BookTable.FILE_TYPE.getCOLUMN_NAME()},
						BookTable.BOOK_ID.getCOLUMN_NAME() + "= ?", new String[] { String.valueOf(matchId) },
						null, null, null, null);
			}

		});

		Book book = null;
		if (cursor != null) {
			try {
				// If several rows share the same book id, each one overwrites the previous book,
				// so the last row read is returned.
				while (cursor.moveToNext()) {
					book = OrmHelper.bookFromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return book;
	}

	/**
	 * Passes every filter straight to read() and converts each row into a Book. It returns an
	 * empty list, never null, when the cursor is null.
	 */
	public List<Book> fetchAllBooks(boolean includeDeletedBooks, boolean includeHiddenBooks, int order,
                                    Book.ContentType sortByContentType, String userId, boolean loginSucceeded) {
		Cursor cursor = read(includeDeletedBooks, includeHiddenBooks, order, sortByContentType, userId, loginSucceeded);
		List<Book> books = new ArrayList<Book>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Book book = OrmHelper.bookFromCursor(cursor);
					books.add(book);
				}
			} finally {
				cursor.close();
			}
		}
		Logg.i(LOG_TAG + "BookDao.fetchAllBooks() nrofbooks=" + books.size() + " includeDeleted="
				+ includeDeletedBooks + " includeHidden=" + includeHiddenBooks);
		return books;
	}

	/**
	 * Builds the WHERE clause only from the filters that apply, then runs the query through
	 * wrapInTransaction. The caller must close the returned cursor, which is null on failure.
	 */
	public Cursor read(final boolean includeDeletedBooks, final boolean includeHiddenBooks, int order,
			final Book.ContentType sortByContentType, final String userId, final boolean loginSucceeded) {
		String sequence = "";
		String descending = " DESC";
		String ascending = " ASC";
		// Maps the sort constant to an ORDER BY clause. For example, SORT_READ_DATE gives
		// READ_DATE descending with ties broken by ascending ID. Unknown values fall back to
		// newest ID first and log a warning.
		switch (order) {
		case Consts.SORT_READ_DATE:
			sequence = BookTable.READ_DATE.getCOLUMN_NAME() + descending + ", " + BookTable.ID.getCOLUMN_NAME() + ascending;
			break;
		case Consts.SORT_TITLE_ALPHABETIC:
			sequence = BookTable.TITLE.getCOLUMN_NAME() + ascending;
			break;
		case Consts.SORT_AUTHOR_ALPHABETIC:
			sequence = BookTable.AUTHORS.getCOLUMN_NAME() + ascending;
			break;
		default:
			sequence = BookTable.ID.getCOLUMN_NAME() + descending;
			Logg.w("BookDao.BookDao.read() unknown sort order: " + order);
		}
		final String sortBySequence = sequence;
		Cursor result = (Cursor) wrapInTransaction(new Command() {

			public Object execute() {
				StringBuilder query = new StringBuilder();
				String[] selectionArgs = null;

				// Each "include" flag that is false adds a condition that removes those rows.
				// Passing true leaves that column unfiltered.
				if (!includeDeletedBooks) {
					query.append(BookTable.DELETED.getCOLUMN_NAME()).append("= 0");
				}

				if (!includeHiddenBooks) {
					query = appendAndIfNeeded(query);
					query.append(BookTable.HIDDEN.getCOLUMN_NAME()).append("= 0");
				}

				// Without a successful login, only books in the FINISH state are listed.
				if (!loginSucceeded) {
					query = appendAndIfNeeded(query);
					query.append(BookTable.STATE.getCOLUMN_NAME()).append(" ='").append(Book.State.FINISH).append("'");

				}

				// ContentType.ALL and null both mean that content type is not filtered.
				if (sortByContentType != null && sortByContentType != Book.ContentType.ALL) {
					query = appendAndIfNeeded(query);
					query.append(BookTable.CONTENT_TYPE.getCOLUMN_NAME()).append(" ='")
							.append(sortByContentType.toString()).append("'");
				}

				// The user id is bound as an argument, and rows stored under the placeholder user
				// also match. For example, with deleted and hidden excluded and userId "u1", the
				// selection is "DELETED= 0 AND HIDDEN= 0 AND (USER_ID = ? OR USER_ID ='no user
				// logged in')" with args ["u1"].
				if (userId != null && userId.length() > 0) {
					query = appendAndIfNeeded(query);
					query.append("(").append(BookTable.USER_ID.getCOLUMN_NAME()).append(" = ? OR ")
							.append(BookTable.USER_ID.getCOLUMN_NAME()).append(" ='")
							.append("no user logged in").append("')");
					selectionArgs = new String[] { userId };
				}

				if (query.length() == 0) {
					query = null;
				}
				String selection = query == null ? "0" : query.toString();

				return db.query(BookTable.TABLE_NAME, new String[] { BookTable.ID.getCOLUMN_NAME(),
						BookTable.BOOK_ID.getCOLUMN_NAME(), BookTable.USER_ID.getCOLUMN_NAME(),
						BookTable.CUSTOMER_BOOK_ID.getCOLUMN_NAME(), BookTable.TITLE.getCOLUMN_NAME(),
						BookTable.DESCRIPTION.getCOLUMN_NAME(), BookTable.CONTENT_TYPE.getCOLUMN_NAME(),
						BookTable.PUBLISHER.getCOLUMN_NAME(), BookTable.AUTHORS.getCOLUMN_NAME(),
						BookTable.YEAR.getCOLUMN_NAME(), BookTable.EPUB_DOWNLOAD_URI.getCOLUMN_NAME(),
						BookTable.BOOK_DOWNLOAD_FILE.getCOLUMN_NAME(), BookTable.XLARGE_IMAGE_URI.getCOLUMN_NAME(),
						BookTable.LARGE_IMAGE_URI.getCOLUMN_NAME(), BookTable.IMAGE_URI.getCOLUMN_NAME(),
						BookTable.SMALL_IMAGE_URI.getCOLUMN_NAME(), BookTable.HIDDEN.getCOLUMN_NAME(),
						BookTable.PRELOADED.getCOLUMN_NAME(), BookTable.STATE.getCOLUMN_NAME(),
						BookTable.STATUS.getCOLUMN_NAME(), BookTable.DELETED.getCOLUMN_NAME(),
						BookTable.READ_DATE.getCOLUMN_NAME(), BookTable.DOWNLOAD_DATE.getCOLUMN_NAME(),
						BookTable.INITIAL_READ_DATE.getCOLUMN_NAME(), BookTable.READ_PROGRESS.getCOLUMN_NAME(),
						BookTable.READ_PROGRESS_SYNCHRONIZED.getCOLUMN_NAME(),
						BookTable.LAST_SYNCHRONIZED_PROGRESS.getCOLUMN_NAME(), BookTable.FILE_TYPE.getCOLUMN_NAME()},
						selection, selectionArgs, null, null, sortBySequence);
			}

		});

		if (result != null) {
			Logg.i(LOG_TAG + "read() nrofbooks=" + result.getCount() + " includeDeleted="
					+ includeDeletedBooks + " includeHidden=" + includeHiddenBooks);
		}
		return result;

	}

	/**
	 * Adds " AND " only when a condition is already present, so the first condition never starts
	 * with a connector.
	 */
	private StringBuilder appendAndIfNeeded(StringBuilder buffer) {
		if (buffer != null && buffer.length() > 0) {
			buffer.append(" AND ");
		}
		return buffer;
	}

	/**
	 * A unit of database work run by wrapInTransaction. Its return value is passed back unchanged
	 * to the caller of the wrapper.
	 */
	public static interface Command {
		public Object execute();
	}

	// For debugging
	public void dumpDataBase() {
		if (db != null)
			super.dumpDataBase(db);
	}

	/**
	 * Returns the user's folders sorted by name, or an empty list if the query produced no cursor.
	 */
	public List<Folder> getAllFolders(String userId) {
		List<Folder> folders = new ArrayList<Folder>();

		Cursor cursor = fetchFolders(userId);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					folders.add(OrmHelper.folderFromCursor(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return folders;
	}

	/**
	 * Returns the user's folders that contain the given book id, found through the folder-book
	 * link table.
	 */
	public List<Folder> getFoldersForBook(String bookId, String userId) {
		List<Folder> folders = new ArrayList<Folder>();

		Cursor cursor = fetchFolders(bookId, userId);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					folders.add(OrmHelper.folderFromCursor(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return folders;
	}

	/**
	 * Converts the rows of fetchBooksInFolder into Books and closes the cursor even if a
	 * conversion throws.
	 */
	public List<Book> getBooksInFolder(Folder folder, int sortOrder, boolean showAll) {
		List<Book> books = new ArrayList<Book>();

		Cursor cursor = fetchBooksInFolder(folder, sortOrder, showAll);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					books.add(OrmHelper.bookFromCursor(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return books;
	}

	/**
	 * Joins books to the link table on BOOK_ID and keeps only the links of the given folder. The
	 * folder's numeric id is written into the SQL text. The query runs on db directly, outside the
	 * lock and transaction, so open() must have been called.
	 */
	public Cursor fetchBooksInFolder(Folder folder, int sortOrder, boolean showAll) {

		StringBuilder builder = new StringBuilder();

		builder.append("SELECT b.*").append(" FROM ").append(BookTable.TABLE_NAME).append(" AS b, ")
				.append(FolderBookTable.TABLE_NAME).append(" AS fb").append(" WHERE fb.")
				.append(FolderBookTable.FOLDER_ID.COLUMN_NAME).append(" = ").append(folder.getId());

		// When showAll is false, books that are not in the FINISH state are left out.
		if (!showAll) {
			builder.append(" AND b.").append(BookTable.STATE.getCOLUMN_NAME()).append(" = '")
					.append(Book.State.FINISH).append("'");
		}

		builder.append(" AND fb.").append(FolderBookTable.BOOK_ID.COLUMN_NAME).append(" = b.")
				.append(BookTable.BOOK_ID.COLUMN_NAME).append(" ORDER BY b.");

		String sortBy;

		// By title, by author, otherwise by read date
		switch (sortOrder) {
		case Consts.SORT_AUTHOR_ALPHABETIC:
			sortBy = BookTable.AUTHORS.getCOLUMN_NAME() + " ASC";
			break;
		case Consts.SORT_TITLE_ALPHABETIC:
			sortBy = BookTable.TITLE.getCOLUMN_NAME() + " ASC";
			break;
		default:
			// The default sorts by read date, newest first; books with the same read date are
			// ordered by title ascending, which is SQLite's default direction.
			sortBy = BookTable.READ_DATE.getCOLUMN_NAME() + " DESC, " + BookTable.TITLE.getCOLUMN_NAME();
			break;
		}

		builder.append(sortBy);

		Cursor cursor = this.db.rawQuery(builder.toString(), null);

		return cursor;
	}

	/**
	 * String.valueOf turns a null userId into the text "null", which is what gets bound and
	 * matched.
	 */
	public Cursor fetchFolders(String userId) {

		String column = FolderTable.USER_ID.getCOLUMN_NAME();

		String sortOrder = FolderTable.NAME.getCOLUMN_NAME() + " ASC";

		Cursor cursor = db.query(FolderTable.TABLE_NAME, null, column + " = ?",
				new String[] { String.valueOf(userId) }, null, null, sortOrder);
		return cursor;
	}

	public Cursor fetchFolders(String bookId, String userId) {
		String folderTable = FolderTable.TABLE_NAME;
		String folderBookTable = FolderBookTable.TABLE_NAME;

		String folderUserId = FolderTable.USER_ID.COLUMN_NAME;
		String folderBookBookId = FolderBookTable.BOOK_ID.COLUMN_NAME;
		String folderBookFolderId = FolderBookTable.FOLDER_ID.COLUMN_NAME;
		String folderId = FolderTable.ID.COLUMN_NAME;

		String rawQuery = "SELECT f.* FROM " + folderTable + " AS f, " + folderBookTable + " AS fb WHERE f."
				+ folderUserId + " = ? AND fb." + folderBookBookId + " = ? AND fb." + folderBookFolderId + " = f."
				+ folderId;

		// The argument order, userId then bookId, follows the order of the two placeholders in the
		// query.
		Cursor cursor = db.rawQuery(rawQuery, new String[] { userId, bookId });

		return cursor;
	}

	/**
	 * Same create-or-update rule as books. A negative folder id inserts and returns the new row
	 * id; any other id updates that row and returns null.
	 */
	public Long createOrUpdateFolder(final Folder folder) {
		Long result = (Long) wrapInTransaction(new Command() {

			public Object execute() {
				Long id = null;
				ContentValues folderContentValues = OrmHelper.contentValuesForFolder(folder);
				if (folder.getId() < 0) {
					Logg.i(LOG_TAG + "createOrUpdateFolder CREATE");
					id = db.insertOrThrow(FolderTable.TABLE_NAME, null, folderContentValues);
				} else {
					Logg.i(LOG_TAG + "createOrUpdateFolder UPDATE");
					db.update(FolderTable.TABLE_NAME, folderContentValues,
							FolderTable.ID.getCOLUMN_NAME() + "=" + folder.getId(), null);
				}
				return id;
			}
		});

		Logg.i(LOG_TAG + "BookDao.createOrUpdateBook() result: " + result);
		return result;
	}

	public void deleteFolder(final long folderId) {
		Object result = wrapInTransaction(new Command() {

			public Object execute() {
				return db.delete(FolderTable.TABLE_NAME, FolderTable.ID.getCOLUMN_NAME() + "=" + folderId, null);
			}
		});
		Logg.i(LOG_TAG + "BookDao.deleteFolder() result: " + result);
	}

	/**
	 * Inserts one link row and returns its row id. A failed insert, for example a constraint
	 * violation with foreign keys on, is caught by the wrapper and gives null.
	 */
	public Long addBookToFolder(final String bookId, final Folder folder) {
		Long result = (Long) wrapInTransaction(new Command() {

			public Object execute() {
				ContentValues folderContentValues = OrmHelper.contentValuesForFolderBook(bookId, folder);
				return db.insertOrThrow(FolderBookTable.TABLE_NAME, null, folderContentValues);
			}
		});
		Logg.i(LOG_TAG + "BookDao.addBookToFolder() result: " + result);
		return result;
	}

	public void removeBookFromFolder(String bookId, Folder folder) {

		// The book id is bound as an argument, while the folder's numeric id is written into the
		// clause text.
		final String whereClause = FolderBookTable.BOOK_ID.getCOLUMN_NAME() + "= ? AND "
				+ FolderBookTable.FOLDER_ID.getCOLUMN_NAME() + "=" + folder.getId();
		final String[] whereArgs = new String[] { String.valueOf(bookId) };
		Object result = wrapInTransaction(new Command() {

			public Object execute() {
				return db.delete(FolderBookTable.TABLE_NAME, whereClause, whereArgs);
			}
		});
		Logg.i(LOG_TAG + "BookDao.removeBookFromFolder() result: " + result);
	}

}
