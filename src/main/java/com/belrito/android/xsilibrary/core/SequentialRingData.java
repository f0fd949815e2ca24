/*
 * Holds the sequential ring settings that XsiParser reads: how the base location is rung first,
 * and the further numbers in the order they are listed.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's sequential ring service: the base location settings and the numbers rung in turn.
 */
public class SequentialRingData {

	private boolean ringBaseLocationFirst;
	/**
	 * 0 when the answer lacks the element or its text is not an integer.
	 */
	private int baseLocationNumberOfRings;
	/**
	 * Like the other flags, true only when the server text is "true", ignoring case.
	 */
	private boolean continueIfBaseLocationIsBusy;
	private boolean callerMayStopSearch;
	/**
	 * Filled in document order from every location element of the answer. There is no setter, so
	 * callers add to this same list and it is never replaced.
	 */
	private ArrayList<SimRingLocData> locations = new ArrayList<SimRingLocData>();

	public boolean isRingBaseLocationFirst() {
		return ringBaseLocationFirst;
	}

	public void setRingBaseLocationFirst(boolean ringBaseLocationFirst) {
		this.ringBaseLocationFirst = ringBaseLocationFirst;
	}

	public int getBaseLocationNumberOfRings() {
		return baseLocationNumberOfRings;
	}

	public void setBaseLocationNumberOfRings(int baseLocationNumberOfRings) {
		this.baseLocationNumberOfRings = baseLocationNumberOfRings;
	}

	public boolean isContinueIfBaseLocationIsBusy() {
		return continueIfBaseLocationIsBusy;
	}

	public void setContinueIfBaseLocationIsBusy(boolean continueIfBaseLocationIsBusy) {
		this.continueIfBaseLocationIsBusy = continueIfBaseLocationIsBusy;
	}

	public boolean isCallerMayStopSearch() {
		return callerMayStopSearch;
	}

	public void setCallerMayStopSearch(boolean callerMayStopSearch) {
		this.callerMayStopSearch = callerMayStopSearch;
	}

	public ArrayList<SimRingLocData> getLocations() {
		return locations;
	}
}
