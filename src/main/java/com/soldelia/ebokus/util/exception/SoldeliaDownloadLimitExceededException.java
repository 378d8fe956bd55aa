package com.soldelia.ebokus.util.exception;

/**
 * This is a checked exception and a subclass of SoldeliaException, so a general SoldeliaException
 * handler also catches it.
 */
public class SoldeliaDownloadLimitExceededException extends SoldeliaException {

	public SoldeliaDownloadLimitExceededException() {
		super();
	}

	public SoldeliaDownloadLimitExceededException(Throwable cause) {
		super(cause);
	}

	public SoldeliaDownloadLimitExceededException(String detailMessage) {
		super(detailMessage);
	}

	public SoldeliaDownloadLimitExceededException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
