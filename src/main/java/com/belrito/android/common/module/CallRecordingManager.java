/*
 * Tracks call recording for the current call. setMode normalises the server's recording mode.
 * Start, stop, pause and resume record the requested action before calling the native layer. The
 * on* callbacks pass through checkResponse, which updates isRecording and isPaused and informs the
 * listener only when the response is accepted; a mismatch resets state, latches recordingFailed
 * and reports onRecordingActionFail. Only a later init clears that latch.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.CallRecordingEventListener;
import com.belrito.android.utils.Log;

import java.io.StringReader;

import org.belrito.common.application.ClientCommonApplication;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Call Recording Manager
 * 
 */

public class CallRecordingManager {
	// Static variables
	public static final String MODE_NEVER = "never";
	/**
	 * setMode stores these exact constants, so checkResponse can compare mode against them by
	 * reference.
	 */
	public static final String MODE_ALWAYS = "always";
	public static final String MODE_ALWAYS_WITH_PAUSE_RESUME = "always-pause-resume";
	public static final String MODE_ON_DEMAND = "on-demand";
	public static final String MODE_ON_DEMAND_WITH_UI = "on-demand-user-start";

	/**
	 * Codes kept in requested_action and passed by each callback to checkResponse; resumeRecording
	 * requests ACTION_START.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_START = 1;
	public static final int ACTION_STOP = 2;
	public static final int ACTION_PAUSE = 3;
	public static final int ACTION_RESUME = 4;

	// Logger
	private static final String TAG = Log
			.getTagClient(CallRecordingManager.class);

	// Instance
	private static CallRecordingManager instance = null;

	// Class fields
	private String mode = MODE_NEVER;

	private int requested_action = ACTION_NONE;

	public static CallRecordingManager getInstance() {
		if (instance == null) {
			instance = new CallRecordingManager();
		}

		return instance;
	}

	private CallRecordingEventListener listener = null;

	private boolean isRecording = false;

	private boolean isPaused = false;

	private boolean recordingFailed = false;

	private CallRecordingManager() {
		Log.started(TAG, "CallRecordingManager()#");
	}

	public void init() {
		requested_action = ACTION_NONE;
		isRecording = false;
		isPaused = false;
		recordingFailed = false;
	}

	public void setMode(String mode) {
		// Matching ignores case; null, empty or "never" gives MODE_NEVER, while a non-empty
		// unknown string leaves the current mode unchanged.
		if (!TextUtils.isEmpty(mode) && !mode.equalsIgnoreCase(MODE_NEVER)) {
			if (mode.equalsIgnoreCase(MODE_ALWAYS)) {
				this.mode = MODE_ALWAYS;
			} else if (mode.equalsIgnoreCase(MODE_ALWAYS_WITH_PAUSE_RESUME)) {
				this.mode = MODE_ALWAYS_WITH_PAUSE_RESUME;
			} else if (mode.equalsIgnoreCase(MODE_ON_DEMAND)) {
				this.mode = MODE_ON_DEMAND;
			} else if (mode.equalsIgnoreCase(MODE_ON_DEMAND_WITH_UI)) {
				this.mode = MODE_ON_DEMAND_WITH_UI;
			}
		} else {
			this.mode = MODE_NEVER;
		}
	}

	public String getMode() {
		return mode;
	}

	public void setCallRecordingEventListener(
			CallRecordingEventListener listener) {
		this.listener = listener;
	}

	public boolean isCallRecordingEnabled() {
		UCConfiguration config = ClientCommonApplication.getInstance()
				.getUCConfiguration();

		// Needs both the configuration flag and a mode other than never; with no configuration
		// loaded it returns false.
		return (config != null && config.isCallRecordingEnabled() && !MODE_NEVER
				.equals(mode));
	}

	private void setRequestedAction(int action) {
		requested_action = action;
	}

	/**
	 * Returns true when the response should be applied. After startRecording, onRecordingStarted
	 * passes but onRecordingStopped fails. With nothing requested, any response passes except a
	 * stop in the two always modes. A matched request is not cleared, so repeats of that action
	 * also pass. Failure is latched only when a listener is set; otherwise the response is just
	 * refused.
	 */
	private boolean checkResponse(int response_action) {
		boolean allowed = false;

		if (!recordingFailed) {
			if (requested_action == ACTION_NONE) {
				if ((mode == MODE_ALWAYS_WITH_PAUSE_RESUME || mode == MODE_ALWAYS)
						&& response_action == ACTION_STOP) {
					if (listener != null) {
						init();
						recordingFailed = true;

						listener.onRecordingActionFail();
					}
				} else {
					allowed = true;
				}
			} else {
				if (requested_action != response_action) {
					if (listener != null) {
						init();
						recordingFailed = true;

						listener.onRecordingActionFail();
					}
				} else {
					allowed = true;
				}
			}
		}

		return allowed;
	}

	public void startRecording() {
		setRequestedAction(ACTION_START);

		ClientCommonApplication.getInstance().getTPJniManager().StartCallRecording(0);
	}

	public void onRecordingStarted() {
		if (checkResponse(ACTION_START)) {
			isRecording = true;
			isPaused = false;

			if (listener != null) {
				listener.onRecordingStarted();
			}
		}
	}

	public void stopRecording() {
		setRequestedAction(ACTION_STOP);

		ClientCommonApplication.getInstance().getTPJniManager().StopCallRecording(0);
	}

	public void onRecordingStopped() {
		if (checkResponse(ACTION_STOP)) {
			isRecording = false;
			isPaused = false;

			if (listener != null) {
				listener.onRecordingStopped();
			}
		}
	}

	public void pauseRecording() {
		setRequestedAction(ACTION_PAUSE);

		ClientCommonApplication.getInstance().getTPJniManager().PauseCallRecording(0);
	}

	public void onRecordingPaused() {
		if (checkResponse(ACTION_PAUSE)) {
			// Paused still counts as recording; isPaused tells the two states apart.
			isRecording = true;
			isPaused = true;

			if (listener != null) {
				listener.onRecordingPaused();
			}
		}
	}

	public void resumeRecording() {
		// Because this requests ACTION_START, only an onRecordingStarted response passes
		// checkResponse after a resume, and that callback clears isPaused.
		setRequestedAction(ACTION_START);

		ClientCommonApplication.getInstance().getTPJniManager().ResumeCallRecording(0);
	}

	public boolean isRecording() {
		return isRecording;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void onCallRecordingModeChanged(String xmlString) {
		String value = parseCallRecordingXmlResponse(xmlString);
		setMode(value);
	}

	/**
	 * Returns the text of a callRecordingMode element seen after a CallRecordingModeEvent start
	 * tag, else null. For example, that root wrapping callRecordingMode "always" yields "always".
	 * Any exception, including from a null input, also yields null, which setMode turns into
	 * MODE_NEVER.
	 */
	private String parseCallRecordingXmlResponse(String xmlString) {
		String value = null;

		try {
			// Re-decodes the string's bytes, taken in the platform default charset, as UTF-8.
			xmlString = new String(xmlString.getBytes(), "utf-8");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlString));
			int eventType = xpp.getEventType();

			boolean bProperXml = false;
			String currentTag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();

					if ("CallRecordingModeEvent".equals(currentTag)) {
						bProperXml = true;
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					// Clearing on every end tag means only text directly inside callRecordingMode
					// is taken, not whitespace after its closing tag.
					currentTag = null;

				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && "callRecordingMode".equals(currentTag)) {
						value = xpp.getText();
					}

				}

				eventType = xpp.next();
			}

			if (!bProperXml) {
				value = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot parse call recording mode", ex);
			value = null;
		}

		Log.d(TAG, "parseCallRecordingXmlResponse#finished");

		return value;
	}

}
