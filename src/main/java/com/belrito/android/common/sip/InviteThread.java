package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Starts an outgoing audio or video call natively, off the caller's thread, and reports whether
 * the native side started it. Answer, reject and ringing arrive later through the JNI callbacks.
 */
public class InviteThread extends Thread {

	private static final String TAG = Log.getTagClient(InviteThread.class);

	private final int callId;
	private final String toUri;
	private final boolean isVideo;
	private final OnCallInviteFinishedListener listener;

	public InviteThread(int callId, String toUri, boolean isVideo, OnCallInviteFinishedListener listener) {
		super("InviteThread");
		this.callId = callId;
		this.toUri = toUri;
		this.isVideo = isVideo;
		this.listener = listener;
	}

	@Override
	public void run() {
		TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
		Log.d(TAG, "invite call " + callId + (isVideo ? " video" : " audio"));
		boolean started = isVideo ? jniManager.startOutgoingVideoCall(callId, toUri)
				: jniManager.startOutgoingAudioCall(callId, toUri);
		if (started) {
			listener.onInviteSuccessful(callId);
		} else {
			listener.onInviteFail(callId);
		}
	}
}
