/*
 * A checked SoldeliaException that keeps the expected and actual response codes as fields and also
 * writes both into its message.
 */
package com.soldelia.ebokus.util;

import com.soldelia.ebokus.util.exception.SoldeliaException;

public class UnexpectedResponsecodeException extends SoldeliaException {

	private static final long serialVersionUID = 1L;
	
	private final int expectedCode;
	
	private final int actualCode;
	
	public UnexpectedResponsecodeException(String message, int expectedCode, int actualCode) {
		// No separator is inserted before the bracket: "Login" with 200 and 404 gives
		// "Login[Expected: 200; Actual: 404]".
		super(message + "[Expected: " + expectedCode + "; Actual: " + actualCode + "]");
		this.expectedCode = expectedCode;
		this.actualCode = actualCode;
	}
	
	public int getExpectedCode() {
		return expectedCode;
	}
	
	public int getActualCode() {
		return actualCode;
	}
}
