package com.belrito.android.xsilibrary.core;

/**
 * State of one of the simple call settings (do not disturb, the call forwardings, remote office,
 * calling line id blocking). Fields a setting does not have stay at their defaults.
 */
public class CallForwardData {

	private boolean active;
	private String forwardNumber;
	private boolean ringSplash;
	private int nbRings;

	public CallForwardData(boolean active, String forwardNumber, boolean ringSplash, int nbRings) {
		this.active = active;
		this.forwardNumber = forwardNumber;
		this.ringSplash = ringSplash;
		this.nbRings = nbRings;
	}

	public boolean isActive() {
		return active;
	}

	public String getForwardNumber() {
		return forwardNumber;
	}

	public boolean isRingSplashEnabled() {
		return ringSplash;
	}

	public int getNbRings() {
		return nbRings;
	}
}
