package com.belrito.xmpp.android.core;

import android.text.TextUtils;
import android.util.Base64;

/**
 * A contact's vCard as the app keeps it, with the My Room values decoded.
 */
public class XMPPVCard extends ExtendedVCard {

    public XMPPVCard(ExtendedVCard card) {
	super(card);
    }

    /**
     * The contact's My Room JID, or null when none is set or it does not decode.
     */
    public String getRoomId() {
	return decode(getChatRoomId());
    }

    public String getCallId() {
	return decode(getCallRoomId());
    }

    private static String decode(String value) {
	if (TextUtils.isEmpty(value)) {
	    return null;
	}
	try {
	    return new String(Base64.decode(value, Base64.NO_WRAP));
	} catch (Exception e) {
	    return null;
	}
    }
}
