package com.belrito.android.xmpp;

/**
 * One resource of a contact: the resource name. Group chat support and geolocation are set but
 * nothing reads them, so they are not kept.
 */
public class FullJIDInfo {

    private String fullJID;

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
        // Nothing reads it.
    }

    public void setGeolocation(GeoLocation geolocation) {
        // Nothing reads it.
    }
}
