package com.belrito.android.common.listener;

/**
 * This listener listens to session events meant to get back in calling activity
 * and update view (current call screen for example)
 * 
 */
public interface CallRecordingEventListener {
	/**
	 * Called when recording has started
	 */
	void onRecordingStarted();

	/**
	 * Called when recording has stopped
	 */
	void onRecordingStopped();

	/**
	 * Called when recording is paused
	 */
	void onRecordingPaused();

	/**
	 * Called when start, stop or pause fails
	 */
	void onRecordingActionFail();
}
