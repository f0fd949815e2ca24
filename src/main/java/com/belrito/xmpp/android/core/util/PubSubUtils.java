package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.freetext.FreeTextPubSubIQ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.xmlpull.v1.XmlPullParser;

/**
 * Publish-subscribe helpers: finding the service and sending requests to it.
 */
public class PubSubUtils {

    public static final String NAMESPACE = "http://jabber.org/protocol/pubsub";
    private static final String FREE_TEXT_NODE = "presence-status-text-";

    /**
     * The server's items whose identity is pubsub/service.
     */
    public static Collection<String> getServiceNames(Connection con)
	    throws XMPPException {
	ArrayList<String> result = new ArrayList<String>();
	ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(con);
	DiscoverItems items = sdm.discoverItems(con.getServiceName());
	for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
	    String jid = it.next().getEntityID();
	    try {
		DiscoverInfo info = sdm.discoverInfo(jid);
		for (Iterator<DiscoverInfo.Identity> ids = info.getIdentities(); ids
			.hasNext();) {
		    DiscoverInfo.Identity id = ids.next();
		    if ("pubsub".equals(id.getCategory())
			    && "service".equals(id.getType())) {
			result.add(jid);
			break;
		    }
		}
	    } catch (XMPPException e) {
		// an item that does not answer is no pubsub service
	    }
	}
	return result;
    }

    /**
     * Sends a pubsub request with the given content of the pubsub element and waits up to
     * timeout ms for the answer. Throws on no answer or an error answer.
     */
    public static IQ send(Connection con, String service, IQ.Type type,
	    final String content, long timeout) throws XMPPException {
	IQ iq = new IQ() {
	    @Override
	    public String getChildElementXML() {
		return "<pubsub xmlns=\"" + NAMESPACE + "\">" + content + "</pubsub>";
	    }
	};
	iq.setType(type);
	iq.setTo(service);
	PacketCollector collector = con.createPacketCollector(new PacketIDFilter(
		iq.getPacketID()));
	con.sendPacket(iq);
	IQ response = (IQ) collector.nextResult(timeout);
	collector.cancel();
	if (response == null) {
	    throw new XMPPException("No response from the server.");
	}
	if (response.getType() == IQ.Type.ERROR) {
	    throw new XMPPException(response.getError());
	}
	return response;
    }

    /**
     * Subscribes the JID to the node, so that the server announces its changes.
     */
    public static void subscribe(Connection con, String service, String node, String jid,
	    long timeout) throws XMPPException {
	send(con, service, IQ.Type.SET, "<subscribe node=\"" + node + "\" jid=\"" + jid + "\"/>",
		timeout);
    }

    /**
     * Publishes one item, creating the node first when the server does not know it.
     */
    public static void publish(Connection con, String service, String node,
	    String itemId, String payload, long timeout) throws XMPPException {
	String content = "<publish node=\"" + node + "\"><item id=\"" + itemId
		+ "\">" + payload + "</item></publish>";
	try {
	    send(con, service, IQ.Type.SET, content, timeout);
	} catch (XMPPException e) {
	    if (e.getXMPPError() == null
		    || !"item-not-found".equals(e.getXMPPError().getCondition())) {
		throw e;
	    }
	    send(con, service, IQ.Type.SET, "<create node=\"" + node + "\"/>", timeout);
	    send(con, service, IQ.Type.SET, content, timeout);
	}
    }

    /**
     * The payload (as XML text) of the last item of a node, or null when the node has none.
     * Throws on no answer or an error answer, e.g. item-not-found for a node that does not exist.
     */
    public static String getItem(Connection con, String service, String node,
	    long timeout) throws XMPPException {
	// The pubsub element is parsed into an ItemsIQ. The provider stays registered: other
	// threads swap their own in for the same element, and removing it here could take theirs
	// away while their answer is on its way. A FreeTextDownloadThread registers its parser once
	// and removes it once, and each of those steps can take at most one of our answers: such an
	// answer is asked for again at once.
	for (int i = 0; i < 10; i++) {
	    ProviderManager.getInstance().addIQProvider("pubsub", NAMESPACE,
		    new ItemsProvider());
	    IQ response = send(con, service, IQ.Type.GET, "<items node=\"" + node
		    + "\"/>", timeout);
	    if (response instanceof ItemsIQ) {
		return ((ItemsIQ) response).payload;
	    }
	}
	throw new XMPPException("Answer read by another parser.");
    }

    /**
     * Also a FreeTextPubSubIQ: FreeTextDownloadThread swaps its own parser in for the same
     * element while its request is open, so an answer to either may reach the other's parser.
     * For the free text node this one fills in what FreeTextDownloadThread reads.
     */
    private static class ItemsIQ extends FreeTextPubSubIQ {
	private String payload;
	private String firstText;
    }

    private static class ItemsProvider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
	    ItemsIQ iq = new ItemsIQ();
	    String node = null;
	    int depth = parser.getDepth();
	    while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
		    continue;
		}
		if (parser.getDepth() == depth + 1) {
		    node = parser.getAttributeValue(null, "node");
		} else if (parser.getDepth() == depth + 3) {
		    // pubsub/items/item/payload: the last item wins
		    StringBuilder b = new StringBuilder();
		    iq.firstText = null;
		    copy(parser, b, "", iq);
		    iq.payload = b.toString();
		}
	    }
	    if (node != null && node.startsWith(FREE_TEXT_NODE)) {
		iq.setId(node.substring(FREE_TEXT_NODE.length()));
		if (iq.firstText != null) {
		    iq.setFreeText(iq.firstText);
		}
	    }
	    return iq;
	}

	/**
	 * Writes the element the parser is on, with its content, back to XML text.
	 */
	private static void copy(XmlPullParser p, StringBuilder b, String parentNs, ItemsIQ iq)
		throws Exception {
	    String ns = p.getNamespace() == null ? "" : p.getNamespace();
	    String name = p.getName();
	    b.append('<').append(name);
	    if (!ns.equals(parentNs)) {
		b.append(" xmlns=\"").append(StringUtils.escapeForXML(ns)).append('"');
	    }
	    for (int i = 0; i < p.getAttributeCount(); i++) {
		String ans = p.getAttributeNamespace(i), prefix = p.getAttributePrefix(i);
		b.append(' ');
		if (ans != null && ans.length() > 0 && prefix != null) {
		    b.append("xmlns:" + prefix + "=\"" + StringUtils.escapeForXML(ans)
			    + "\" " + prefix + ":");
		}
		b.append(p.getAttributeName(i)).append("=\"")
			.append(StringUtils.escapeForXML(p.getAttributeValue(i))).append('"');
	    }
	    b.append('>');
	    while (true) {
		int event = p.next();
		if (event == XmlPullParser.START_TAG) {
		    copy(p, b, ns, iq);
		} else if (event == XmlPullParser.TEXT) {
		    if (iq.firstText == null) {
			iq.firstText = p.getText();
		    }
		    b.append(StringUtils.escapeForXML(p.getText()));
		} else if (event == XmlPullParser.END_TAG) {
		    break;
		}
	    }
	    b.append("</").append(name).append('>');
	}
    }
}
