package com.belrito.android.xsilibrary.core;

/**
 * The user's voice messaging greetings: which announcement plays on busy and on no answer, and
 * after how many rings.
 */
public class BroadWorksVoiceGreetingsData {

	private String busyAnnouncementSelection;
	private String noAnswerAnnouncementSelection;
	private int noAnswerNumberOfRings;

	public String getBusyAnnouncementSelection() {
		return busyAnnouncementSelection;
	}

	public void setBusyAnnouncementSelection(String busyAnnouncementSelection) {
		this.busyAnnouncementSelection = busyAnnouncementSelection;
	}

	public String getNoAnswerAnnouncementSelection() {
		return noAnswerAnnouncementSelection;
	}

	public void setNoAnswerAnnouncementSelection(String noAnswerAnnouncementSelection) {
		this.noAnswerAnnouncementSelection = noAnswerAnnouncementSelection;
	}

	public int getNoAnswerNumberOfRings() {
		return noAnswerNumberOfRings;
	}

	public void setNoAnswerNumberOfRings(int noAnswerNumberOfRings) {
		this.noAnswerNumberOfRings = noAnswerNumberOfRings;
	}
}
