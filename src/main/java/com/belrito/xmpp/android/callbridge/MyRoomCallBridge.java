/*
 * Holds the My Room bridge fields, writes them as one XML element with toXML, and rebuilds them
 * from a DOM element with parse. Both use the same tag and namespace constants from
 * PrivateStorageElements, so a round trip keeps every field that is not null. The download thread
 * calls parse and hands the result to the listener.
 */
package com.belrito.xmpp.android.callbridge;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.util.PrivateStorageElements;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The user's My Room conference bridge (dial-in number, conference id, PINs) as kept on the
 * server, or the mark that it is provisioned automatically.
 */
public class MyRoomCallBridge implements PrivateStorageElements {

    /**
     * The string fields stay null until they are set or parsed, and toXML leaves out null fields.
     */
    private String dial;
    private String confId;
    private String moderatorPin;
    private String securityPin;
    /**
     * This defaults to false and is always written, as "true" or "false".
     */
    private boolean autoprovisioned;

    public String getDial() {
	return dial;
    }

    public void setDial(String dial) {
	this.dial = dial;
    }

    public String getConfId() {
	return confId;
    }

    public void setConfId(String confId) {
	this.confId = confId;
    }

    public String getModeratorPin() {
	return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
	this.moderatorPin = moderatorPin;
    }

    public String getSecurityPin() {
	return securityPin;
    }

    public void setSecurityPin(String securityPin) {
	this.securityPin = securityPin;
    }

    public void setAutoprovisioned(boolean autoprovisioned) {
	this.autoprovisioned = autoprovisioned;
    }

    /**
     * True when the user entered a bridge: a dial-in number, not automatic provisioning.
     */
    public boolean isPopulated() {
	// TextUtils.isEmpty treats null and "" the same way. For example, with autoprovisioned false
	// and dial "", this returns false.
	return !autoprovisioned && !TextUtils.isEmpty(dial);
    }

    public String toXML() {
	StringBuilder b = new StringBuilder("<" + TAG_MY_ROOM_CALL_BRIDGE + " xmlns=\""
		+ NAMESPACE + "\">");
	tag(b, TAG_DIAL, dial);
	tag(b, TAG_CONF_ID, confId);
	tag(b, TAG_MODERATOR_PIN, moderatorPin);
	tag(b, TAG_SECURITY_PIN, securityPin);
	tag(b, TAG_AUTOPROVISIONED, Boolean.toString(autoprovisioned));
	return b.append("</" + TAG_MY_ROOM_CALL_BRIDGE + ">").toString();
    }

    static MyRoomCallBridge parse(Element root) {
	MyRoomCallBridge bridge = new MyRoomCallBridge();
	// Unknown tags are ignored. If a tag appears twice, the later value overwrites the earlier
	// one.
	for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
	    // Text and whitespace nodes have a null local name, so they match no tag. Elements from a
	    // parser that is not namespace aware also report null, which is why the download thread
	    // turns namespace awareness on.
	    String tag = n.getLocalName(), text = n.getTextContent();
	    if (TAG_DIAL.equals(tag)) {
		bridge.dial = text;
	    } else if (TAG_CONF_ID.equals(tag)) {
		bridge.confId = text;
	    } else if (TAG_MODERATOR_PIN.equals(tag)) {
		bridge.moderatorPin = text;
	    } else if (TAG_SECURITY_PIN.equals(tag)) {
		bridge.securityPin = text;
	    } else if (TAG_AUTOPROVISIONED.equals(tag)) {
		// Any text other than "true" (ignoring case) gives false.
		bridge.autoprovisioned = Boolean.parseBoolean(text);
	    }
	}
	return bridge;
    }

    private static void tag(StringBuilder b, String tag, String value) {
	if (value != null) {
	    // Values are escaped with Smack's escapeForXML, while tag names are constants and are
	    // appended as they are.
	    b.append("<" + tag + ">" + StringUtils.escapeForXML(value) + "</" + tag + ">");
	}
    }
}
