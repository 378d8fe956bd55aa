/*
 * Stand-in for the reading engine's logger (the engine is not rebuilt): writes to the Android log.
 */
package com.peldevo.reader.jni;

import android.util.Log;

public class RMLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
