/*
 * Holds or resumes one call on its own thread through the native manager.
 */
package com.belrito.android.common.sip;

import android.util.Log;

import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Thread which hold or resume call
 */
public class ToggleHoldThread extends Thread
{

    private final boolean isOnHold;
    private final int callId;

    public ToggleHoldThread(boolean isOnHold, int callId)
    {
        this.isOnHold = isOnHold;
        this.callId = callId;
    }

    @Override
    public void run()
    {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        // The flag names the call's current state, so true resumes the call and false puts it on
        // hold; only the resume path logs.
        if (isOnHold){
        	Log.d("ToggleHoldThread", "resumeCall called");
        	jniManager.resumeCall(callId);
        }
        else{
        	jniManager.holdCall(callId);
        }
    }
}
