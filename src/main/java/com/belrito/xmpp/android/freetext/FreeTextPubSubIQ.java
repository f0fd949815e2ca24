package com.belrito.xmpp.android.freetext;

import org.jivesoftware.smack.packet.IQ;

/**
 * Answer to a request for the items of the free text node: id is "<user>-<service>" taken from
 * the node name, freeText the stored status text (empty when the node holds none).
 */
public class FreeTextPubSubIQ extends IQ {

    private String id;
    private String freeText = "";

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    public String getFreeText() {
	return freeText;
    }

    public void setFreeText(String freeText) {
	this.freeText = freeText;
    }

    @Override
    public String getChildElementXML() {
	return null;
    }
}
