package com.belrito.android.common.bluetooth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PlantronicsXEventMessage
 * One decoded Plantronics vendor-specific headset event (XEvent): its name and properties
 *
 */
public class PlantronicsXEventMessage {

	/*
	 * XEvent names, as sent in the first argument of the vendor-specific headset event
	 */
	public static final String AUDIO_EVENT = "AUDIO";
	public static final String VOCALYST_EVENT = "VOCALYST";
	public static final String A2DP_EVENT = "A2DP";
	public static final String SENSOR_STATUS_EVENT = "SENSORSTATUS";
	public static final String USER_AGENT_EVENT = "USER-AGENT";
	public static final String LANG_EVENT = "LANG";
	public static final String BATTERY_EVENT = "BATTERY";
	public static final String CONNECTED_EVENT = "CONNECTED";
	public static final String BUTTON_EVENT = "BUTTON";
	public static final String DON_EVENT = "DON";
	public static final String DOFF_EVENT = "DOFF";

	/**
	 * Press type of a BUTTON event that means the button was held
	 */
	private static final int LONG_PRESS = 2;

	private final String eventType;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public PlantronicsXEventMessage(String eventType) {
		this.eventType = eventType;
	}

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Maps the event to a BluetoothHandler action: the talk or hook button gives a call press, or a
	 * call long press when held. Every other event is ACTION_UNKNOWN, which the handler only logs.
	 */
	public int toActionCode() {
		if (BUTTON_EVENT.equals(eventType)) {
			Object buttonId = properties.get("buttonId");
			if (Integer.valueOf(PlantronicsReceiver.TALK).equals(buttonId)
					|| Integer.valueOf(PlantronicsReceiver.HOOK).equals(buttonId)) {
				return Integer.valueOf(LONG_PRESS).equals(properties.get("pressType"))
						? BluetoothHandler.ACTION_BUTTON_CALL_LONG_PRESS : BluetoothHandler.ACTION_BUTTON_CALL_PRESS;
			}
		}
		return BluetoothHandler.ACTION_UNKNOWN;
	}

	@Override
	public String toString() {
		return "Plantronics XEvent " + eventType + " " + properties;
	}
}
