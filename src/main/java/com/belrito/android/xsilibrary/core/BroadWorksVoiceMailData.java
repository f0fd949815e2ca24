/*
 * Carries the voice messaging state that XsiParser reads: an on/off flag, the processing value and
 * the delivery address, each set through a plain setter.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's voice messaging service.
 */
public class BroadWorksVoiceMailData {

	private boolean active;
	/**
	 * Holds the trimmed server text, or null when the answer had no processing element.
	 */
	private String processing;
	private String deliveryEmailAddress;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getProcessing() {
		return processing;
	}

	public void setProcessing(String processing) {
		this.processing = processing;
	}

	public String getDeliveryEmailAddress() {
		return deliveryEmailAddress;
	}

	public void setDeliveryEmailAddress(String deliveryEmailAddress) {
		this.deliveryEmailAddress = deliveryEmailAddress;
	}
}
