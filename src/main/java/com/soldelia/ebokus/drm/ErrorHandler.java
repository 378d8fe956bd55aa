/*
 * Maps an error code at the start of a message string to a string resource id, falling back to a
 * generic unknown-error message. Also holds a helper that resets a book's status and state.
 */
package com.soldelia.ebokus.drm;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.Logg;

public class ErrorHandler {
	/**
	 * Sets status OK and state UN_FULFILLED whatever exception is passed; e itself is not read.
	 */
	protected static void setBookStatusByException(Exception e, Book book) {
		book.setStatus(Book.Status.OK);
		book.setState(Book.State.UN_FULFILLED);
	}
	
	private static final String LOG_TAG = "ErrorHandler.";

    private static final String E_AUTH_FAILED = "E_AUTH_FAILED";

    private static final String W_ADEPT_PROCESSOR_STATE = "W_ADEPT_PROCESSOR_STATE";

    private static final String E_ADEPT_NO_TOKEN = "E_ADEPT_NO_TOKEN";
    /**
     * Each prefix includes its numeric suffix, so every listed stream code gets its own message;
     * "E_STREAM_ERROR: CURL returned 7" matches none and gives error_unknown.
     */
    private static final String E_STREAM_ERROR_18 = "E_STREAM_ERROR: CURL returned 18";
    private static final String E_STREAM_ERROR_28 = "E_STREAM_ERROR: CURL returned 28";
    private static final String E_STREAM_ERROR_56 = "E_STREAM_ERROR: CURL returned 56";
    private static final String E_ACT_TOO_MANY_ACTIVATIONS = "E_ACT_TOO_MANY_ACTIVATIONS";
    private static final String W_ADEPT_CORE_WRONG_DEVICE = "W_ADEPT_CORE_WRONG_DEVICE";
    private static final String W_ADEPT_CORE_EXPIRED = "W_ADEPT_CORE_EXPIRED";

    private static final String E_LIC_WRONG_DEVICE_TYPE = "E_LIC_WRONG_DEVICE_TYPE";
    private static final String E_ADEPT_REQUEST_EXPIRED = "E_ADEPT_REQUEST_EXPIRED";
    private static final String E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER = "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER";

    /**
     * Case-sensitive prefix checks, first match wins. No prefix begins another, so the order does
     * not change the result. "E_AUTH_FAILED: bad password" gives error_authorize, and a null
     * message throws NullPointerException at startsWith after being logged.
     */
    public static int getResIDFromErrorMsg(final String errorMsg) {
        Logg.d(LOG_TAG + "getResIDFromErrorMsg recieved error message:" + errorMsg);

        int resId = R.string.error_unknown;

        if (errorMsg.startsWith(E_AUTH_FAILED)) {
            resId = R.string.error_authorize;
        } else if (errorMsg.startsWith(E_ADEPT_NO_TOKEN)) {
            resId =  R.string.error_fulfill_no_token;
        } else if (errorMsg.startsWith(W_ADEPT_PROCESSOR_STATE)) {
            resId =  R.string.error_fulfill_processor_state;
        } else if (errorMsg.startsWith(E_STREAM_ERROR_18)) {
            resId =  R.string.error_fulfill_stream_error_18;
        } else if (errorMsg.startsWith(E_STREAM_ERROR_56)) {
            resId =  R.string.error_fulfill_stream_error_56;
        } else if (errorMsg.startsWith(E_STREAM_ERROR_28)) {
            resId =  R.string.error_fulfill_stream_error_28;
        } else if (errorMsg.startsWith(E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER)) {
            resId =  R.string.error_fulfill_by_another_user;
        } else if (errorMsg.startsWith(E_ADEPT_REQUEST_EXPIRED)) {
            resId =  R.string.error_fulfill_expired;
        } else if (errorMsg.startsWith(E_LIC_WRONG_DEVICE_TYPE)) {
            resId =  R.string.error_fulfill_wrong_device_type;
        } else if (errorMsg.startsWith(E_ACT_TOO_MANY_ACTIVATIONS)) {
            resId =  R.string.error_fulfill_too_many_activations;
        } else if (errorMsg.startsWith(W_ADEPT_CORE_WRONG_DEVICE)) {
            resId =  R.string.error_fulfill_wrong_device;
        } else if (errorMsg.startsWith(W_ADEPT_CORE_EXPIRED)) {
            resId =  R.string.error_fulfill_expired;
        }

        return resId;
    }
	
	
}
