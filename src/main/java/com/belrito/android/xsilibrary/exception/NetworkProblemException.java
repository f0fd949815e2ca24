package com.belrito.android.xsilibrary.exception;

/**
 * The server could not be reached, so no answer came back.
 */
public class NetworkProblemException extends XsiException {
	private static final long serialVersionUID = 1L;

	public NetworkProblemException() {
		super("Network problem");
	}
}
