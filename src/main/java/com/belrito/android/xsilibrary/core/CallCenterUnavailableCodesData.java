package com.belrito.android.xsilibrary.core;

import java.util.LinkedHashMap;

/**
 * The agent unavailable codes of a group, code to description, in server order.
 */
public class CallCenterUnavailableCodesData {

	private boolean enabled;
	private LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public LinkedHashMap<String, String> getCodes() {
		return codes;
	}
}
