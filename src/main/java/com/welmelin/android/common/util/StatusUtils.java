/*
 * Converts presence data into ContactStatus codes. It checks whether a presence priority holds a
 * status code, derives a status from an XMPP presence type and mode, and maps SIP SIMPLE mode
 * text. All methods are static and share no state.
 */
package com.welmelin.android.common.util;

import com.belrito.android.sipsimple.SipSimpleUserPresenceState;

import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.packet.Presence;

/**
 * Maps XMPP and SIP SIMPLE presence to the status codes of ContactStatus.
 */
public class StatusUtils {

    /**
     * True when the presence priority carries one of the ContactStatus codes.
     */
    public static boolean isSupportedPriority(int priority) {
        // Only these twelve codes return true; offline, invisible and ordinary priority values do
        // not.
        switch (priority) {
            case ContactStatus.CONTACT_STATUS_ON_MOBILE:
            case ContactStatus.CONTACT_STATUS_AT_DESC:
            case ContactStatus.CONTACT_STATUS_ONLINE:
            case ContactStatus.CONTACT_STATUS_AWAY:
            case ContactStatus.CONTACT_STATUS_BUSY:
            case ContactStatus.CONTACT_STATUS_BUSY_IM:
            case ContactStatus.CONTACT_STATUS_DND_ALL:
            case ContactStatus.CONTACT_STATUS_DND_SELF:
            case ContactStatus.CONTACT_STATUS_IN_CALL:
            case ContactStatus.CONTACT_STATUS_IN_CALL_IM:
            case ContactStatus.CONTACT_STATUS_IN_MEETING:
            case ContactStatus.CONTACT_STATUS_IN_MEETING_IM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Status from a presence that carries no status code: type "unavailable" is offline, else the
     * mode (a Presence.Mode ordinal) decides.
     */
    public static int getXmppUserPresenceState(String type, int modeOrdinal) {
        // The type is compared with the enum name, case-sensitively; a null type is not treated as
        // unavailable and moves on to the mode checks.
        if (Presence.Type.unavailable.name().equals(type)) {
            return ContactStatus.CONTACT_STATUS_OFFLINE;
        }
        // The mode is compared by ordinal, so the caller must pass an ordinal of this same
        // Presence.Mode enum. Both away and xa give AWAY; for example, the dnd ordinal gives BUSY
        // instead.
        if (modeOrdinal == Presence.Mode.away.ordinal() || modeOrdinal == Presence.Mode.xa.ordinal()) {
            return ContactStatus.CONTACT_STATUS_AWAY;
        }
        if (modeOrdinal == Presence.Mode.dnd.ordinal()) {
            return ContactStatus.CONTACT_STATUS_BUSY;
        }
        // Every other mode, including an ordinal that matches no mode at all, counts as online.
        return ContactStatus.CONTACT_STATUS_ONLINE;
    }

    public static int getSipSimpleContactStatus(String presenceMode) {
        // IDLE shares AWAY with AWAY itself, and every state not listed here gives offline.
        switch (SipSimpleUserPresenceState.searchByAssociatedText(presenceMode)) {
            case ONLINE:
                return ContactStatus.CONTACT_STATUS_ONLINE;
            case DND:
                return ContactStatus.CONTACT_STATUS_BUSY;
            case AWAY:
            case IDLE:
                return ContactStatus.CONTACT_STATUS_AWAY;
            case INVISIBLE:
                return ContactStatus.CONTACT_STATUS_INVISIBLE;
            default:
                return ContactStatus.CONTACT_STATUS_OFFLINE;
        }
    }
}
