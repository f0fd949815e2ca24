package com.belrito.android.common.sip;

/**
 * The user's answer to a remote request to upgrade a call to video.
 */
public interface VideoUpgradeListener {

	void acceptVideoUpgrade();

	void rejectVideoUpgrade();
}
