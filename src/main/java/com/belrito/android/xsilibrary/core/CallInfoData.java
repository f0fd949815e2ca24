package com.belrito.android.xsilibrary.core;

/**
 * Answer to a new call request: the id of the call.
 */
public class CallInfoData {

	private String callId;

	public CallInfoData(String callId) {
		this.callId = callId;
	}

	public String getCallId() {
		return callId;
	}
}
