package com.soldelia.ebokus.util.exception;

/**
 * This is a checked exception. A handler that catches SoldeliaException also catches this timeout
 * case.
 */
public class SoldeliaConnectionTimeoutException extends SoldeliaException {

	public SoldeliaConnectionTimeoutException() {
		super();
	}

	public SoldeliaConnectionTimeoutException(Throwable cause) {
		super(cause);
	}

	public SoldeliaConnectionTimeoutException(String detailMessage) {
		super(detailMessage);
	}

	public SoldeliaConnectionTimeoutException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
