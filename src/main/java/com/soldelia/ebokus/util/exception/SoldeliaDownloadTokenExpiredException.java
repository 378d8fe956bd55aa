package com.soldelia.ebokus.util.exception;

/**
 * This is a checked exception and a subclass of SoldeliaException, so a general SoldeliaException
 * handler also catches it.
 */
public class SoldeliaDownloadTokenExpiredException extends SoldeliaException {

	public SoldeliaDownloadTokenExpiredException() {
		super();
	}

	public SoldeliaDownloadTokenExpiredException(Throwable cause) {
		super(cause);
	}

	public SoldeliaDownloadTokenExpiredException(String detailMessage) {
		super(detailMessage);
	}

	public SoldeliaDownloadTokenExpiredException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
