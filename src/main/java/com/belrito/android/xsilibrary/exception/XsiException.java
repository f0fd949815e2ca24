package com.belrito.android.xsilibrary.exception;

/**
 * Base of every failure of an XSI request. Callers catch the subclasses they tell apart and this
 * one for the rest.
 */
public class XsiException extends Exception {
	private static final long serialVersionUID = 1L;

	public XsiException(String message) {
		super(message);
	}

	public XsiException(String message, Throwable cause) {
		super(message, cause);
	}
}
