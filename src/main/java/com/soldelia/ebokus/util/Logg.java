/*
 * A static facade over android.util.Log in which each level has a message-only form and a
 * message-plus-Throwable form. Every method checks one shared static flag before forwarding, so
 * toggling it affects all callers at once.
 */
package com.soldelia.ebokus.util;

import android.util.Log;

/**
 * Wraps android.util.Log under the single tag "eSoldelia". Every call is dropped while logging is
 * disabled.
 */
public class Logg {

	private static final String TAG = "eSoldelia";

	/**
	 * Starts true, so messages are logged until disable() runs. Because the flag is static, one
	 * enable() or disable() call switches logging for the whole process.
	 */
	private static boolean enabled = true;
	
	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}
	
	public static void v(String msg) {
		if (enabled) {
			Log.v(TAG, msg);
		}
	}

	public static void v(String msg, Throwable t) {
		if (enabled) {
			Log.v(TAG, msg, t);
		}
	}

	public static void i(String msg) {
		if (enabled) {
			Log.i(TAG, msg);
		}
	}

	public static void i(String msg, Throwable t) {
		if (enabled) {
			Log.i(TAG, msg, t);
		}
	}

	public static void d(String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}

	public static void d(String msg, Throwable t) {
		if (enabled) {
			Log.d(TAG, msg, t);
		}
	}

	public static void w(String msg) {
		if (enabled) {
			Log.w(TAG, msg);
		}
	}

	public static void w(String msg, Throwable t) {
		if (enabled) {
			Log.w(TAG, msg, t);
		}
	}

	public static void e(String msg) {
		if (enabled) {
			Log.e(TAG, msg);
		}
	}

	public static void e(String msg, Throwable t) {
		if (enabled) {
			Log.e(TAG, msg, t);
		}
	}
}
