package com.belrito.android.xsilibrary.exception;

/**
 * An HTTP failure: an error status without an XSI error body (e.g. 404) or a timeout.
 */
public class HttpXsiException extends XsiException {
	private static final long serialVersionUID = 1L;

	public HttpXsiException(int statusCode) {
		super("HTTP status " + statusCode);
	}

	public HttpXsiException(String message, Throwable cause) {
		super(message, cause);
	}
}
