package com.belrito.android.xsilibrary.exception;

/**
 * The server answered with an ErrorInfo document; its code and summary are kept in
 * {@link #getXsiError()}.
 */
public class XsiRequestException extends XsiException {
	private static final long serialVersionUID = 1L;

	private XsiError xsiError;

	public XsiRequestException(XsiError xsiError) {
		super(xsiError.getErrorCode() + ": " + xsiError.getSummary());
		this.xsiError = xsiError;
	}

	public XsiError getXsiError() {
		return xsiError;
	}
}
