package com.belrito.android.common.sip;

import android.util.Log;

import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Thread which adds or removes the video of a call
 */
public class ToggleVideoThread extends Thread
{

    private final boolean isVideoNow;
    private final int callId;

    /**
     * isVideoNow is the current state. true removes the video and false adds it.
     */
    public ToggleVideoThread(boolean isVideoNow, int callId)
    {
        this.isVideoNow = isVideoNow;
        this.callId = callId;
    }

    @Override
    public void run()
    {
        // Runs the blocking JNI call off the caller's thread.
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        if (isVideoNow){
        	Log.d("ToggleVideoThread", "removeVideo called");
        	jniManager.removeVideo(callId);
        }
        else{
        	jniManager.addVideo(callId);
        }
    }
}
