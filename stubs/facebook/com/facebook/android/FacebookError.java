/*
 * STAND-IN for Facebook's old Android SDK: the error that a sign-in listener is handed.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
