package com.belrito.xmpp.android.extended;

/**
 * Thrown when a number to edit does not exist.
 */
public class EditFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public EditFailedException(String message) {
	super(message);
    }
}
