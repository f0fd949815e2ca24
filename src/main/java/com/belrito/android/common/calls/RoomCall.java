package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

public class RoomCall extends Call {

    private final ArrayList<String> callPins;

    /**
     * @param callId call id.
     * @param remoteContact remote contact of the call.
     * @param isVideo whether the call is a video call.
     * @param pins PINs of the room call.
     * @param securityLevel security level of the call.
     */
    public RoomCall(int callId, ContactInfo remoteContact, boolean isVideo, ArrayList<String> pins, String securityLevel) {
        // The pins list is stored as given, not copied, so later changes by the caller show
        // through getCallPins.
        super(callId, remoteContact, 1, isVideo, -1, false, securityLevel);
        callPins= pins;
    }

    public ArrayList<String> getCallPins() {
        return callPins;
    }
}
