/*
 * Gives the bookmark DAOs one SQLiteOpenHelper for the bookmarks database, created lazily and kept
 * in a static field. Every subclass instance therefore shares the same helper. The schema comes
 * from BookmarkTable, and any version change drops and recreates the table.
 */
package com.soldelia.ebokus.persistence.bookmarks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldelia.ebokus.persistence.model.BookmarkTable;
import com.soldelia.ebokus.util.Logg;

abstract class BaseBookmarkDao {
	private static final String TAG = "BaseBookmarkDao::";

	protected static final String DB_NAME = "bookmarks.db";
	protected static final int DATABASE_VERSION = 2;

	/**
	 * Built from the Context passed on the first call; later calls reuse it whatever Context they
	 * pass.
	 */
	private static DatabaseHelper databaseHelper = null;

	protected static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		private void createTables(SQLiteDatabase db) {
			db.execSQL(BookmarkTable.CREATE);
		}

		private void dropTable(SQLiteDatabase db) {
			db.execSQL(BookmarkTable.DROP);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logg.w(TAG + "Upgrading " + DB_NAME + "from v." + oldVersion
					+ " to v." + newVersion + ", which will destroy all old data");

			// Dropping before recreating means an upgrade, for example from version 1 to 2,
			// deletes every stored bookmark.
			dropTable(db);
			onCreate(db);
		}
	}

	protected DatabaseHelper getDataBaseHelper(Context context) {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
		}
		return databaseHelper;
	}

}
