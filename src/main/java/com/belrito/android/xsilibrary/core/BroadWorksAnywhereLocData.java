/*
 * Plain mutable holder of one location's settings. Each field is set through its own setter and is
 * not checked. Strings stay null and flags stay false until they are set, so a new object
 * describes an inactive location with every option off.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One Anywhere location (a phone that rings too).
 */
public class BroadWorksAnywhereLocData {

	/**
	 * Kept exactly as set; no formatting is applied here.
	 */
	private String telephoneNumber;
	private String description;
	private boolean active;
	private boolean callControl;
	private boolean useDiversionInhibitor;
	private boolean answerConfirmation;

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean hasCallControl() {
		return callControl;
	}

	public void setCallControl(boolean callControl) {
		this.callControl = callControl;
	}

	public boolean useDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean hasAnswerConfirmation() {
		return answerConfirmation;
	}

	public void setAnswerConfirmation(boolean answerConfirmation) {
		this.answerConfirmation = answerConfirmation;
	}
}
