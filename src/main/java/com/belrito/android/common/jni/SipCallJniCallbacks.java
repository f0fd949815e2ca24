/*
 * Declares the call-event callbacks a receiver implements: per-call events identified by an int
 * callId, then conference and transfer outcomes that carry no arguments, so those results cannot
 * be tied to a particular call from their parameters alone.
 */
package com.belrito.android.common.jni;

public interface SipCallJniCallbacks {
	void onIncomingCall(int callId, String prefix, String displayName, String username, String domain, boolean bVideo);
	void onOutgoingCallAnswered(int callId, boolean bVideo, String newSipUri, String newName);
	void onIncomingCallAcceptedSuccess(int callId);
	void onCallTerminated(int callId);
	void onOutgoingCallRejected(int callId);
	void onOutgoingCallCompletedElsewhere(int callId);
	void onRemoteHold(int callId);
	void onRemoteResume(int callId);
	void onVideoInvite(int callId);	
	void onDowngradeToAudio(int callId);
	void onUpgradeToVideoAccepted(int callId);
	
	void onConferenceParticipantAddSuccess();
	void onConferenceParticipantAddFailed();
	void onConferenceCreateSuccess();
	void onConferenceCreateFailed();
	void onTransferFailed();
}
