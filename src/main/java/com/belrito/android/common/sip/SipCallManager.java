package com.belrito.android.common.sip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.RoomCall;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Receives native SIP call events and keeps the calls in a CallInfoHolder. At most
 * MAX_SUPPORTED_CALLS_COUNT calls exist at once, and currentCallId marks the one the UI acts on.
 * Results are forwarded to one UI listener, which may be null.
 */
public class SipCallManager implements SipCallJniCallbacks {

	public static final String TAG = Log.getTagClient(SipCallManager.class);
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	/**
	 * Means no call is selected. It is also passed to transferCall as "no second call" and used as
	 * the default transfer-talk-first id.
	 */
	private static final int NO_CURRENT_CALL_ID = -1;
	private static final int MAX_SUPPORTED_CALLS_COUNT = 2;
	/**
	 * Delay in milliseconds before each room pin is dialed.
	 */
	private static final int CONFERENCE_PIN_WAIT = 3000;

	private ClientCommonApplication app;

	private TPJniManager jniManager;

	private CallInfoHolder callHolder;

	private int currentCallId = NO_CURRENT_CALL_ID;
	// Incoming calls answered with video, until the native layer confirms the answer.
	private final List<Integer> videoAcceptedCallIds = Collections.synchronizedList(new ArrayList<Integer>());

	private Ringtone ringtone;

	private CallTonePlayer callTonePlayer;

	private Vibrator vibrator;

	private SipEventsListener sipEventsListener;

	private OperationListener holdListener;



	public SipCallManager() {
		app = ClientCommonApplication.getInstance();
		callHolder = new CallInfoHolder();
		jniManager = app.getTPJniManager();
		vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Validate if the call manager has open calls
	 *
	 * @return true if there is at least one open call
	 */
	public synchronized boolean isCurrentlyCalling() {
		return !this.callHolder.getCallsList().isEmpty();
	}

	public void setUIListener(SipEventsListener sipEventsListener) {
		this.sipEventsListener = sipEventsListener;
	}

	/**
	 * Clears the listener only if it is the registered one. A screen being torn down then cannot
	 * remove the listener of a newer screen.
	 */
	public void removeUIListener(
			SipEventsListener sipEventsListener) {
		if (this.sipEventsListener != null
				&& this.sipEventsListener.equals(sipEventsListener)) {
			Log.d(TAG, "[videocall] removeUIListener hash: "
					+ sipEventsListener.hashCode());
			this.sipEventsListener = null;
		}
	}

	/**
	 * Start to produce vibration alert about incoming call.
	 */
	public void startVibrate() {
		// In the Vibrator pattern the first value is a delay, then values alternate between on and
		// off. Here that is wait 100 ms, vibrate 10 ms, pause 100 ms, vibrate 100 ms. Repeat index
		// 0 loops from the start until cancelVibrate.
		this.vibrator.vibrate(new long[] { 100, 10, 100, 100 }, 0);
	}

	/**
	 * Stop the vibration alert.
	 */
	public void cancelVibrate() {
		if (this.vibrator != null) {
			this.vibrator.cancel();
		}
	}

	/**
	 * Scope of method - operations when end Call
	 *
	 * @param callId
	 */
	private synchronized void endCall(int callId) {
		Call endedCall = getCall(callId);
		// Only accepted calls are terminated here. Callers that end ringing or unanswered calls
		// terminate them first.
		if (endedCall != null && endedCall.isAccepted()) {
			endedCall.terminateCall();
		}

		// The ended call is removed before changeCurrentCallId runs, so it cannot be picked as the
		// new current call.
		this.callHolder.removeCall(callId);

		// change current call id if necessary
		if (this.currentCallId == callId) {
			changeCurrentCallId();
		}
	}


	public void transferCurrentCall(String sipUri) {
		//TODO UC: UX experience vs. business flow need to be reviewed
		/*
		 	TODO: change to use streaming impl
		    TODO: handle failure cases
		 */
		jniManager.transferCall(currentCallId, NO_CURRENT_CALL_ID, sipUri);  // TODO: handle failure
	}

	/**
	 * Explicitly hold call
	 *
	 * @param callId
	 * @param listener
	 * @param isCurrentCall
	 */
	private void explicitHold(final int callId, final OperationListener listener, final boolean isCurrentCall) {
		Log.d(TAG, "[videocall] explicitHold");

		// Only the latest hold listener is kept in this field. Each hold-based operation replaces
		// it.
		holdListener = new OperationListener() {
			
			@Override
			public void operationSuccessed() {
				new Thread("ExplicitHoldOperationSuccessThread") {
					@Override
					public void run() {
						Log.d(TAG, "[videocall] operationSuccessed is called holdListener");
						// TODO Change UI?
						if(isCurrentCall) {
							onExplicitHoldSuccess(listener);
						} else {
							listener.operationSuccessed();
						}
					}
				}.start();
			}
			
			
			@Override
			public void operationFailed() {
				new Thread("ExplicitHoldOperationFailedThread") {
					@Override
					public void run() {
						Log.d(TAG, "[videocall] onExplicitHoldFail is called");
						// TODO Change UI?
						listener.operationFailed();
					}
				}.start();
			}
		};

		jniManager.holdCallWithListener(callId, holdListener);
	}

	/**
	 * Explicit Hold Success
	 *
	 * @param listener
	 */
	private void onExplicitHoldSuccess(OperationListener listener) {
		Log.d(TAG, "[videocall] onExplicitHoldSuccess is called");
		Call call = getCurrentCall();
		call.holdCall();
		// update UI
		listener.operationSuccessed();
	}


	/**
	 * Reject the incoming call
	 *
	 * @param callId
	 */
	public void rejectCall(int callId) {
		Log.d(TAG, "2call rejectCall");
		// rejectCall - for rejecting incoming call
		jniManager.rejectCall(callId);

		// Terminated explicitly because endCall only terminates calls that were accepted.
		Call rejectedCall = getCall(callId);
		if(rejectedCall != null){ //If the ringing call was cancelled
			rejectedCall.terminateCall();
		}
			
		endCall(callId);
	}

	/**
	 * Upgrade the current call to video
	 */
	public void addVideo() {
		// The receiving area is set before the upgrade request. The local video flag changes only
		// in onUpgradeToVideoAccepted.
		setReceivingArea();
		new ToggleVideoThread(false, getCurrentCall().getId()).start();
	}

	/**
	 * Downgrade the current call to audio
	 */
	public void removeVideo() {
		// Marked audio locally before the native downgrade is sent.
		videoToAudio(currentCallId);
		new ToggleVideoThread(true, getCurrentCall().getId()).start();
	}

	/**
	 * Hangup the current call
	 */
	public void hangupCall() {
		Call currentCall = getCurrentCall();

		if (currentCall != null && !currentCall.isTerminated()) {
			// Marked terminated first, so a second hangup on the same call starts no second
			// HangupThread.
			currentCall.terminateCall();

			new HangupThread(currentCall.getId(), currentCall.isConference()).start();

		}
	}

	public String getCallSettingsInfo() {
		// Returns null when there is no accepted current call. It returns an empty string when no
		// value is available. Each value found is appended as "name: value; ".
		String settings = null;
		try {
			if (hasCurrentCall() && getCurrentCall().isAccepted()) {
				String audioCodec;
				String videoCodec;
				StringBuffer sb = new StringBuffer();
				audioCodec = jniManager.getCallAudioCodec(currentCallId);
				if (!TextUtils.isEmpty(audioCodec)) {
					sb.append("audio codec: " + audioCodec + "; ");
				}
				if (getCurrentCall().isVideo()) {
					videoCodec = jniManager.getCallVideoCodec(currentCallId);
					if (!TextUtils.isEmpty(videoCodec)) {
						sb.append("video codec: " + videoCodec + "; ");
					}
					String resolution = jniManager.getCallVideoResolution(currentCallId);
					if (!TextUtils.isEmpty(resolution)) {
						sb.append("resolution: " + resolution + "; ");
					}
					String fps = jniManager.getCallVideoFPS(currentCallId);
					if (!TextUtils.isEmpty(fps)) {
						sb.append("frames per second: " + fps + "; ");
					}
				}
				settings = sb.toString();
			}

		} catch (Throwable t) {
			Log.e(TAG, "missing jni settings methods");
		}

		return settings;
	}

	/**
	 * Toggle hold
	 *
	 */
	public void toggleHold() {
		// Chooses by the local hold flag, not by asking the native layer.
		if (getCurrentCall().isOnHold()) {
			resumeCall();
		} else {
			holdCall();
		}
	}

	/**
	 * Hold the current call
	 */
	private void holdCall() {
		// TODO update UI not on UI thread
    	if (sipEventsListener != null) {
    		sipEventsListener.onExecuteCurrentCallHold();
    	}

		Call currentCall = getCurrentCall();
		// Local state and UI change before the native hold is sent. ToggleHoldThread gets false to
		// hold and true to resume.
		currentCall.holdCall();
		new ToggleHoldThread(false, currentCallId).start();
	}

	/**
	 * Resume the current call
	 */
	private void resumeCall() {
		// TODO update UI not on UI thread
    	if (sipEventsListener != null) {
    		sipEventsListener.onExecuteCurrentCallResume();
    	}

		Call currentCall = getCurrentCall();

		// TODO if resume on current call change the UI only if succeeded in
		// jni layer
		// UC need to handle replace
		currentCall.resumeCall();

		new ToggleHoldThread(true, currentCallId).start();

	}

	/**
	 * Mute the current call
	 */
	public void muteCall() {
		Call currentCall = getCurrentCall();
		currentCall.muteCall();
		jniManager.muteCall(currentCallId, true);
	}

	/**
	 * Un mute the current call
	 */
	public void unmuteCall() {
		Call currentCall = getCurrentCall();
		currentCall.unmuteCall();
		jniManager.muteCall(currentCallId, false);
	}


	/**
	 * @return Current Call
	 */
	public synchronized Call getCurrentCall() {
		return callHolder.getCall(currentCallId);
	}

	/**
	 * @return True if there are calls on hold except the current call.
	 */
	public synchronized boolean hasBackgroundCalls() {
		// Counts calls only. With at most two calls this means both slots are used.
		return this.callHolder.getCallsList().size() > 1;
	}

	/**
	 * @return True if there is a conference in background (not the current call).
	 */
	public synchronized boolean hasBackgroundConference() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null) {
				// With no current call set, every call counts as background.
				if (call.getId() != currentCallId) {
					boolean isConference = call.isConference();
					if (isConference) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * @return True if there is a video call in background (not the current call).
	 */
	public synchronized boolean hasBackgroundVideoCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null) {
				if (call.getId() != currentCallId) {
					boolean isVideo = call.isVideo();
					if (isVideo) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return The first conference call.
	 */
	public synchronized Call getConfCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null) {
				boolean isConference = call.isConference();
				if (isConference) {
					return call;
				}
			}
		}
		return null;
	}

	/**
	 * Answer Call
	 *
	 * @param callId
	 */
	public void acceptIncomingAudioCall(int callId) {
		Log.e(TAG, "[videocall] 2call acceptIncoming " + callId);
		currentCallId = callId;
		Call call = getCurrentCall();
		if(call != null){
			addLocalCallLogIfNeeded(((ContactInfo) call.getRemoteContactInfosList().get(0)).getDefaultNumber(), 64);
		}

		jniManager.acceptIncomingAudioCall(callId);
		Log.e(TAG, "[videocall] 2call after acceptIncoming ");


	}

	/**
	 * Answer Video Call
	 *
	 * @param callId
	 */
	public void acceptIncomingVideoCall(int callId) {
		Log.d(TAG, "[videocall] acceptIncomingVideoCall");
		currentCallId = callId;
		Call call = getCurrentCall();
		if(call != null){
			addLocalCallLogIfNeeded(((ContactInfo) call.getRemoteContactInfosList().get(0)).getDefaultNumber(), 64);
		}

		setReceivingArea();
		videoAcceptedCallIds.add(callId);
		jniManager.acceptIncomingVideoCall(callId);
	}

	/**
	 * Answer call success
	 *
	 * @param callId
	 */
	@Override
	public void onIncomingCallAcceptedSuccess(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			// A video call answered with voice goes on as audio.
			if (call.isVideo() && !videoAcceptedCallIds.remove(Integer.valueOf(callId))) {
				videoToAudio(callId);
			}
			call.startCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
		}
	}

	/**
	 * Stops every ring tone played by the app
	 */
	public synchronized void stopRingtone() {
		Log.d(TAG, "[videocall] stopRingtone");

		if (ringtone != null && ringtone.isPlaying()) {
			try {
				ringtone.stop();
			}
			catch (NullPointerException ex) {
				Log.e(TAG, "NullPointer in ringtone stop - should not cause harm", ex);
			}
		}

		if (callTonePlayer != null) {
			callTonePlayer.stopTone();
		}

	}

	/**
	 * Start ring tone, or a waiting tone if another call is in progress
	 */
	public synchronized void startRingtone() {
		Log.d(TAG, "[videocall] startRingtone");

		try {
			// Waits 200 ms before choosing a tone. An interrupt cuts the wait short but does not
			// stop the method.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}

		// No tone plays while a mobile call is in progress. A waiting call gets a beep, and a sole
		// ringing call gets the ringtone.
		if(!GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
			if (hasWaitingCall()) {

				// play the ringtone
				callTonePlayer = new CallTonePlayer(app);
				// receiving a call while in an existing call - play a beep
				callTonePlayer.playWaitingTone();
			} else if (hasRingingCall()) {
				// create a new ringtone
				ringtone = CallTonePlayer.getRingToneTypePhone(app);

				// play the ringtone
				if (ringtone != null && !ringtone.isPlaying()) {
					ringtone.setStreamType(AudioManager.STREAM_VOICE_CALL);
					Log.d(TAG, "[bluetoothDevice] startRingtone setSpeakerOn");
					AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
					// The ringtone plays, and the speaker is switched on, only in normal ringer
					// mode. In silent or vibrate mode neither happens.
					boolean isRinger = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
					if (isRinger) {
						Log.d(TAG, "[bluetoothDevice] startRingtone setSpeakerOn");
						jniManager.setSpeakerOn(true);
						ringtone.play();
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setModeInCommunication() {
		// MODE_IN_COMMUNICATION exists from API 11. On older systems this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	/**
	 * Starts the ring back tone.
	 */
	public void startRingBack() {
		// Reuses the existing player, which may be the one created for a waiting tone.
		if(callTonePlayer == null){
			callTonePlayer = new CallTonePlayer(app);
		}
		
		callTonePlayer.playOutgoingTone();
	}

	/**
	 * Sends a DTMF signal to the native layer
	 *
	 * @param value
	 */
	public synchronized void sendDTMF(char value) {
		Call currentCall = getCurrentCall();

		if (currentCall != null) {
			jniManager.sendDTMF(currentCall.getId(), value, false);
		}
	}
	
	/**
	 * Rotate the camera of the current call
	 * 
	 * @param degrees
	 * @param landscape
	 * @return true if succeed, otherwise false
	 */
	public boolean rotateCamera(int degrees, boolean landscape){
		boolean result = false;
		if(hasCurrentCall()){
			result = jniManager.rotateCamera(getCurrentCall().getId(), degrees, landscape);
		}
		return result;
	}

	/**
	 * In case of switch between calls, put current call to hold and accept
	 * waiting call
	 *
	 * @param isVideo
	 * @param callId
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId) {

		Log.d(TAG, "[videocall] acceptWaitingCall");

		holdListener = new OperationListener() {
			
			@Override
			public void operationSuccessed() {
				// Read before accepting, because acceptIncomingAudioCall and
				// acceptIncomingVideoCall replace currentCallId with the waiting call's id.
				Call oldCall = getCurrentCall();
				Log.d(TAG, "[videocall] operationSuccessed");
				if (isVideo) {
					acceptIncomingVideoCall(callId);
				} else {
					acceptIncomingAudioCall(callId);
				}
				Call newCurrentCall = getCurrentCall();

				if (newCurrentCall != null && sipEventsListener != null) {
					sipEventsListener.onAcceptWaitingCallSuccess(oldCall, newCurrentCall);
				}
			}

			
			@Override
			public void operationFailed() {
				// TODO not on UI thread
				if (sipEventsListener != null) {
					sipEventsListener.onAcceptWaitingCallFailed();
				}
			}
		};

		explicitHoldCurrentCall(holdListener);
	}

	private void explicitHoldCurrentCall(OperationListener listener){
		// An already held call succeeds at once, on the caller's thread. Otherwise the native hold
		// answers later and the listener runs on a new thread.
		if (getCurrentCall().isOnHold()) {
			listener.operationSuccessed();
		} else {
			explicitHold(currentCallId, listener, true);
		}
	}

	
	public void swapCall(final int callId) {
		holdListener = new OperationListener() {
			
			@Override
			public void operationSuccessed() {
				new Thread("swapCallHoldOperationSuccessThread") {
					@Override
					public void run() {
						// The old call must be read before currentCallId changes. resumeCall and
						// getCurrentCall act on whatever id is current at the time.
						Call oldCall = getCurrentCall();
						currentCallId = callId;
						// resume the other call unless it is held by the remote side
						if (!getCurrentCall().isRemoteHold()) {
							resumeCall();
						}

						Call newCall = getCall(callId);
						if (sipEventsListener != null) {
							sipEventsListener.onSwapSuccess(oldCall, newCall);
						}
						
						SecurityClassificationManager secManager = app.getSecurityClassificationManager();
						if(secManager.isSecurityClassificationEnabled()){
							secManager.inCallSecurityClassificationLevelModified(newCall.getSecurityLevel());

						}
					}
				}.start();
			}

			
			@Override
			public void operationFailed() {
				new Thread("swapCallHoldOperationFailedThread") {
					@Override
					public void run() {
						// TODO should happen on UI thread
						if (sipEventsListener != null) {
							sipEventsListener.onSwapFailed();
						}
					}
				}.start();
			}
		};
		
		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * This method is called during an incoming call. Based on the state, this
	 * method handles a received call.
	 *
	 * @param callId
	 * @param prefix
	 * @param displayName
	 * @param username
	 * @param domain
	 * @param isVideo
	 */
	@Override
	public void onIncomingCall(int callId, String prefix,
														 String displayName, String username, String domain, boolean isVideo) {
		Log.d(TAG, "[videocall] onIncomingCall " + callId);

		// if already ringing or waiting call for now we only handle single call
		// only! thus we cancel the call

		if (hasRingingCall() || hasWaitingCall() || GSMCallStateHandler.getInstance().isGSMCallInProgress() || hasReachedMaxNumberOfCalls()) {
			rejectCall(callId);
		} else {
			ContactInfo contactInfo = new ContactInfo();
			Call newCall;

			// A call arriving while another is current gets state 4, which hasWaitingCall checks.
			// Otherwise it gets state 2, which hasRingingCall checks. The next incoming call is
			// then rejected by the test above.
			if (hasCurrentCall()) {
				// idle -> waiting
				newCall = new Call(callId, contactInfo, 4, isVideo,
								app.getSecurityClassificationManager().getLowestSecurityLevel());
			} else {
				// idle -> ringing
				newCall = new Call(callId, contactInfo, 2, isVideo,
								app.getSecurityClassificationManager().getLowestSecurityLevel());
			}


			// Added before sendCallIntent so the call screen can find the call by the id in
			// EXTRA_CALL_ID.
			this.callHolder.addCall(newCall);

			setModeInCommunication(); //for call only the communicatin mode should be set

			// TODO fix senario: the version for receiving the invite without the
			// required information
			if (username != null && username.equals(displayName)) {
				startContactInfoLookup(username, contactInfo, newCall);
			} else {
				contactInfo.setDisplayName(displayName);
				if ("conference".equals(username)) {
					contactInfo.setNumber(app.getString(R.string.conference));
				} else {
					contactInfo.setNumber(username);
				}
			}

			sendCallIntent(callId);
			Log.finished(TAG, "incomeCallReceived()#finished");
		}
	}

	/**
	 * On replace call Info - shows the call as a conference with the given title
	 *
	 * @param callId
	 * @param displayName
	 */
	public void onReplaceCallInfo(int callId, String displayName) {
		Call callToReplace = callHolder.getCall(callId);
		if (callToReplace != null) {
			((ContactInfo) callToReplace.getRemoteContactInfosList().get(0)).setDisplayName(displayName);
			((ContactInfo) callToReplace.getRemoteContactInfosList().get(0)).setNumber(app.getString(R.string.conference));
			callToReplace.resumeCall();
			if(sipEventsListener != null) {
				sipEventsListener.onCallUpdated(callToReplace);
				sipEventsListener.onCallEstablished(callToReplace);
			}
		}
	}

	public void onReplaceCallInfo(int callId, String sipUri, String displayName) {
		Call callToReplace = callHolder.getCall(callId);
		if (callToReplace != null) {
			// With a name and a URI, both are set. With only a name, only the name changes. With
			// only a URI, a lookup runs and the listener is told when it finishes. With neither,
			// nothing happens.
			boolean hasUri = !TextUtils.isEmpty(sipUri);
			boolean hasDisplayName = !TextUtils.isEmpty(displayName);

			if(hasDisplayName && hasUri) {
				ContactInfo contact = (ContactInfo) callToReplace.getRemoteContactInfosList().get(0);
				contact.setDisplayName(displayName);
				contact.setNumber(sipUri);
				if (sipEventsListener != null) {
					sipEventsListener.onCallInfoGathered(callToReplace);
				}
			} else {
				if(hasDisplayName) {
					ContactInfo contact = (ContactInfo) callToReplace.getRemoteContactInfosList().get(0);
					contact.setDisplayName(displayName);
					if (sipEventsListener != null) {
						sipEventsListener.onCallInfoGathered(callToReplace);
					}
				} else if (hasUri) {
					ContactInfo contact = (ContactInfo) callToReplace.getRemoteContactInfosList().get(0);

					startContactInfoLookup(sipUri, contact, callToReplace);
				}
			}
		}
	}

	private void startContactInfoLookup(String remoteParty, ContactInfo contactInfo, final Call call) {
		CallInfoLoader callInfoLoader = ClientCommonApplication.getInstance()
				.getCallInfoLoader();
		callInfoLoader.extractInfoForUri(contactInfo, remoteParty,
				new CallInfoUpdateListener() {
					@Override
					public void onCallInfoUpdated() {
						// Checked when the lookup finishes, since the UI listener may have changed
						// or gone meanwhile.
						if (sipEventsListener != null) {
							sipEventsListener.onCallInfoGathered(call);
						}
					}
				});
	}

	/**
	 * Native proxy to Java
	 *
	 * @param index
	 * @param arg2
	 * @param arg3
	 * @param arg4
	 */
	public int nativeProxyUI(int index, int arg2, int arg3, int arg4) {
		Log.d(TAG, "[videocall] nativeProxyUI");

		int result = 0;

		if (sipEventsListener != null) {
			result = sipEventsListener.nativeProxyUI(index, arg2, arg3, arg4);
		} else {
			Log.d(TAG, "[videocall] nativeProxyUI direct call, VideoCallActivity is destroyed");
			// fall back - if JNI callback receives it previously before Activity is created -> the Activity resumes and calls state machine method,
			// and then there is Activity onDestroy and activity instance is null -> hence need to convert from direct to event
			result = ClientCommonApplication.getInstance().getTPJniManager().UItoNativeCall(index, arg2, arg3, arg4);
		}

		return result;
	}

	private void sendCallIntent(int callId) {
		Intent intent = IntentUtils
				.createSingleTopActivityIntent(app,
						VideoCallActivity.class);
		intent.putExtra(EXTRA_CALL_ID, callId);

		app.startActivity(intent);
	}

	/**
	 * Gets call according to specified id
	 *
	 * @param id
	 */
	public synchronized Call getCall(int id) {
		return this.callHolder.getCall(id);
	}

	/**
	 * Returns whether there is a ringing call
	 *
	 * @return
	 */
	private synchronized boolean hasRingingCall() {
		return hasCallFromType(2);
	}

	/**
	 * Returns whether there is a waiting call
	 *
	 * @return
	 */
	private synchronized boolean hasWaitingCall() {
		return hasCallFromType(4);
	}

	private boolean hasCallFromType(int callState) {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null && call.getState() == callState) {
				return true;
			} else {
				continue;
			}
		}
		
		return false;
	}

	public synchronized boolean hasReachedMaxNumberOfCalls() {
		return this.callHolder.getCallsList().size() >= MAX_SUPPORTED_CALLS_COUNT;
	}

	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	/**
	 * Make a room call
	 *
	 * @param isVideo
	 * @param roomCallUri
	 * @param callPins
	 */
	public void onRoomOutgoingCall(final boolean isVideo, final String roomCallUri, final ArrayList<String> callPins) {
		addLocalCallLogIfNeeded(roomCallUri, 128);
		app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();
		final ContactInfo contactInfo = new ContactInfo();
		int outgoingCallId = jniManager.createOutgoingCall();
		final Call call = new RoomCall(outgoingCallId, contactInfo, isVideo, callPins,
				app.getSecurityClassificationManager().getLowestSecurityLevel());
		// use number as display name in case contact cannot be found, and need
		// to display the number in that case
		startContactInfoLookup(roomCallUri, contactInfo, call);

		final Call currentCall = getCurrentCall();
		// With a call in progress, it is held first. The new call is added only if that hold
		// succeeds. On failure the new call never enters the holder, and only the listener and a
		// toast report it.
		if (currentCall != null) {

			holdListener = new OperationListener() {
				
				@Override
				public void operationSuccessed() {
					new Thread("outgoingCallHoldOperationSuccessThread") {
						@Override
						public void run() {
							startNewCall(isVideo, roomCallUri, currentCall,
									call);
						}
					}.start();
				}

				
				@Override
				public void operationFailed() {
					new Thread("outgoingCallHoldOperationFailedThread") {
						@Override
						public void run() {
							if (sipEventsListener != null) {
								sipEventsListener.onOutgoingCallFailed(call);
							}
							BackgroundToast
									.show(app, app
											.getString(R.string.call_establish_failure));
						}
					}.start();
				}
			};

			explicitHoldCurrentCall(holdListener);
		} else {
			startNewCall(isVideo, roomCallUri, null, call);
		}
	}

	/**
	 * Make call
	 *
	 * @param isVideo
	 * @param remoteContactUri
	 * @param isFAC
	 */
	public void onOutgoingCall(boolean isVideo, String remoteContactUri, boolean isFAC) {
		onOutgoingCall(isVideo, remoteContactUri, NO_CURRENT_CALL_ID, isFAC);
	}
	
	public void onOutgoingCall(final boolean isVideo, final String remoteContactUri, final int transferTalkFirstCallId, final boolean isFAC) {

		addLocalCallLogIfNeeded(remoteContactUri, 128);
		app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();
		final ContactInfo contactInfo = new ContactInfo();
		// The native layer assigns the call id before the Call object is built.
		int outgoingCallId = jniManager.createOutgoingCall();
		final Call call = new Call(outgoingCallId, contactInfo, 1, isVideo, transferTalkFirstCallId, isFAC,
				app.getSecurityClassificationManager().getLowestSecurityLevel());

		// use number as display name in case contact cannot be found, and need
		// to display the number in that case
		startContactInfoLookup(remoteContactUri, contactInfo, call);

		final Call currentCall = getCurrentCall();
		if (currentCall != null) {

			holdListener = new OperationListener() {
				
				@Override
				public void operationSuccessed() {
					new Thread("outgoingCallHoldOperationSuccessThread") {
						@Override
						public void run() {
							startNewCall(isVideo, remoteContactUri, currentCall,
									call);
						}
					}.start();
				}

				
				@Override
				public void operationFailed() {
					new Thread("outgoingCallHoldOperationFailedThread") {
						@Override
						public void run() {
							if (sipEventsListener != null) {
								sipEventsListener.onOutgoingCallFailed(call);
							}
							BackgroundToast
									.show(app, app
											.getString(R.string.call_establish_failure));
						}
					}.start();
				}
			};

			explicitHoldCurrentCall(holdListener);
		} else {
			startNewCall(isVideo, remoteContactUri, null, call);
		}
	}
	
	/**
	 * add local call log only when local call logs are configured
	 * @param remoteContactUri
	 * @param contactLogType
	 */
	private void addLocalCallLogIfNeeded(String remoteContactUri, int contactLogType) {
		if (ClientCommonApplication.getInstance().getUCConfiguration()
				.isLocalCallLogsType()) {
			// Opens and closes the database for each entry, stamped with the current time.
			MTASDBAdapter mtasDBAdapter = new MTASDBAdapter();
			mtasDBAdapter.open();
			mtasDBAdapter
					.createCallLog(
							remoteContactUri,
							System.currentTimeMillis(),
							contactLogType);
			mtasDBAdapter.close();
		}
	}

	private synchronized void startNewCall(boolean videoCall,
			String remoteContactUri, Call currentCall, Call newCall) {
		// The id must become current and the call must be in the holder before the invite starts.
		// startInviteThread and setReceivingArea both read currentCallId rather than taking the
		// new call's id.
		currentCallId = newCall.getId();
		this.callHolder.addCall(newCall);

		// With a call already in progress, the invite is started here. onCallAdded is skipped for
		// transfer-talk-first and FAC calls. With no other call, only the call screen is opened,
		// and no invite is started in this method.
		if (currentCall != null) {
			startInviteThread(videoCall, remoteContactUri);
			if (!newCall.isTransferTalkFirst() && !newCall.isFAC() && sipEventsListener != null) {
				sipEventsListener.onCallAdded(currentCall, newCall);
			}
		} else {
			setModeInCommunication();
			sendCallIntent(currentCallId);
		}
	}

	public void startInviteThread(boolean videoCall, String remoteContactUri) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallRinging();
		}
		if (videoCall) {
			setReceivingArea();
		}

		OnCallInviteFinishedListener listener = new InviteListener();
		String toUri = ContactUtils.createSipUriWithDefaultDomain(app, remoteContactUri);
		// Invites whichever call is current, so startNewCall must set currentCallId first.
		new InviteThread(currentCallId, toUri,
				videoCall, listener).start();
	}

	public void setReceivingArea() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		Log.d(TAG, "setReceivingArea"
				+ " metWi:" + metrics.widthPixels + " wi " + display.getWidth()
				+ " metHi:" + metrics.heightPixels + " hi " + display.getHeight());

		// Covers the whole display from the origin. On a 1080×1920 portrait screen this passes (0,
		// 0, 1080, 1920).
		jniManager.setReceivingArea(currentCallId, 0, 0,
				metrics.widthPixels, metrics.heightPixels);
	}

	public void finalizeTransferTalkFirst() {
		Call currentCall = getCurrentCall();

		// Transfers the background call to the current call's remote party.
		int bgCallId = currentCall.getTransferTalkFirstId();
		String destination = ((ContactInfo) currentCall.getRemoteContactInfosList().get(0)).getDefaultNumber();
		destination = ContactUtils.createSipUriWithDefaultDomain(app, destination);

		jniManager.transferCall(bgCallId, currentCallId, destination);
	}

	private synchronized void videoToAudio(int callId) {
		Call currentCall = this.callHolder.getCall(callId);
		currentCall.setVideo(false);
	}
	
	private synchronized void audioToVideo(int callId) {
		Call currentCall = this.callHolder.getCall(callId);
		currentCall.setVideo(true);
	}

	/**
	 * Returns whether current call is outgoing call
	 */
	public boolean isOutgoingCall() {
		// With no current call this reports not outgoing.
		return currentCallId == NO_CURRENT_CALL_ID ? false : isOutgoingCall(currentCallId);
	}

	private synchronized boolean isOutgoingCall(int callId) {
		Call call = this.callHolder.getCall(callId);
		return call.isOutgoing();
	}

	public boolean isIncomingCall() {
		// With no current call this reports incoming, since only a ringing call can exist then.
		return currentCallId == NO_CURRENT_CALL_ID ? true : isIncomingCall(currentCallId);
	}

	/**
	 * Returns whether the given call is incoming call
	 */
	private synchronized boolean isIncomingCall(int callId) {
		Call call = this.callHolder.getCall(callId);
		return !call.isOutgoing();
	}

	/**
	 * Returns whether currentCall has video
	 */
	public synchronized boolean isVideoCall() {
		boolean isVideoCall = false;

		// With no current call, the first call in the holder decides.
		if (currentCallId == NO_CURRENT_CALL_ID) {
			ArrayList<Call> callsList = this.callHolder.getCallsList();
			if (!callsList.isEmpty()) {
				Call incomingCall = callsList.get(0);
				isVideoCall = incomingCall.isVideo();
			}
		} else {
			isVideoCall = isVideoCall(currentCallId);
		}

		return isVideoCall;
	}

	public void createConference(ContactInfo newConfContact) {
		Log.d(TAG, "conf: addConfParticipant");
		jniManager.createConference(currentCallId,
				newConfContact.getDefaultNumber());
		// Added before the native result arrives. onConferenceCreateFailed removes it again, and
		// onConferenceCreateSuccess looks it up.
		getCurrentCall().addRemoteContactInfo(newConfContact);
	}

	public void addConfParticipant(ContactInfo newConfContact) {
		Log.d(TAG, "conf: addConfParticipant");
		String sipUri = newConfContact.getDefaultNumber();
		startContactInfoLookup(sipUri, newConfContact, getCurrentCall());
		jniManager.addParticipantToConference(currentCallId, sipUri);
	}

	private synchronized boolean isVideoCall(int callId) {
		Call call = this.callHolder.getCall(callId);
		return call.isVideo();
	}

	public boolean isVoiceIncomingCall(int callId) {
		return isIncomingCall(callId) && !isVideoCall(callId);
	}
	
	private boolean isVideoOutgoingCall(int callId) {
		return isOutgoingCall(callId) && isVideoCall(callId);
	}

	public synchronized boolean isCallAccepted() {
		// Without a current call this reads the first call in the holder, so at least one call
		// must exist.
		return currentCallId == NO_CURRENT_CALL_ID ? (isCallAccepted(((Call) callHolder.getCallsList().get(0)).getId()))
				: isCallAccepted(currentCallId);
	}

	public synchronized boolean isCallAccepted(int callId) {
		Call call = this.callHolder.getCall(callId);
		return call.isAccepted();
	}

	/**
	 * The first remaining call in the holder becomes current. With an empty holder the id returns
	 * to NO_CURRENT_CALL_ID.
	 */
	private synchronized void changeCurrentCallId() {
		ArrayList<Call> callsList = this.callHolder.getCallsList();
		if (callsList.isEmpty()) {
			currentCallId = NO_CURRENT_CALL_ID;
		} else {
			currentCallId = callsList.get(0).getId();
		}
	}

	/**
	 * Called when outgoing call is answered (on 200 OK response)
	 */
	@Override
	public synchronized void onOutgoingCallAnswered(int callId,
			boolean containsSdp, String newSipUri, String newDisplayName) {
		Log.v(TAG, "CallEventDispatcher#onOutgoingCallAnswered#");
		Call call = callHolder.getCall(callId);

		if (call != null) {
			call.startCall();
			onReplaceCallInfo(callId, newSipUri, newDisplayName);
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
			if (isVideoOutgoingCall(callId)) {
				// A video invite answered without SDP is treated as audio only.
				if (!containsSdp) {
					videoToAudio(callId);
				}
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(containsSdp);
				}
			}

			if (call instanceof RoomCall) {
				// Dials each room pin as DTMF on a separate thread. It waits CONFERENCE_PIN_WAIT
				// before every pin. With two pins, the first is sent about 3 s after the answer
				// and the second about 6 s after it.
				new Thread("DialPinsThread") {
					@Override
					public void run() {
						ArrayList<String> callPins = ((RoomCall) call)
								.getCallPins();
						for (String callPin : callPins) {
							try {
								sleep(CONFERENCE_PIN_WAIT);
							} catch (InterruptedException e) {
							}
							final Call currentCall = getCurrentCall();
							// Stops dialing as soon as the room call is gone or no longer current,
							// so digits never reach another call.
							if (currentCall != null
									&& call.getId() == currentCallId) {
								int pinLength = callPin.length();
								for (int i = 0; i < pinLength; i++) {
									sendDTMF(callPin.charAt(i));
								}
							} else {
								break;
							}
						}
					}
				}.start();
				// TODO wait for call to be received before send dtmf -
				// according to requirements (takes time, problem: "**9" number
				// requires at least 3 chars)
			}
		}
	}

	@Override
	public void onOutgoingCallRejected(int callId) {
		Log.v(TAG, "onOutgoingCallRejected#");
		// Fetched before endCall removes it, so the listener still gets the call object.
		Call terminatedCall = getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);

			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, terminatedCall); //This is an outgoing call
			}
		}
	}

	@Override
	public void onOutgoingCallCompletedElsewhere(int callId) {
		Log.v(TAG, "onOutgoingCallCompletedElsewhere#");
		Call terminatedCall = getCall(callId);
		if (terminatedCall != null) {
			// Same reason as in rejectCall: endCall leaves unaccepted calls unterminated.
			terminatedCall.terminateCall();
			endCall(callId);

			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, terminatedCall); //This is an outgoing call
			}

			BackgroundToast.show(app, app.getString(R.string.call_completed_elsewhere));
		}
	}

	/**
	 * Call terminated scenario
	 */
	@Override
	public synchronized void onCallTerminated(int callId) { // TODO identifier
		Log.v(TAG, "[videocall] onCallTerminated " + callId);
		Call terminatedCall = callHolder.getCall(callId);
		if (terminatedCall != null) {
			// Records a call log entry of type 32 only for an incoming call that ends without
			// being accepted.
			if (!terminatedCall.isAccepted() && !terminatedCall.isOutgoing()) {
				addLocalCallLogIfNeeded(((ContactInfo) terminatedCall.getRemoteContactInfosList().get(0)).getDefaultNumber(), 32);
			}
			endCall(callId);

			// TODO not on UI thread
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(false, terminatedCall);
			}
		}
	}

	/**
	 * Puts a call on hold when it is not held but either is a background
	 * call or a mobile call is in progress, then updates the UI for the
	 * current call.
	 */
	public void onCallHoldUpdated(int callId) { // TODO hold owner
		Log.d(TAG, "onCallHoldUpdated#" + callId);
		Call call = getCall(callId);
		if (call != null) {
			boolean isGsmCall = GSMCallStateHandler.getInstance().isGSMCallInProgress();
			if ((!call.isOnHold()) && (isGsmCall || callId != currentCallId)) {
				Log.d(TAG,
						"onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
				Log.d(TAG, "onCallHoldUpdated# currentCall " + currentCallId
						+ " bgCall " + callId);
				// A background call is only marked held locally. The current call goes through
				// holdCall, which also notifies the UI and the native layer.
				if (callId != currentCallId) {
					call.holdCall();
				} else {
					holdCall();
				}
				if (isGsmCall) {
					BackgroundToast
							.show(app,
									app.getString(R.string.autohold_by_mobile_call_in_progress));
				}
			}

			// The UI shows only the current call, so other calls update silently.
			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * Mobile call answered
	 */
	public void onMobileCallAnswered() {
		Call call = getCurrentCall();
		if (hasCurrentCall()) {
			// put the accepted current call on hold
			if (call != null && call.isAccepted() && !call.isOnHold()) {
				holdCall();
			}
		}
	}

	@Override
	public void onUpgradeToVideoAccepted(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			audioToVideo(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(true);
			}
			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	@Override
	public void onDowngradeToAudio(int callId) {
		Call call = getCall(callId);

		if (call != null) {
			if (call.isVideo()) {
			   videoToAudio(callId);
				if (sipEventsListener != null) {
					sipEventsListener.onDowngradedToAudio();
				}
			} else if (sipEventsListener != null){
				sipEventsListener.onVideoInviteAnswered(false);
			}
			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	@Override
	public void onVideoInvite(final int callId) {
		Call call = getCall(callId);
		if (call != null) {
			if (LicenseManager.getInstance().isVideoLicensed()
					&& !hasBackgroundVideoCall()) { //re-Invite check if video is allowed and no background video call -> show pop-up to accept upgrade
				if (sipEventsListener != null) {
					sipEventsListener.askForVideoUpgrade(call, new VideoUpgradeListener() {

						@Override
						public void rejectVideoUpgrade() {
							videoToAudio(callId);
							jniManager.rejectVideoInvite(callId);
						}

						
						@Override
						public void acceptVideoUpgrade() {
							audioToVideo(callId);
							setReceivingArea();
							jniManager.acceptVideoInvite(callId);
						}
					});
					// TODO UI for invite
				}
			} else {
				// video not licensed or a background video call exists - reject re-Invite immediately
				Log.v(TAG, "reject upgrade to video");
				jniManager.rejectVideoInvite(callId);
			}
		}
	}

	@Override
	public synchronized void onRemoteHold(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.remoteHoldCall();
			if (sipEventsListener != null) {
				sipEventsListener.onRemoteHold();
			}
			// May put the call on local hold too, when it is in the background or a mobile call is
			// active.
			onCallHoldUpdated(callId);
		}
	}

	@Override
	public synchronized void onRemoteResume(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.resumeCall();
			// update local UI in case that it wasn't already done => because
			// call disconnected before remote resume
			if (sipEventsListener != null && callId == currentCallId
					&& !GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
				sipEventsListener.onRemoteResume();
			}
			onCallHoldUpdated(callId);
		}
	}

	// Conference

	@Override
	public void onConferenceCreateSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		Call call = getCurrentCall();
		if (call != null) {
			call.startConference();
			String sipUri = getCurrentCall().getLastConferenceContact().getDefaultNumber();
			startContactInfoLookup(sipUri, getCurrentCall().getLastConferenceContact(), getCurrentCall());
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceSuccess();
			}
		}
	}

	@Override
	public void onConferenceCreateFailed() {
		Call call = getCurrentCall();
		if (call != null) {
			call.removeLastConferenceContact();
			resumeCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceFailed();
			}
		}
	}

	@Override
	public void onConferenceParticipantAddSuccess() {
		if (sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantSuccess();
		}
	}

	@Override
	public void onConferenceParticipantAddFailed() {
		Call call = getCurrentCall();
		if (call != null) {
			call.removeLastConferenceContact();
			if (sipEventsListener != null) {
				sipEventsListener.onAddConferenceParticipantFailed();
				sipEventsListener.onCallInfoGathered(getConfCall());
			}
		}
	}

	@Override
	public void onTransferFailed() {
		if (hasCurrentCall()) {
			resumeCall();
			if (sipEventsListener != null) {
				sipEventsListener.onTransferFailed();
			}

		}
	}

	/**
	 * Called when connection with server is lost to terminate current calls.
	 */
	public synchronized void onSipConnectionLost() {
		// Iterates over a copy because onCallTerminated calls endCall, which removes each call
		// from the holder's list during the loop. Each call is reported with the outgoing flag
		// false.
		ArrayList<Call> callList = (ArrayList<Call>) callHolder.getCallsList().clone();
		// protect from ConcurrentModificationException
		int arraySize = callList.size();

		for (int i = 0; i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null) {
				onCallTerminated(call.getId());
			}
		}
	}

	/**
	 * Call debug info update on failures
	 */

	public void onVideoCallChangeDebugText(String text) {
		// TODO need to handle different places where its called from logcat
		if (sipEventsListener != null) {
			sipEventsListener.onVideoCallChangeDebugText(text);
		}
	}

	/**
	 * Security Classification for there is an ongoing call
	 *
	 */
	public void securityClassificationLevelModified(int callId, String level) {
		Call call = getCall(callId);
		if(call != null) {
			call.setSecurityLevel(level);
		}

		// Only the current call's level is pushed to the classification manager.
		if(currentCallId == callId) {
			SecurityClassificationManager secManager = app.getSecurityClassificationManager();
			secManager.inCallSecurityClassificationLevelModified(level);
		}
	}

	public void onCallQualityChanged(int quality) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallQualityChanged(quality);
		}
	}
	
	public void onOfferCloseVideo() {
		if(sipEventsListener != null) {
			sipEventsListener.onOfferCloseVideo(); 
		}
	}

	// =========================================================================
	// ----------------------- CALL ESTABLISH LISTENER ------------------------
	// =========================================================================

	private class InviteListener implements OnCallInviteFinishedListener {

		
		@Override
		public void onInviteSuccessful(int callId) {
		}

		
		@Override
		public void onInviteFail(int callId) {
			// Read before endCall removes the call from the holder.
			Call callToBeClosed = getCall(callId);
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onOutgoingCallFailed(callToBeClosed);
			}
			BackgroundToast.show(
					app,
					app.getString(R.string.call_establish_failure));
		}

	}




	
}
