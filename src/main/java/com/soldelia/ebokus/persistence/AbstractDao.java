package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldelia.ebokus.app.SoldeliaApplication;
import com.soldelia.ebokus.persistence.model.BookTable;
import com.soldelia.ebokus.persistence.model.FolderBookTable;
import com.soldelia.ebokus.persistence.model.FolderTable;
import com.soldelia.ebokus.util.Logg;

public abstract class AbstractDao {

	private static final String LOG_TAG = "AbstractDao.";

	protected static final String DATABASE_NAME = "soldelia.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this value. Raising
	 * it needs a matching step in onUpgrade.
	 */
	protected static final int DATABASE_VERSION = 17;

	/**
	 * One helper shared by every DAO in the process. The context passed on first use is the one
	 * kept; later contexts are ignored.
	 */
	private static DatabaseHelper databaseHelper;

	protected DatabaseHelper getDataBaseHelper(final Context context) {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
		}
		return databaseHelper;
	}

	/*
	 * Helper method for debugging, making it possible to debug the contents of
	 * the Sqlite database
	 */
	protected void dumpDataBase(SQLiteDatabase db) {

		Logg.d(LOG_TAG
				+ "********************************************************************************************************************************************************************************************");
		Logg.d(LOG_TAG
				+ "-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
		Logg.d(LOG_TAG + "table : " + BookTable.TABLE_NAME);
		Logg.d(LOG_TAG
				+ "-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");

		// columns
		StringBuffer sb;
		sb = new StringBuffer();
		for (int c = 0; c < BookTable.COLUMNS.length; c++) {
			sb.append(padColumn(BookTable.COLUMNS[c] + " | "));
		}
		sb.append("\n");
		Logg.d(sb.toString());

		// rows
		Cursor cursor = db.rawQuery(BookTable.SELECT_ALL, null);
		while (cursor.moveToNext()) {
			sb = new StringBuffer();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				sb.append(padColumn(cursor.getString(i) + " | "));
			}
			sb.append("\n");
			Logg.d(sb.toString());
		}
		cursor.close();

		Logg.d(LOG_TAG
				+ "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	}

	/**
	 * Left-pads to 20 characters; longer strings are returned unchanged. For example, "abc | " (6
	 * characters) gets 14 leading spaces.
	 */
	private String padColumn(String s) {

		int targetLength = 20;
		boolean left = true;
		char padCharacter = ' ';
		StringBuilder sb = new StringBuilder(s);
		int strLength = sb.length();

		// add characters until right length
		if (targetLength > 0 && targetLength > strLength) {
			for (int i = 0; i <= targetLength; i++) {
				if (left) {
					if (i < (targetLength - strLength)) {
						sb.insert(0, padCharacter);
					}
				} else {
					if (i >= strLength) {
						sb.append(padCharacter);
					}
				}
			}
		}

		return sb.toString();
	}

	/***
	 * Helper class to support the database and gives access to the database.
	 * 
	 * <ul>
	 * <li><code>onCreate()</code> - This method will be called, if the database
	 * is created for the first time. It is used to create the tables.</li>
	 * <li><code>onUpgrade()</code> - This method is called when the database is
	 * upgraded to a new version.</li>
	 * </ul>
	 * <p>
	 * This helper uses the database name <code>soldelia.db</code>.
	 * </p>
	 */
	protected static class DatabaseHelper extends SQLiteOpenHelper {

		/***
		 * Initialize the database and set the database version.
		 * 
		 * @param context
		 *            the application context.
		 * @see AbstractDao#DATABASE_VERSION
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when no database file exists yet. The application instance may not exist
			// yet, hence the null check before flagging first run.
			createTables(db);
			SoldeliaApplication app = SoldeliaApplication.getInstance();
			if (app != null) {
				app.setFirstRun(true);
			}
		}

		/***
		 * Creates the book, folder and folder-book tables.
		 * 
		 * @param db
		 */
		private void createTables(final SQLiteDatabase db) {
			db.execSQL(BookTable.CREATE);
			db.execSQL(FolderTable.CREATE);
			db.execSQL(FolderBookTable.CREATE);
		}

		/***
		 * Drop the tables.
		 * 
		 * @param db
		 *            the <code>SQLiteDatabase</code>.
		 */
		@SuppressWarnings("unused")
		private void dropTables(final SQLiteDatabase db) {
			db.execSQL(BookTable.DROP);
			db.execSQL(FolderTable.DROP);
			db.execSQL(FolderBookTable.DROP);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			
			// SQLite leaves foreign key enforcement off per connection by default, so it is
			// switched on every time the database is opened.
			db.execSQL("PRAGMA foreign_keys = ON");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Steps are cumulative and run in version order. An upgrade from 15 creates the folder
			// tables and then adds the download date column. A new version needs its own
			// "oldVersion < N" block appended at the end.
			Logg.w(LOG_TAG + "Upgrading database " + DATABASE_NAME + "from version "
					+ oldVersion + " to " + newVersion );
			if (oldVersion < 16) {
				Logg.w(LOG_TAG + "creating folder tables");
				db.execSQL(FolderTable.CREATE);
				db.execSQL(FolderBookTable.CREATE);
			}

	        if (oldVersion < 17) {
	            db.execSQL(BookTable.ADD_COLUMN_DOWNLOAD_DATE);
	        }
		}
	}

}
