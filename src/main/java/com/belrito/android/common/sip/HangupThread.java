/*
 * Ends one call off the caller's thread: a conference is stopped and an ordinary call hung up
 * through the native manager, and the SIP call manager is then told the call has terminated. The
 * notification follows the native call in both branches, so it is sent only after the native side
 * returns.
 */
package com.belrito.android.common.sip;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Thread that hangs up or stops a call
 */
public class HangupThread extends Thread
{
    private final String TAG = Log.getTagClient(HangupThread.class);
    private final int callId;
    private final boolean isConference;

    public HangupThread(int callId,boolean isConference)
    {
        this.callId = callId;
        this.isConference = isConference;
    }

    @Override
    public void run()
    {
        Log.i(TAG, "2call hangUpJob started, callId:" + callId+" isConference:"+isConference);
        if(isConference){
            ClientCommonApplication.getInstance().getTPJniManager().stopCall(callId);
        }
        else{
            ClientCommonApplication.getInstance().getTPJniManager().hangupCall(callId);
        }
        Log.i(TAG, "2call session terminated");
        ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(callId);
    }
}
