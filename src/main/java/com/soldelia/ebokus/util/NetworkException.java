package com.soldelia.ebokus.util;

import com.soldelia.ebokus.util.exception.SoldeliaException;

/**
 * A network read or connection failed. Checked, so callers catch it as a SoldeliaException.
 */
public class NetworkException extends SoldeliaException {
    private static final long serialVersionUID = 1L;

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
