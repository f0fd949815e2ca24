/*
 * Plain mutable holder of the Mobility settings, filled through its setters. Strings start as null
 * and flags as false, so a new object is inactive, with all alerting and call options off. Each
 * boolean getter pairs with a setter of a matching name, for example toAlertClickToDialCalls with
 * setToAlertClickToDialCalls.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's Mobility service. phonesToRing is "Fixed", "Mobile" or "Both".
 */
public class BroadWorksMobilityData {

	private boolean active;
	/**
	 * Stored exactly as given; setPhonesToRing accepts any string, so a value outside the three
	 * documented ones is kept as it is.
	 */
	private String phonesToRing;
	/**
	 * Kept as set; no phone number formatting is applied here.
	 */
	private String mobilePhoneNumber;
	private boolean alertClickToDialCalls;
	private boolean alertGroupPagingCalls;
	private boolean callControl;
	private boolean useDiversionInhibitor;
	private boolean answerConfirmation;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getPhonesToRing() {
		return phonesToRing;
	}

	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public boolean toAlertClickToDialCalls() {
		return alertClickToDialCalls;
	}

	public void setToAlertClickToDialCalls(boolean alertClickToDialCalls) {
		this.alertClickToDialCalls = alertClickToDialCalls;
	}

	public boolean toAlertGroupPagingCalls() {
		return alertGroupPagingCalls;
	}

	public void setToAlertGroupPagingCalls(boolean alertGroupPagingCalls) {
		this.alertGroupPagingCalls = alertGroupPagingCalls;
	}

	public boolean hasCallControl() {
		return callControl;
	}

	public void setHasCallControl(boolean callControl) {
		this.callControl = callControl;
	}

	public boolean toUseDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setToUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean hasAnswerConfirmation() {
		return answerConfirmation;
	}

	public void setHasAnswerConfirmation(boolean answerConfirmation) {
		this.answerConfirmation = answerConfirmation;
	}
}
