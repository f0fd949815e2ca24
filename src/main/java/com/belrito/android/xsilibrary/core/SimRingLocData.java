package com.belrito.android.xsilibrary.core;

/**
 * One number (or SIP URI) rung by simultaneous or sequential ring.
 */
public class SimRingLocData {

	private String address;
	private boolean answerConfirmationRequired;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}
}
