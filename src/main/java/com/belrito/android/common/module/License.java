/*
 * Holds two licence flags, audio and video, both false until set; a plain value holder with no
 * rule linking the two.
 */
package com.belrito.android.common.module;

public class License {

	/**
	 * audio is available.
	 */
	private boolean isAudioEnabled;
	/**
	 * Video is available.
	 */
	private boolean isVideoEnabled;

	public boolean isAudioEnabled() {
		return isAudioEnabled;
	}

	public void setAudioEnabled(boolean isAudioEnabled) {
		this.isAudioEnabled = isAudioEnabled;
	}

	public boolean isVideoEnabled() {
		return isVideoEnabled;
	}

	public void setVideoEnabled(boolean isVideoEnabled) {
		this.isVideoEnabled = isVideoEnabled;
	}

}
