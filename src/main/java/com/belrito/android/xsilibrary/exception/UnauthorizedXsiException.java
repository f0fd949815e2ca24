package com.belrito.android.xsilibrary.exception;

/**
 * The server answered 401: wrong username or password.
 */
public class UnauthorizedXsiException extends HttpXsiException {
	private static final long serialVersionUID = 1L;

	public UnauthorizedXsiException() {
		super(401);
	}
}
