/*
 * Stores and reads bookmarks in the shared SQLite database. Each query, insert, update or delete
 * is a Command run through wrapInTransaction, which takes a one-permit semaphore and wraps the
 * work in a transaction. While mDb is null that wrapper skips the command and returns null, so
 * open() must come before getBookmarks or createOrUpdateBookmark. deleteBookmark opens and closes
 * the connection itself.
 */
package com.soldelia.ebokus.persistence.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.soldelia.ebokus.model.Bookmark;
import com.soldelia.ebokus.persistence.model.BookmarkTable;
import com.soldelia.ebokus.persistence.orm.OrmHelper;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BookmarkDao extends BaseBookmarkDao {

	private static final String TAG = "BookmarkDao::";
	
	/**
	 * Per instance, so it serializes commands only among callers sharing this DAO object.
	 */
	private final Semaphore mSemaphore = new Semaphore(1);
	
	private SQLiteDatabase mDb;
	private DatabaseHelper mHelper;
	private final Context mContext;
	
	public BookmarkDao(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Idempotent while open: a second call keeps the existing handle.
	 */
	public BookmarkDao open() throws SQLException {
		try {
			if (mDb == null) {
				mHelper = this.getDataBaseHelper(mContext);
				mDb = mHelper.getWritableDatabase();
			}
			return this;
		} catch (SQLException e) {
			Logg.e(TAG + "Failed to open db", e);
			throw e;
		}
	}
	
	/**
	 * Nulling mDb lets a later open() fetch a fresh writable database from the shared helper.
	 */
	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		if (mHelper != null) {
			mHelper.close();
		}
	}
	
	/**
	 * Returns the command's result, or null if the thread is interrupted, the database is not
	 * open, or an SQLException or IllegalStateException occurs. In those cases the transaction
	 * ends without setTransactionSuccessful, so changes are rolled back.
	 */
	private Object wrapInTransaction(final Command c) {
		Object result = null;
		try {
			mSemaphore.acquire();
		} catch (InterruptedException e) {
			// Interrupted before the semaphore was taken, so there is nothing to release.
			e.printStackTrace();
			return result;
		}
		try {
			if (mDb != null) {
				mDb.beginTransaction();
				result = c.execute();
				mDb.setTransactionSuccessful();
			}
		} catch (SQLException e) {
            Logg.e(TAG + "Error when trying to execute in soldelia database - sql: ", e);
        } catch (IllegalStateException e) {
            Logg.e(TAG + "Error when trying to execute in soldelia database - illegal state", e);
        } finally {
            // Ending the transaction and releasing the permit in finally keeps a failed command
            // from leaving the database locked or the semaphore held.
            if (mDb != null && mDb.inTransaction()){
                mDb.endTransaction();
            }
			mSemaphore.release();
		}
		return result;
	}
	
	/**
	 * Yields an empty list when the query returned null, for example when the DAO is not open.
	 * Rows come ordered by start location ascending.
	 */
	public List<Bookmark> getBookmarks(String bookId, String userId) {
        Cursor cursor = getAll(bookId, userId);
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		if (cursor != null) {
			try {
			    while (cursor.moveToNext()) {
    		        Bookmark bookmark = OrmHelper.bookmarkFromCursor(cursor);
    		        bookmarks.add(bookmark);
    		    }
			} finally {
			    cursor.close();
			}
		} 
		Logg.i(TAG + "Returning " + bookmarks.size() + " bookmarks for bookId " + bookId);
		return bookmarks;
	}
	
	private Cursor getAll(final String bookId, final String userId) {
        final String orderBy = BookmarkTable.START_LOCATION.getCOLUMN_NAME() + " ASC";
        final StringBuilder selection = new StringBuilder(BookmarkTable.BOOK_ID.getCOLUMN_NAME())
        .append("=?")
        .append(" AND ").append(BookmarkTable.USER_ID.getCOLUMN_NAME()).append("=?");
        // Bound as arguments so ids are never parsed as SQL
        final String[] selectionArgs = new String[] { String.valueOf(bookId), String.valueOf(userId) };
        return (Cursor) wrapInTransaction(new Command() {
            @Override
            public Object execute() {
                return mDb.query
                        (BookmarkTable.TABLE_NAME, null, selection.toString(), selectionArgs, null, null, orderBy );
            }
        });
    }
	
	/**
	 * Failures from open() and any other exception that escapes are rethrown as SoldeliaException.
	 * SQL errors inside the command are already logged by wrapInTransaction and only show as a
	 * null result.
	 */
	public synchronized void deleteBookmark(final Bookmark bookmark) throws SoldeliaException {
		try {
			open();
			if (mDb != null) {
				Object result;
				result = wrapInTransaction(new Command() {

					@Override
					public Object execute() {
						return mDb.delete(BookmarkTable.TABLE_NAME, 
								BookmarkTable.ID.getCOLUMN_NAME() 
									+ "=" + bookmark.getId(), null);
					}
					
				});
				Logg.i(TAG + "deleting bookmark result: " + result);
			}
		} catch (Exception e) {
			throw new SoldeliaException("Failed to delete bookmark", e);
		} finally {
			close();
		}
	}
	
	/**
	 * @return the id of the created bookmark
	 */
	public Long createOrUpdateBookmark(final Bookmark b) {
		Object result = wrapInTransaction(new Command() {

			@Override
			public Object execute() {
				Long result = null;
				ContentValues values = OrmHelper.contentValuesForBookmark(b);
				// A negative id marks an unsaved bookmark, which is inserted, and the new row id
				// is returned. An existing id is updated instead, and null is returned. Null is
				// also returned when the insert throws or the DAO is not open.
				if (b.getId() < 0) {
					Logg.i(TAG + "creating bookmark");
					
					result = mDb.insertOrThrow(BookmarkTable.TABLE_NAME,
							null, values);
				} else {
					Logg.i(TAG + "updating bookmark");
					
					mDb.update(BookmarkTable.TABLE_NAME, values,
							BookmarkTable.ID.getCOLUMN_NAME() + "=" + b.getId(), null);
				}
				return result;
			}
		});
		
		Logg.i(TAG + "createOrUpdateBookmark result: " + result);
        return (Long) result;
	}
	
	/**
	 * A unit of database work run by wrapInTransaction while the semaphore is held.
	 */
	interface Command {
		public Object execute();
	}
}
