package com.belrito.android.sipsimple;

/**
 * Presence modes exchanged with the SIP SIMPLE library. The first text of each state is the one
 * published; the others are also accepted when received.
 */
public enum SipSimpleUserPresenceState {
    ONLINE("online", "available", "open"),
    OFFLINE("offline", "unavailable", "closed"),
    UNKNOWN("unknown"),
    DND("dnd", "busy"),
    AWAY("away"),
    IDLE("idle"),
    INVISIBLE("invisible");

    private final String[] associatedTexts;

    SipSimpleUserPresenceState(String... associatedTexts) {
        this.associatedTexts = associatedTexts;
    }

    public String getAssociatedText() {
        return associatedTexts[0];
    }

    public String[] getAssociatedTexts() {
        return associatedTexts;
    }

    /**
     * Ignores case. Never returns null: null or an unknown text gives UNKNOWN.
     */
    public static SipSimpleUserPresenceState searchByAssociatedText(String text) {
        if (text != null) {
            for (SipSimpleUserPresenceState state : values()) {
                for (String associatedText : state.associatedTexts) {
                    if (associatedText.equalsIgnoreCase(text.trim())) {
                        return state;
                    }
                }
            }
        }
        return UNKNOWN;
    }
}
