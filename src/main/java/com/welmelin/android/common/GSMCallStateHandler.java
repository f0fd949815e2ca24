package com.welmelin.android.common;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

/**
 * Follows the call state of the phone's own (GSM) calls and passes each change on to its
 * listeners.
 */
public class GSMCallStateHandler extends PhoneStateListener {

    private static GSMCallStateHandler instance;

    private final ArrayList<PhoneStateListener> listeners = new ArrayList<PhoneStateListener>();
    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    /** Created on first use from the main thread (the application's onCreate). */
    public static synchronized GSMCallStateHandler getInstance() {
        if (instance == null) {
            instance = new GSMCallStateHandler();
            TelephonyManager tm = (TelephonyManager) ClientCommonApplication.getInstance()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        return instance;
    }

    public void addListener(PhoneStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** True while a phone call rings or is off hook. */
    public boolean isGSMCallInProgress() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        callState = state;
        ArrayList<PhoneStateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<PhoneStateListener>(listeners);
        }
        for (PhoneStateListener listener : copy) {
            listener.onCallStateChanged(state, incomingNumber);
        }
    }
}
