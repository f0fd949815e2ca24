package com.belrito.android.xsilibrary.core;

/**
 * One access device of the user's profile, with the credentials for its configuration files.
 */
public class AccessDevice {

	private String deviceType;
	private String deviceTypeUrl;
	private String userName;
	private String password;

	public AccessDevice(String deviceType, String deviceTypeUrl, String userName, String password) {
		this.deviceType = deviceType;
		this.deviceTypeUrl = deviceTypeUrl;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * A device counts as mobile when its device type names it so ("... Mobile ...").
	 */
	public boolean isDeviceMobile() {
		return deviceType != null && deviceType.toLowerCase().contains("mobile");
	}

	/**
	 * The folder of the device type's files, as the server gives it (ending with "/").
	 */
	public String getDeviceTypeUrl() {
		return deviceTypeUrl;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
