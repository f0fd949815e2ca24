package com.belrito.android.common.utils;

import android.os.Build;

/**
 * Devices known to run video calls well; used when the build enables the video white list.
 */
public class VideoWhiteList {

	/** Entries are "manufacturer model", compared without case. */
	private static final String[] DEVICES = {};

	public boolean isDeviceInList() {
		String device = Build.MANUFACTURER + " " + Build.MODEL;
		for (String entry : DEVICES) {
			if (entry.equalsIgnoreCase(device)) {
				return true;
			}
		}
		return false;
	}
}
