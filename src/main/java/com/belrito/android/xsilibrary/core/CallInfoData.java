package com.belrito.android.xsilibrary.core;

/**
 * Answer to a new call request: the id of the call and its external tracking id.
 */
public class CallInfoData {

	private String callId;
	private String externalTrackingId;

	public CallInfoData(String callId, String externalTrackingId) {
		this.callId = callId;
		this.externalTrackingId = externalTrackingId;
	}

	public String getCallId() {
		return callId;
	}

	public String getExternalTrackingId() {
		return externalTrackingId;
	}
}
