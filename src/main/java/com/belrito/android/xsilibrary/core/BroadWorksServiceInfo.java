/*
 * Holds six independent yes/no flags describing which services a user account offers, filled
 * through setters and read through the matching has getters. Every flag starts false until set,
 * and no setter touches any other flag.
 */
package com.belrito.android.xsilibrary.core;

public class BroadWorksServiceInfo {

	private boolean	hasRemoteOffice;
	
	private boolean	hasMobility;
	
	private boolean	hasVoiceMail;
	
	private boolean	hasAnywhereService;

	/**
	 * Set separately from the service flag above, and the class does not tie the two together: the
	 * active-location flag can be true while this one stays false, so callers decide how they
	 * relate.
	 */
	private boolean	hasAnywhereLocations;
	
	private boolean hasAnywhereActiveLocation;
	
	public boolean hasRemoteOffice() {
		return hasRemoteOffice;
	}

	public void setHasRemoteOffice(boolean hasRemoteOffice) {
		this.hasRemoteOffice = hasRemoteOffice;
	}

	public boolean hasMobility() {
		return hasMobility;
	}

	public void setHasMobility(boolean hasMobility) {
		this.hasMobility = hasMobility;
	}

	public boolean hasVoiceMail() {
		return hasVoiceMail;
	}

	public void setHasVoiceMail(boolean hasVoiceMail) {
		this.hasVoiceMail = hasVoiceMail;
	}

	public boolean hasAnywhereService() {
		return hasAnywhereService;
	}

	public void setHasAnywhereService(boolean hasAnywhereService) {
		this.hasAnywhereService = hasAnywhereService;
	}

	public boolean hasAnywhereLocations() {
		return hasAnywhereLocations;
	}

	public void setHasAnywhereLocations(boolean hasAnywhereLocations) {
		this.hasAnywhereLocations = hasAnywhereLocations;
	}

	public boolean hasAnywhereActiveLocation() {
		return hasAnywhereActiveLocation;
	}

	public void setHasAnywhereActiveLocation(boolean hasAnywhereActiveLocation) {
		this.hasAnywhereActiveLocation = hasAnywhereActiveLocation;
	}
	
}
