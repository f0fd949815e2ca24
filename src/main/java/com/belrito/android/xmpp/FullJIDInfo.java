package com.belrito.android.xmpp;

/**
 * One resource of a contact: the resource name, whether it supports group chat, and its
 * geolocation.
 */
public class FullJIDInfo {

    private String fullJID;
    private boolean groupChatSupported;
    private GeoLocation geolocation;

    /**
     * Holds the resource part only, e.g. "phone" of "alice@host/phone".
     */
    public String getFullJID() {
        return fullJID;
    }

    public void setFullJID(String fullJID) {
        this.fullJID = fullJID;
    }

    public void setGroupChatSupported(boolean groupChatSupported) {
        this.groupChatSupported = groupChatSupported;
    }

    public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }
}
