/*
 * Stand-in for the tree view library's logger (no registry serves it): writes to the Android log.
 */
package pl.polidea.treeview;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
