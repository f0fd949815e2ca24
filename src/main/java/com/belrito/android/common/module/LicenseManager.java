package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manage the license of the client.
 */
public class LicenseManager {

	private static final String TAG = Log.getTagClient(LicenseManager.class);

	private static LicenseManager instance;

	public static LicenseManager getInstance() {

		if (instance == null) {
			instance = new LicenseManager();
		}

		return instance;
	}

	private License license;

	private LicenseManager() {
		Log.started(TAG, "LicenseManager()#");
		this.license = new License();
	}

	/**
	 * Set the license
	 * 
	 * @param license
	 */
	public void setLicense(String license) {
		// Names match case-insensitively and exactly. A string that contains the product name but
		// matches none of the three leaves the previous flags as they were. Anything else resets
		// both flags to false.
		if (!TextUtils.isEmpty(license) && license.toLowerCase().contains("broadtouch business communicator mobile")) {
			if (license.equalsIgnoreCase("broadtouch business communicator mobile")) {
				this.license.setAudioEnabled(false);
				this.license.setVideoEnabled(false);
			} else if (license.equalsIgnoreCase("broadtouch business communicator mobile - audio")) {
				this.license.setAudioEnabled(true);
				this.license.setVideoEnabled(false);
			} else if (license.equalsIgnoreCase("broadtouch business communicator mobile - video")) {
				this.license.setAudioEnabled(true);
				this.license.setVideoEnabled(true);
			}
		} else {
			this.license = new License();
		}
	}

	/**
	 * Check the audio call feature license
	 * 
	 * @return true if audio feature is licensed.
	 */
	public boolean isAudioLicensed() {
		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();
		// A video license also grants audio, matching setLicense, which enables both for it.
		return config != null
				&& config.isAudioEnabled()
				&& (license.isAudioEnabled() || license.isVideoEnabled());
	}

	/**
	 * Check the video call feature license
	 * 
	 * @return true if video feature is licensed.
	 */
	public boolean isVideoLicensed() {
		// Unlike the other checks, this reads the shared preference and not UCConfiguration.
		return UCSharedPreference.isVideocallEnabled()
				&& license.isVideoEnabled();
	}

	/**
	 * Instant messaging chat feature license
	 * 
	 * @return true if chat feature is licensed.
	 */
	public boolean isChatLicensed() {
		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();
		return config != null && config.isChatEnabled()
				&& (isXMPPEnabled() || isSipSimpleEnabled());
	}

	public boolean isXMPPEnabled() {
		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();
		// The chat type must equal "xmpp" exactly in lowercase, and XMPP credentials must be
		// present.
		return config != null
				&& config.getChatType()
						.equals("xmpp")
				&& config.hasXmppCredentials();
	}

	public boolean isSipSimpleEnabled() {
		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();
		return config != null
				&& config.getChatType().equals(
						"sipsimple")
				&& config.hasSipCredentials();
	}

	/**
	 * group chat feature license
	 * 
	 * @return true if group chat feature is licensed.
	 */
	public boolean isGroupChatLicensed() {

		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();

		// Group chat is offered only over XMPP, never over SIP SIMPLE.
		return isXMPPEnabled() && config != null && config.areRoomsEnabled();
	}

	/**
	 * Call log feature license
	 * 
	 * @return true if call log feature is licensed.
	 */
	public boolean isCallogsLicensed() {
		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();
		return config != null && config.isCallLogsEnabled();
	}
}
