package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * PlantronicsReceiver
 * Decodes Plantronics vendor-specific headset events
 * 
 */
class PlantronicsReceiver { 

	private static Map<Integer, String> LANGUAGE_CODE_LOOKUP = getLanguageCodeLookup(); 
	public static final int POWER      = 0x01;
	public static final int HOOK       = 0x02;
	public static final int TALK       = 0x03;
	public static final int VOLUME_UP  = 0x04;
	public static final int VOLUME_DOWN = 0x05;
	public static final int MUTE = 0x06;
	public static final int PLAY = 0x07;
	public static final int PAUSE = 0x08;
	public static final int FORWARD = 0x09;
	public static final int REWIND = 0x0A;
	public static final int NEXT = 0x0B;
	public static final int PREVIOUS = 0x0C;
	public static final int STOP = 0x0D;

	private static int A2DP = 0x0010,
	AVRCP = 0x0020,
	HFP = 0x0040,
	HSP = 0x0080,
	NEO = 0x0100,
	CASIRA = 0x0200,
	TURBO_BASE = 0x0400,
	DONGLE = 0x0800;

	/**
	 * This order fixes the deviceProfile-N numbering.
	 */
	private static int[] PROFILE_ARRAY = new int[]{A2DP, AVRCP, HFP, HSP, NEO, CASIRA, TURBO_BASE, DONGLE};
	/**
	 * Static initializers run in textual order. This lookup must stay below the flag fields, or it
	 * would be built while they are still 0.
	 */
	private static Map<Integer, String> PROFILE_LOOKUP = getProfileLookup(); 
	private static Map<Integer, String> CODEC_LOOKUP = getCodecLookup();
	private static Map<Integer, String> AUDIOSTATE_LOOKUP = getAudioStateLookup();
	private static Map<Integer, String> BUTTON_LOOKUP = getButtonIdLookup();

	/*
	 * The method creates a PlantronicsXEventMessage object based
	 * on the bluetooth broadcast intent with encoded event details
	 */
	PlantronicsXEventMessage generateMessageFromEvent(Intent intent) {
		Bundle eventExtras = intent.getExtras();
		// Assumes the intent carries extras holding an Object[] whose first entry is the event
		// name. Each branch below casts later entries to fixed types, so a different type throws
		// ClassCastException.
		Object[] args = (Object[])eventExtras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
		String eventName = (String)args[0];

		PlantronicsXEventMessage m = new PlantronicsXEventMessage(eventName);

		// Audio events: the status value encodes microphone gain, speaker gain,
		// and (for larger values) the audio direction and codec
		if (PlantronicsXEventMessage.AUDIO_EVENT.equals(eventName)) {
			Integer audioStatus = (Integer)args[1];	
			
			// gainMicrophone
			int micGain = audioStatus % 100;
			m.addProperty("microphoneGain", (micGain > 0) ? micGain : "muted");
			
			// gainSpeaker
			int speakerGain = 0;
			// At 100 or less there is no speaker part. Exactly 100 gives micGain 0 and speakerGain
			// 0, so both read "muted".
			if (audioStatus > 100) {
				speakerGain = (audioStatus - micGain)/100 % 100;
			}
			m.addProperty("speakerGain", (speakerGain > 0) ? speakerGain : "muted");
			
			// audio status: codec and mic direction
			if (audioStatus >= 10000) {
				int micDirection = (audioStatus - (micGain + 100*speakerGain))/10000 % 10;
				m.addProperty("direction", micDirection == 0 ? "hostDevice" : "otherDevice");
				
				int codec = audioStatus / 100000;
				// A codec digit outside 1–5 stores null.
				m.addProperty("codec", CODEC_LOOKUP.get(codec));
			}
		} else if (PlantronicsXEventMessage.VOCALYST_EVENT.equals(eventName)) {
			// Vocalyst phone call, carries the string to be dialed
			m.addProperty("dialString", args[1]);
		} else if (PlantronicsXEventMessage.A2DP_EVENT.equals(eventName)) {
			// A2DP disabled / enabled info
			m.addProperty("A2DP", (((Integer)args[1]) == 0 ? "off" : "on"));
		} else if (PlantronicsXEventMessage.SENSOR_STATUS_EVENT.equals(eventName)) {
			// Sensor values arrive as "name=value" pairs
			for (int i = 1; i < args.length; i++) {
				String sensorValPair = (String) args[i];
				String[] nameVal = sensorValPair.split("=");
				// Pairs with no "=" or with more than one are dropped. "a=" splits to a single
				// element and is dropped too.
				if (nameVal != null && nameVal.length == 2) {
					m.addProperty(nameVal[0], nameVal[1]);
				}
			}
		} else if (PlantronicsXEventMessage.USER_AGENT_EVENT.equals(eventName)) {
			// Identification of the headset
			m.addProperty("manufacturerID", args[1]);
			// This event needs at least six arguments, indexes 0 to 5.
			m.addProperty("productID", args[2]);
			m.addProperty("usbPID", args[3]);
			m.addProperty("firmwareID", args[4]);
			m.addProperty("serialNumber", args[5]);
		} else if (PlantronicsXEventMessage.LANG_EVENT.equals(eventName)) {
			// Only Integer arguments can match these keys. Codes not in the table store null.
			m.addProperty("language", LANGUAGE_CODE_LOOKUP.get(args[1]));
		} else if (PlantronicsXEventMessage.BATTERY_EVENT.equals(eventName)) {
			// Battery level information
			Integer chargeLevel = (Integer) args[1];
			Integer numberOfLevels = (Integer) args[2];
			Integer minutesOfTalkTime = (Integer) args[3];
			Integer isCharging = (Integer) args[4];
			m.addProperty("level", chargeLevel);
			// Any value other than 1 reads as "false".
			m.addProperty("charging", (isCharging == 1) ? "true" : "false");
			m.addProperty("minutesOfTalkTime", minutesOfTalkTime);
			m.addProperty("numLevels", numberOfLevels);
		} else if (PlantronicsXEventMessage.CONNECTED_EVENT.equals(eventName)) {
			// Arguments come in pairs per connected device: the device name
			// followed by a set of combined profile flags
			for (int i = 1; i < args.length; i++) {
				String deviceName = (String) args[i];
				m.addProperty("connectedDeviceName", deviceName);
				
				// process the flags for the connected device profile
				Integer profiles = (Integer) args[++i];
				// Numbering restarts for each device. Example: flags 0x0060 give deviceProfile-1 =
				// AVRCP and deviceProfile-2 = HFP, in PROFILE_ARRAY order.
				int profileCount = 1;
				for (int p : PROFILE_ARRAY) {
					if ((p & profiles) != 0) {
						m.addProperty("deviceProfile-"+profileCount, PROFILE_LOOKUP.get(p));
						profileCount++;
					}
				}
			}
			
			
		} else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(eventName)) {
			Integer buttonId = (Integer) args[1];
			Integer pressType = (Integer) args[2];
			
			m.addProperty("buttonId", buttonId);
			m.addProperty("buttonName", BUTTON_LOOKUP.get(buttonId));
			m.addProperty("pressType", pressType);
		} else if (PlantronicsXEventMessage.DON_EVENT.equals(eventName) || PlantronicsXEventMessage.DOFF_EVENT.equals(eventName)) {
			// don/doff events carry no extra properties
		} else {
			// not a message type we care about
			m = null;
		}
		return m;
	}

	/**
	 * Limited lookup table for language codes to enable more readable logging
	 */
	private static Map<Integer, String> getLanguageCodeLookup() {
		Map<Integer, String> languageCodes = new HashMap<Integer, String>();
		languageCodes.put(0x409, "en_US");
		languageCodes.put(0x809, "en_GB");  
		languageCodes.put(0x411, "ja_JP");
		languageCodes.put(0x416, "pt_BR");
		languageCodes.put(0x816, "pt_PT");
		languageCodes.put(0x40C, "fr_FR");
		languageCodes.put(0x80A, "es_MX");
		return Collections.unmodifiableMap(languageCodes);
	}

	/**
	 * Lookup table for profile codes to enable more readable logging
	 */
	private static Map<Integer, String> getProfileLookup() {
		Map<Integer, String> profileNames = new HashMap<Integer, String>();
		profileNames.put(A2DP, "A2DP");
		profileNames.put(AVRCP, "AVRCP");
		profileNames.put(HFP, "HFP");
		profileNames.put(HSP, "HSP");
		profileNames.put(NEO, "NEO");
		profileNames.put(CASIRA, "CASIRA");
		profileNames.put(TURBO_BASE, "TURBO_BASE");
		profileNames.put(DONGLE, "DONGLE");

		return Collections.unmodifiableMap(profileNames);
	}

	/**
	 * Lookup table for Codec codes to enable more readable logging
	 */
	private static Map<Integer, String> getCodecLookup() {
		Map<Integer, String> codecNames = new HashMap<Integer, String>();
		codecNames.put(0x01, "CVSD");
		codecNames.put(0x02, "G.726");
		codecNames.put(0x03, "G.722");
		codecNames.put(0x04, "mSBC");
		codecNames.put(0x05, "A2DP");
		return Collections.unmodifiableMap(codecNames);
	}

	/**
	 * Lookup table for audio state codes to enable more readable logging
	 */
	private static Map<Integer, String> getAudioStateLookup() {
		Map<Integer, String> audioStateNames = new HashMap<Integer, String>();
		audioStateNames.put(0x0B, "connecting");
		audioStateNames.put(0x0C, "connected");
		audioStateNames.put(0x0A, "disconnected");
		return Collections.unmodifiableMap(audioStateNames);
	}

	/**
	 * Lookup table for button IDs
	 */
	private static Map<Integer, String> getButtonIdLookup() {
		Map<Integer, String> buttonNames = new HashMap<Integer, String>();
		buttonNames.put(0X01, "power");
		buttonNames.put(0X02, "hook");
		buttonNames.put(0X03, "talk");
		buttonNames.put(0X04, "volume up");
		buttonNames.put(0X05, "volume down");
		buttonNames.put(0X06, "mute");
		buttonNames.put(0X07, "play");
		buttonNames.put(0X08, "pause");
		buttonNames.put(0X09, "forward");
		buttonNames.put(0X0A, "rewind");
		buttonNames.put(0X0B, "next");
		buttonNames.put(0X0C, "previous");
		buttonNames.put(0X0D, "stop");

		return Collections.unmodifiableMap(buttonNames);
	}
}
