package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import org.jivesoftware.smack.ContactStatus;

/**
 * A roster contact: bare JID, subscription, presence code (a ContactStatus value,
 * CONTACT_STATUS_OFFLINE offline), note and the SIP URI and My Room data read from its vCard.
 */
public class XMPPContact extends AbstractContact {

    private String uri;
    private String sipUri;
    private String subscriptionType;
    private int xmppPresenceState = ContactStatus.CONTACT_STATUS_OFFLINE;
    private String note;
    private int status;
    private String myRoomId;
    private String myRoomCallId;
    private GeoLocation geolocation;
    private boolean temp;
    private XMPPVCard vCard;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the JID when there is no name.
     */
    @Override
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? uri : name;
    }

    @Override
    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    @Override
    public boolean hasSipUri() {
        return !TextUtils.isEmpty(sipUri);
    }

    /**
     * Roster item type: "none", "to", "from", "both" or "remove".
     */
    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * True when we receive the contact's presence ("to" or "both").
     */
    public boolean isSubscribed() {
        return "to".equals(subscriptionType) || "both".equals(subscriptionType);
    }

    public int getXmppPresenceState() {
        return xmppPresenceState;
    }

    public void setXmppPresenceState(int xmppPresenceState) {
        this.xmppPresenceState = xmppPresenceState;
    }

    public boolean isOffline() {
        return xmppPresenceState == ContactStatus.CONTACT_STATUS_OFFLINE;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setvCard(XMPPVCard vCard) {
        this.vCard = vCard;
    }

    public String getMyRoomId() {
        return myRoomId;
    }

    public void setMyRoomId(String myRoomId) {
        this.myRoomId = myRoomId;
    }

    public String getMyRoomCallId() {
        return myRoomCallId;
    }

    public void setMyRoomCallId(String myRoomCallId) {
        this.myRoomCallId = myRoomCallId;
    }

    public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }

    public GeoLocation getLatestGeolocation() {
        return geolocation;
    }

    @Override
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    /**
     * Same JID gives 0. Contacts that are not offline come first, then by display name ignoring
     * case. Anything that is not an XMPPContact sorts after.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof XMPPContact)) {
            return 1;
        }
        XMPPContact other = (XMPPContact) o;
        if (uri != null && uri.equals(other.uri)) {
            return 0;
        }
        if (isOffline() != other.isOffline()) {
            return isOffline() ? 1 : -1;
        }
        String name1 = getDisplayName() == null ? "" : getDisplayName();
        String name2 = other.getDisplayName() == null ? "" : other.getDisplayName();
        int result = name1.compareToIgnoreCase(name2);
        return result != 0 ? result : name1.compareTo(name2);
    }

    @Override
    public String toString() {
        return "XMPPContact{uri=" + uri + ", state=" + xmppPresenceState + '}';
    }
}
