package com.belrito.android.common.bluetooth;

/**
 * BluetoothEventsListener
 * Interface for communicating Call Button press events
 * Used on both BluetoothReceiver and BluetoothHandler classes
 *
 */
public interface BluetoothEventsListener {
	
	/**
	 * When the BT Call button is pressed
	 * 
	 */
	public void onBluetoothCallButtonPressed();
	
	/**
	 * When the BT Call button is long-pressed
	 * 
	 */
	public void onBluetoothCallButtonLongPressed();

}
