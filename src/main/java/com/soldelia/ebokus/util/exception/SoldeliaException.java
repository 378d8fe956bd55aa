package com.soldelia.ebokus.util.exception;

/**
 * This is the checked base type for the app's errors. Catching it covers every Soldelia* subclass and
 * UnexpectedResponsecodeException.
 */
public class SoldeliaException extends Exception {
    private static final long serialVersionUID = 1L;

    public SoldeliaException() {
        super();
    }

    public SoldeliaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SoldeliaException(String detailMessage) {
        super(detailMessage);
    }

    public SoldeliaException(Throwable throwable) {
        super(throwable);
    }
    
}
