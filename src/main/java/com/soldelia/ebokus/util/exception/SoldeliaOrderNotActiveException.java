package com.soldelia.ebokus.util.exception;

/**
 * This is a checked exception. A handler that catches SoldeliaException also catches this order case.
 */
public class SoldeliaOrderNotActiveException extends SoldeliaException {

	public SoldeliaOrderNotActiveException() {
		super();
	}

	public SoldeliaOrderNotActiveException(Throwable cause) {
		super(cause);
	}

	public SoldeliaOrderNotActiveException(String detailMessage) {
		super(detailMessage);
	}

	public SoldeliaOrderNotActiveException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
