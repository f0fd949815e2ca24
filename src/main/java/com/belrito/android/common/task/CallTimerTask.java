package com.belrito.android.common.task;

import java.util.Locale;
import java.util.TimerTask;

/**
 * Counts the call's seconds. Scheduled once per second, each run reports the current count as
 * "mm:ss" and then advances it; the first run reports "00:00". Minutes go past 59 (e.g. "75:03").
 */
public class CallTimerTask extends TimerTask {

	private final CallTimerListener listener;
	private volatile int currentCount;

	public CallTimerTask(CallTimerListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the elapsed seconds, so the next run shows this value.
	 */
	public void resetCurrentCount(int seconds) {
		currentCount = seconds;
	}

	@Override
	public void run() {
		int count = currentCount;
		currentCount = count + 1;
		listener.onTimeChanged(String.format(Locale.US, "%02d:%02d", count / 60, count % 60));
	}
}
