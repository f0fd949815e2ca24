package com.belrito.android.xsilibrary.exception;

/**
 * No active meet-me conference bridge (with the wanted id) is assigned to the user.
 */
public class NoActiveMeetMeBridgeException extends XsiException {
	private static final long serialVersionUID = 1L;

	public NoActiveMeetMeBridgeException() {
		super("No active meet-me bridge");
	}
}
