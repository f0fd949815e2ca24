package com.belrito.android.common.sip;

/**
 * Result of an InviteThread: whether the native side accepted to start the outgoing call.
 */
public interface OnCallInviteFinishedListener {

	void onInviteSuccessful(int callId);

	void onInviteFail(int callId);
}
