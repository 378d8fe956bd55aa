package com.soldelia.ebokus.util;

import com.soldelia.ebokus.util.exception.SoldeliaException;

/**
 * A file or folder on the device's storage could not be created, read or written. Checked, so callers catch it as a SoldeliaException.
 */
public class FileSystemException extends SoldeliaException {
    private static final long serialVersionUID = 1L;

    public FileSystemException(String detailMessage) {
        super(detailMessage);
    }

    public FileSystemException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
