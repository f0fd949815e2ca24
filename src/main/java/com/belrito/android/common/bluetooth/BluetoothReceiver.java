package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.KeyEvent;

/**
 * BluetoothReceiver
 * Receives custom bluetooth events from Plantronics headsets and processes them,
 * then sends these processed actions to a BluetoothHandler for further processing
 *
 */
public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * An intent passes a filter only if every one of its categories is listed, so vendor events
     * tagged with these company-ID categories would not arrive without them. The annotation only
     * silences the API-level check and adds no runtime guard.
     */
    @TargetApi(11)
	public static IntentFilter createIntentFilter() {
    	// Filter in only the events we want to know about
    	IntentFilter btIntentFilter = new IntentFilter();
    	// vendor-specific headset event categories
    	btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
    	btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.63");
    	btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.138");
    	btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    	btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    	btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    	btIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
    	btIntentFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
    	btIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    	btIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
    	btIntentFilter.addAction(Intent.ACTION_CALL_BUTTON);
    	return btIntentFilter;
    }
    
	/* 
	 * Communication with the BluetoothHandler is done by sending messages of a given "type"
	 * (e.g. call button up/down or headset conneting/disconnecting)
	 * The string sent along with the message should be a description text to display to the
	 * user depending on the level of logging required
	 */
	private BluetoothHandler handler;

	/**
	 * Must not be null: every event is posted through it without a check.
	 */
	public BluetoothReceiver(BluetoothHandler btHandler) {
		handler = btHandler;
	}
	
	/**
	 * Receive Intent w/ BT data and process it.  If a media key Intent was handled it should not be passed to
	 * any other application, so we abortBroadcast().
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stays ACTION_UNKNOWN for every status action except ACL connect and disconnect; the
		// handler only logs those.
		int handlerActionCode = BluetoothHandler.ACTION_UNKNOWN;
		final String intentAction = intent.getAction();

		// Short-circuit for Plantronics devices
		if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
			// Builds the message corresponding to the received event parameters
			PlantronicsReceiver pr = new PlantronicsReceiver();
			PlantronicsXEventMessage message = pr.generateMessageFromEvent(intent);
			if (message != null) {
				Message msg = handler.obtainMessage(message.toActionCode(), message.toString());
				handler.sendMessage(msg);
				// Returning here skips both branches below, so a decoded vendor event is sent once
				// and never also as a system message.
				return;
			}
			// message is null for types that we ignore; they are reported as a system message below
		}

		// process MEDIA_BUTTON actions
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
			final KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			String message = "Bluetooth Media Key message\nfrom " + getDeviceName(intent) + "\n";
			// Without a KeyEvent the intent is neither forwarded nor aborted. With one, the
			// broadcast is aborted for any key code, including those the switch ignores.
			if (key != null) {
				final int action = key.getAction();
				final int keyCode = key.getKeyCode();
				message = message + "BluetoothReceiver received " + getButtonName(keyCode)
						+ " Action: " + getActionStringRepresentation(action);

				switch (keyCode) {
				case KeyEvent.KEYCODE_CALL:
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					// Only the DOWN and UP edges are forwarded. The handler times the gap between
					// them to tell a click from a long press.
					if (action == KeyEvent.ACTION_DOWN) {
						sendMessage(BluetoothHandler.ACTION_BUTTON_CALL_DOWN, message);
					} else if (action == KeyEvent.ACTION_UP) {
						sendMessage(BluetoothHandler.ACTION_BUTTON_CALL_UP, message);
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					// Volume keys forward only the DOWN edge; their UP is dropped.
					if (action == KeyEvent.ACTION_DOWN) {
						sendMessage(BluetoothHandler.ACTION_BUTTON_VOLUME_UP, message);
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						sendMessage(BluetoothHandler.ACTION_BUTTON_VOLUME_DOWN, message);
					}
					break;
				}

				// remove the Intent Broadcast so other applications don't handle it
				this.abortBroadcast();
			}
		}
		else { // other bluetooth status broadcast messages 
			// A vendor event that decoded to null also lands here and is sent with ACTION_UNKNOWN.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
				handlerActionCode = BluetoothHandler.ACTION_HEADSET_CONNECTED;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
				handlerActionCode = BluetoothHandler.ACTION_HEADSET_DISCONNECTED;
			}
			String message = "BluetoothReceiver received system message\nfrom " + getDeviceName(intent) + "\nEvent:\n" + intentAction;
			Message msg = handler.obtainMessage(handlerActionCode, message);
			handler.sendMessage(msg);
		}
	}


	private void sendMessage(int actionCode, String message) {
		Message msg = handler.obtainMessage(actionCode, message);
		handler.sendMessage(msg);
	}
	
	private String getActionStringRepresentation(int action) {
		return action == KeyEvent.ACTION_UP ? "ACTION_UP" : action == KeyEvent.ACTION_DOWN ? "ACTION_DOWN"
				: action == KeyEvent.ACTION_MULTIPLE ? "ACTION_MULTIPLE" : "UNKOWN: " + action;
	}

	private String getButtonName(int keyCode) {
		String btnName = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "VOLUME_UP"
				: keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? "VOLUME_DOWN"
						: (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) ? "HEADSETHOOK"
								: "UNKOWN: " + keyCode;
		return btnName;
	}
	
	private String getDeviceName(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    // Null when the intent has no device extra; the log text then reads "null".
	    return device != null ? device.getName() : null;
	}
}
