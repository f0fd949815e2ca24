package com.belrito.android.xsilibrary.exception;

import java.io.Serializable;

/**
 * Content of an ErrorInfo answer: the error code (0 when the server gave none) and its summary.
 */
public class XsiError implements Serializable {
	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String summary;

	public XsiError(int errorCode, String summary) {
		this.errorCode = errorCode;
		this.summary = summary;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getSummary() {
		return summary;
	}
}
