package com.belrito.android.xsilibrary.conferencing;

/**
 * A meet-me conference bridge assigned to the user. The bridge URI is the server path of its
 * rooms (starting with "/"), to be put after the plain domain.
 */
public class MeetMeConferenceBridgeData {

	private String bridgeId;
	private String name;
	private String number;
	private String extension;
	private String bridgeUri;
	private boolean active;

	public MeetMeConferenceBridgeData(String bridgeId, String name, String number, String extension,
			String bridgeUri, boolean active) {
		this.bridgeId = bridgeId;
		this.name = name;
		this.number = number;
		this.extension = extension;
		this.bridgeUri = bridgeUri;
		this.active = active;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getExtension() {
		return extension;
	}

	public String getBridgeUri() {
		return bridgeUri;
	}

	public boolean isActive() {
		return active;
	}
}
