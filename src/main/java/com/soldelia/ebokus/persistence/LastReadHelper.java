/*
 * Records, per user and per book, the wall-clock time in milliseconds at which the book was last
 * read, in a private preferences file named from the user id.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class LastReadHelper {

    private static final String PREFS_NAME = "last_read_";

    public static void updateReadDate(Context context, String userId, String bookId) {
        getPrefs(context, userId).edit().putLong(bookId, System.currentTimeMillis()).apply();
    }

    public static long getReadDate(Context context, String userId, String bookId) {
        // A book that was never recorded for this user reads as 0.
        return getPrefs(context, userId).getLong(bookId, 0);
    }

    private static SharedPreferences getPrefs(Context context, String userId) {
        return context.getSharedPreferences(PREFS_NAME + userId, Context.MODE_PRIVATE);
    }
}
