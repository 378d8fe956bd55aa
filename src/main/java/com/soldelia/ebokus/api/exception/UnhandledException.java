package com.soldelia.ebokus.api.exception;

/**
 * UnhandledException.java
 * <p/>
 * An exception class that represents unexpected exceptions.
 */
public class UnhandledException extends Exception {

    /**
     * The constructor of {@code UnhandledException} object.
     * @param msg The message to display.
     */
    public UnhandledException(String msg) {
        super(msg);
    }
}
