package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * XEP-0307 unique room name request to a MUC service; the answer carries the name.
 */
public class UniqueIQ extends IQ {

    public static final String ELEMENT = "unique";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#unique";

    private String uniqueId;

    public String getUniqueId() {
	return uniqueId;
    }

    @Override
    public String getChildElementXML() {
	if (uniqueId == null) {
	    return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
	}
	return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">" + uniqueId + "</"
		+ ELEMENT + ">";
    }

    /**
     * Parses the answer so that it reaches the connection's listeners as a UniqueIQ.
     */
    public static class Provider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
	    UniqueIQ iq = new UniqueIQ();
	    iq.uniqueId = parser.nextText().trim();
	    return iq;
	}
    }
}
