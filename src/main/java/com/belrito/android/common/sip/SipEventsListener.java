/*
 * Callback contract through which the SIP layer reports call events to a listener: establishment,
 * updates, termination and failures, video upgrades and downgrades, remote hold and resume, swaps,
 * waiting-call acceptance and conference changes. Several methods carry the affected Call objects,
 * and askForVideoUpgrade also passes a VideoUpgradeListener. nativeProxyUI is the only method that
 * returns a value, an int.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

public interface SipEventsListener
{
    void onCallEstablished(Call call);

    void onCallUpdated(Call call);

    void onCallAdded(Call call, Call previousCall);

    void onCallTerminated(boolean hasWaitingCalls, Call call);

    void onOutgoingCallFailed(Call call);

    void onTransferFailed();

    int nativeProxyUI(int status, int event, int error, int callId);

    void onCallRinging();

    void onCallQualityChanged(int callQuality);

    void onCallInfoGathered(Call call);

    void onPlayVideo();

    void onOfferCloseVideo();

    void onVideoRinging();

    void onDowngradedToAudio();

    void onVideoInviteAnswered(boolean bool);

    void onVideoCallChangeDebugText(final String response);

    void onRemoteHold();

    void onRemoteResume();

    void onSwapFailed();

    void onSwapSuccess(Call swappedCall, Call fromCall);

    void askForVideoUpgrade(Call call, VideoUpgradeListener listener);

    void onAcceptWaitingCallSuccess(Call fromCall, Call toCall);

    void onAcceptWaitingCallFailed();

    void onCreateConferenceSuccess();

    void onCreateConferenceFailed();

    void onExecuteCurrentCallHold();

    void onExecuteCurrentCallResume();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();
}
