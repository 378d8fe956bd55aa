/*
 * Sends the parent class's log output to Android's log: an exception alone is logged as a warning,
 * and an exception with a message as a debug entry.
 */
package com.soldelia.ebokus.api.cookie;

import android.util.Log;

/**
 * AndroidSerializableHttpCookie.java
 * <p/>
 * Extending {@link SerializableHttpCookie} to enable logging.
 */
public class AndroidSerializableHttpCookie extends SerializableHttpCookie {

    private static final long serialVersionUID = 4965802580528135883L;

    @Override
    protected void log(String tag, Exception e) {
        Log.w(tag, e);
    }

    @Override
    protected void log(String tag, String message, Exception e) {
        Log.d(tag, message, e);
    }
}
