package com.belrito.android.xsilibrary.exception;

/**
 * An HTTP failure: an error status without an XSI error body (e.g. 404) or a timeout.
 */
public class HttpXsiException extends XsiException {
	private static final long serialVersionUID = 1L;

	private int statusCode;

	public HttpXsiException() {
		super();
	}

	public HttpXsiException(int statusCode) {
		super("HTTP status " + statusCode);
		this.statusCode = statusCode;
	}

	public HttpXsiException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
