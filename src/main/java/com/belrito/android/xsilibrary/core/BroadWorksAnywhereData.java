package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's Anywhere service: whether the server has it, the alert-all flag and the locations.
 */
public class BroadWorksAnywhereData {

	private boolean enabled;
	private boolean alertAllLocations;
	private ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();

	/**
	 * True once the service's data came from the server; a new object is not enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean shouldAlertAllLocations() {
		return alertAllLocations;
	}

	public void setAlertAllLocations(boolean alertAllLocations) {
		this.alertAllLocations = alertAllLocations;
	}

	public ArrayList<BroadWorksAnywhereLocData> getLocations() {
		return locations;
	}
}
