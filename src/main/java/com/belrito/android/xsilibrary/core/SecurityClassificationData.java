package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Allowed security classification levels, highest first, and the level the user chose instead.
 */
public class SecurityClassificationData {

	private ArrayList<String> allowedLevels = new ArrayList<String>();
	private String overrideLevel;

	public ArrayList<String> getAllowedLevels() {
		return allowedLevels;
	}

	public void setAllowedLevels(ArrayList<String> allowedLevels) {
		this.allowedLevels = allowedLevels;
	}

	public String getOverrideLevel() {
		return overrideLevel;
	}

	public void setOverrideLevel(String overrideLevel) {
		this.overrideLevel = overrideLevel;
	}
}
