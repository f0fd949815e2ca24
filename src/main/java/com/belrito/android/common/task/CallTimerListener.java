package com.belrito.android.common.task;

/**
 * Receives the call clock from a CallTimerTask.
 */
public interface CallTimerListener {

	/**
	 * Called on the timer thread with the elapsed call time as "mm:ss".
	 */
	void onTimeChanged(String clockTime);
}
