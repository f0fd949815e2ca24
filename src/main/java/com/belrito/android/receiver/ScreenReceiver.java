package com.belrito.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.service.WiFiWakeService;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class listens for screen's on/off state.
 *
 */
public class ScreenReceiver extends BroadcastReceiver {
	
	/**
	 * Single shared receiver. Create it only through getInstance() so that register and unregister
	 * always act on the same object.
	 */
	private static ScreenReceiver instance = null;
	
	private boolean isRegistered;	
	private volatile boolean isScreenOff;
	private ArrayList<ScreenStateListener> listeners;
	
	/**
	 * Constructor
	 */
	private ScreenReceiver() {
		// Uses reset() so that a new instance and an unregistered one start in the same state: not
		// registered, screen on, no listeners.
		reset();
	}

	/**
	 * Returns the instance of this singleton
	 * 
	 * @return  the instance
	 */
	public static ScreenReceiver getInstance() {
		if (instance == null) {
			synchronized (ScreenReceiver.class) {
				if (instance == null) {
					instance = new ScreenReceiver();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Registers this receiver to listen for SCREEN_ON and SCREEN_OFF intents.
	 * 
	 * @param ctx the context in which this is registered
	 */
	public void register(Context ctx) {
		// Repeated calls do nothing until unregister() clears the flag, so the receiver is
		// registered at most once.
		if (!isRegistered) {
			final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);
			ctx.registerReceiver(this, theFilter);
			isRegistered = true;
		}	
	}
	
	/**
	 * Unregisters this receiver from listening to screen intents.
	 * 
	 * @param  ctx the context in which this is unregistered
	 */
	public void unregister(Context ctx) {
		if (isRegistered) {  
			ctx.unregisterReceiver(this);
			// reset() also replaces the listener list, so every listener must be added again after
			// the next register().
			reset();
		}  
	}
	
	/**
	 * Adds a listener to this receiver.
	 * 
	 * @param listener the screen state listener to add
	 */
	public synchronized void addScreenStateListener(ScreenStateListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Returns if the screen is off.
	 * 
	 * @return true if the screen is off, false otherwise.
	 */
	public boolean isScreenOff() {
		return isScreenOff;
	}
	
	//
	// Private methods
	//
	private void reset() {
		isRegistered = false;	
		isScreenOff = false;
		listeners = new ArrayList<ScreenStateListener>();
	}
	
	//
	// Overriden Methods
	//
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast is handled on its own new thread, not on the thread that delivered it.
		// The synchronized notify methods run one at a time.
		new Thread() {
			@Override
			public void run() {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					notifyScreenOff(context);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					notifyScreenOn(context);
				}
			}
		}.start();
	}
	
	//
	// Private methods
	//
	private synchronized void notifyScreenOff(Context context) {
		// Set before the listeners run, so isScreenOff() already returns true inside their
		// callbacks.
		isScreenOff = true;
		for (int i = 0; i < listeners.size(); i++) {
			final ScreenStateListener theListener = listeners.get(i);
			if (theListener != null) {
				theListener.onScreenOff();
			}
		}
		
		// The wake alarm is started only while there is a live connection. The screen-on path
		// cancels it under the same check.
		if (ClientCommonApplication.getInstance().hasLiveConnection()) {
			WiFiWakeService.setAlarm(context);
		}
	}
	
	private synchronized void notifyScreenOn(Context context) {
		isScreenOff = false;
		
		// The wake alarm is cancelled before any listener hears of the screen-on event.
		if (ClientCommonApplication.getInstance().hasLiveConnection()) {
			WiFiWakeService.cancelAlarm(context);
		}
		
		for (int i = 0; i < listeners.size(); i++) {
			final ScreenStateListener theListener = listeners.get(i);
			if (theListener != null) {
				theListener.onScreenOn();
			}
		}
	}
}
