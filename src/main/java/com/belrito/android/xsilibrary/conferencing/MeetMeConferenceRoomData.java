package com.belrito.android.xsilibrary.conferencing;

import android.text.TextUtils;

/**
 * A meet-me conference room on a bridge. Its numbers have the form "dial;conferenceId[;pin]",
 * which the call code dials as the room number followed by the PINs.
 */
public class MeetMeConferenceRoomData {

	private static final String SEPARATOR = ";";

	private MeetMeConferenceBridgeData bridge;
	private String conferenceId;
	private String title;
	private String conferenceUri;
	private boolean active;
	private String moderatorPin;
	private String securityPin;
	private String startTime;

	public MeetMeConferenceRoomData(MeetMeConferenceBridgeData bridge, String conferenceId,
			String title, String conferenceUri, boolean active, String moderatorPin,
			String securityPin) {
		this.bridge = bridge;
		this.conferenceId = conferenceId;
		this.title = title;
		this.conferenceUri = conferenceUri;
		this.active = active;
		this.moderatorPin = moderatorPin;
		this.securityPin = securityPin;
	}

	public MeetMeConferenceBridgeData getBridge() {
		return bridge;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public String getTitle() {
		return title;
	}

	public String getConferenceUri() {
		return conferenceUri;
	}

	public boolean isActive() {
		return active;
	}

	public String getModeratorPin() {
		return moderatorPin;
	}

	public void setModeratorPin(String moderatorPin) {
		this.moderatorPin = moderatorPin;
	}

	public String getSecurityPin() {
		return securityPin;
	}

	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * Marks the room active from the given start time on.
	 */
	public void activateRoom(String startTime) {
		this.startTime = startTime;
		active = true;
	}

	/**
	 * The number others dial: the bridge number, the conference id and the security PIN.
	 */
	public String getPublicConferenceNumber() {
		return buildNumber(securityPin);
	}

	/**
	 * The number the owner dials: the bridge number, the conference id and the moderator PIN.
	 */
	public String getOwnPrivateConferenceNumber() {
		return buildNumber(moderatorPin);
	}

	private String buildNumber(String pin) {
		String dial = null;
		if (bridge != null) {
			dial = TextUtils.isEmpty(bridge.getNumber()) ? bridge.getExtension() : bridge.getNumber();
		}
		if (TextUtils.isEmpty(dial)) {
			return "";
		}
		StringBuilder number = new StringBuilder(dial);
		if (!TextUtils.isEmpty(conferenceId)) {
			number.append(SEPARATOR).append(conferenceId);
		}
		if (!TextUtils.isEmpty(pin)) {
			number.append(SEPARATOR).append(pin);
		}
		return number.toString();
	}
}
