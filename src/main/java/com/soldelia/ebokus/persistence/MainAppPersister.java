/*
 * Reads and writes settings of the main app to one shared preferences file: the last run's
 * preferences version, the last search query, the last book-type and book sort choices, and the
 * last logged-in user. Each accessor opens the file anew and does a single read or write. Any
 * exception is logged and swallowed, so callers never see a failure. Reads then fall back to a
 * default value, and writes simply leave the stored value unchanged.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldelia.ebokus.app.BookShelfSyncService;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.Logg;

public class MainAppPersister {

	private static final String MAIN_APP_PREFS_FILENAME = "ebokus-mainapp-preferences";

	private static final String MAIN_APP_LAST_RUN_PREFS_VERSION_KEY = "lastknownversion-mainapp-prefs";
    /**
     * Stored by setLastRunPrefsVersion; getLastRunPrefsVersion returns 0 when nothing has been
     * stored yet, which is lower than this value.
     */
    public static final int MAIN_APP_CURRENT_PREFS_VERSION = 10100;

    private static final String MAIN_APP_LAST_SEARCH_QUERY_KEY = "last-search-query";

    private static final String MAIN_APP_AUTHORIZED = "adobe-authorized";

    private static final String MAIN_APP_LAST_BOOK_TYPE_SORT = "last-book-type-sort";

    private static final String MAIN_APP_LAST_BOOK_SORT = "last-book-sort";

    private static final String MAIN_APP_LAST_LOGGED_IN_USER = "last-logged-in-user";

    private static final String LOG_TAG = "MainAppPersister.";

	/**
	 * Sets the last known version of the main app used in preferences saving
	 */
	public static void setLastRunPrefsVersion(Context c) {
		try {
			// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app; every
			// method opens the same file by name.
			SharedPreferences sp = c.getSharedPreferences(
					MAIN_APP_PREFS_FILENAME, 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(MAIN_APP_LAST_RUN_PREFS_VERSION_KEY, MAIN_APP_CURRENT_PREFS_VERSION);
			// commit writes synchronously and reports success, so a failed write is logged here
			// instead of being lost silently as with apply.
			if (editor.commit()) {
				Logg.d(LOG_TAG + "setLastRunPrefsVersion(): saved version: "
						+ MAIN_APP_CURRENT_PREFS_VERSION);
			} else {
				Logg.w(LOG_TAG + "setLastRunPrefsVersion(): commit failed");
			}
		} catch (Exception e) {
			Logg.w(LOG_TAG + "setLastRunPrefsVersion(): exception:" + e);
		}
	}

	public static int getLastRunPrefsVersion(Context c) {
		int result = 0;
		try {
			SharedPreferences sp = c.getSharedPreferences(
					MAIN_APP_PREFS_FILENAME, 0);
			// 0 both when the key is absent and when reading throws.
			result = sp.getInt(MAIN_APP_LAST_RUN_PREFS_VERSION_KEY, 0);
			Logg.d(LOG_TAG + "getLastRunPrefsVersion(): got version: "
					+ result);
		} catch (Exception e) {
			Logg.w(LOG_TAG + "getLastRunPrefsVersion(): exception:" + e);
		}
		return result;
	}

    public static void saveLastSearchQuery(Context c, String query) {
        try {
            SharedPreferences sp = c.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            SharedPreferences.Editor editor = sp.edit();
            // Per the SharedPreferences contract, passing a null query removes the key, so a later
            // getLastSearchQuery returns null again.
            editor.putString(MAIN_APP_LAST_SEARCH_QUERY_KEY, query);
            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveLastSearchPrefs(): saved query: "
                        + query);
            } else {
                Logg.w(LOG_TAG + "saveLastSearchPrefs(): commit failed");
            }
        } catch (Exception e) {
            Logg.w(LOG_TAG + "saveLastSearchPrefs(): exception:" + e);
        }
    }

    public static String getLastSearchQuery(Context c) {
        String result = null;
        try {
            SharedPreferences sp = c.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            // Returns null when no query was saved or when reading fails.
            result = sp.getString(MAIN_APP_LAST_SEARCH_QUERY_KEY, null);
            Logg.d(LOG_TAG + "getLastSearchQuery(): got version: " + result);
        } catch (Exception e) {
            Logg.w(LOG_TAG + "getLastSearchQuery(): exception:" + e);
        }
        return result;
    }

    public static void saveLastBookTypeSort(Context context, Book.ContentType sortByContentType) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            SharedPreferences.Editor editor = sp.edit();
            // A null sortByContentType throws on toString; the catch below logs it and nothing is
            // written.
            editor.putString(MAIN_APP_LAST_BOOK_TYPE_SORT, sortByContentType.toString());
            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveLastBookTypeSort: saved query: "
                        + sortByContentType.toString());
            } else {
                Logg.w(LOG_TAG + "saveLastBookTypeSort: commit failed");
            }
        } catch (Exception e) {
            Logg.w(LOG_TAG + "saveLastBookTypeSort: exception:" + e);
        }

    }

    public static Book.ContentType getLastBookTypeSort(Context context) {
        Book.ContentType result = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            // With no saved value the default name of ALL is parsed, so a first run yields ALL. If
            // the stored text is not a constant name that valueOf accepts, or if the key holds a
            // non-string value, an exception is thrown and the method returns null instead of ALL.
            result = Book.ContentType.valueOf(sp.getString(MAIN_APP_LAST_BOOK_TYPE_SORT
            , Book.ContentType.ALL.toString()));
            Logg.d(LOG_TAG + "getLastBookTypeSort: got type: " + result.toString());
        } catch (Exception e) {
            Logg.w(LOG_TAG + "getLastBookTypeSort(): exception:" + e);
            result = null;
        }
        return result;
    }

    public static void saveLastBookSort(Context context, int sortOrder) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(MAIN_APP_LAST_BOOK_SORT, sortOrder);
            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveLastBookSort: saved order: "
                        + sortOrder);
            } else {
                Logg.w(LOG_TAG + "saveLastBookSort: commit failed");
            }
        } catch (Exception e) {
            Logg.w(LOG_TAG + "saveLastBookSort: exception:" + e);
        }
    }

    public static int getLastBookSort(Context context) {
        int result = 0;
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            // Unset or unreadable sort order comes back as 0, so callers treat 0 as the default
            // order.
            result = sp.getInt(MAIN_APP_LAST_BOOK_SORT, 0);
            Logg.d(LOG_TAG + "getLastBookSort: got order: " + result);
        } catch (Exception e) {
            Logg.w(LOG_TAG + "getLastBookSort: exception:" + e);
        }
        return result;
    }

    public static String getLastLoggedInUser(Context context) {
        // The NO_USER_USER_NAME marker is used both when no user was saved and when the read
        // fails, so callers never receive null from this method.
        String result = BookShelfSyncService.NO_USER_USER_NAME;
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            result = sp.getString(MAIN_APP_LAST_LOGGED_IN_USER, BookShelfSyncService.NO_USER_USER_NAME);
            Logg.d(LOG_TAG + "get last logged in user: " + result);
        } catch (Exception e) {
            Logg.w(LOG_TAG + "getLastBookSort: exception:" + e);
        }
        return result;
    }

    public static void saveLastLoggedInUser(Context context, String userName) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    MAIN_APP_PREFS_FILENAME, 0);
            SharedPreferences.Editor editor = sp.edit();
            // A null userName removes the key, so the next read returns the NO_USER_USER_NAME
            // marker.
            editor.putString(MAIN_APP_LAST_LOGGED_IN_USER, userName);
            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveLastLoggedInUser: user: " + userName);
            } else {
                Logg.w(LOG_TAG + "saveLastLoggedInUser: commit failed");
            }
        } catch (Exception e) {
            Logg.w(LOG_TAG + "SaveLastLoggedInUser: exception:" + e);
        }
    }
}
