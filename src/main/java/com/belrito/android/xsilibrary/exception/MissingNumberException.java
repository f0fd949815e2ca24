package com.belrito.android.xsilibrary.exception;

/**
 * A service was switched on without the phone number it needs.
 */
public class MissingNumberException extends XsiException {
	private static final long serialVersionUID = 1L;

	public MissingNumberException() {
		super("Missing number");
	}
}
