package com.belrito.android.xsilibrary.exception;

/**
 * Thrown before any request is sent when the username, password or domain is missing.
 */
public class MissingCredentialsException extends XsiException {
	private static final long serialVersionUID = 1L;

	public MissingCredentialsException() {
		super("Missing XSI credentials");
	}
}
