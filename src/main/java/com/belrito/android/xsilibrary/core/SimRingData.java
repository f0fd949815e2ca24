package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's simultaneous ring service and the numbers it rings.
 */
public class SimRingData {

	private boolean enabled;
	private boolean doNotRing;
	private ArrayList<SimRingLocData> simRingItems = new ArrayList<SimRingLocData>();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True when the other numbers are not rung while the user is on a call.
	 */
	public boolean isDoNotRing() {
		return doNotRing;
	}

	public void setDoNotRing(boolean doNotRing) {
		this.doNotRing = doNotRing;
	}

	public ArrayList<SimRingLocData> getSimRingItems() {
		return simRingItems;
	}

	public void setSimRingItems(ArrayList<SimRingLocData> simRingItems) {
		this.simRingItems = simRingItems;
	}
}
