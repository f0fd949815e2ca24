package com.belrito.xmpp.android.freetext;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the own presence status text from a pubsub node and, on the first run, also subscribes
 * to that node, creating it when the server reports it missing.
 */
public class FreeTextDownloadThread extends Thread {

	private static final String TAG = Log.getTagClient(FreeTextDownloadThread.class);

	private long timeout;
	private boolean isFirstTime;
	
	private Context ctx;
	private UserConfiguration config;
	
	private String username;
	private String pubSubService;
	
	private Connection con;

	/**
	 * Prepares a new thread to download the presence status text from the XMPP server
	 * 
	 * @param con
	 *            The XMPP connection
	 * @param config
	 *            The client configuration
	 */
	public FreeTextDownloadThread(Context ctx, Connection con,
			UserConfiguration config, boolean isFirstTime, String pubSubService) {
		
		this.username = config.getOwnJid();
		this.ctx = ctx;
		this.isFirstTime = isFirstTime;
		this.timeout = config.getTimeout();
		
		this.con = con;
		this.config = config;
		this.pubSubService = pubSubService;
	}

	@Override
	public void run() {

		// Registered before the GET so the items reply is parsed into a FreeTextPubSubIQ, which
		// sendPresenceStoragePubSub checks for.
		ProviderManager.getInstance().addIQProvider("pubsub",
				"http://jabber.org/protocol/pubsub", new FreeTextIQProvider());

		// try up to 10 times
		for (int i = 0; i < 10; i++) {
			try {
				sendPresenceStoragePubSub("items",
						IQ.Type.GET);
				break;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				if (con.isConnected()) {
					try {
						sleep(timeout);
					} catch (InterruptedException e1) {
						Log.e(TAG, e1.getMessage(), e1);
					}
				} else {
					// A lost connection ends the thread at once, skipping the subscribe step.
					ProviderManager.getInstance().removeIQProvider("pubsub",
							"http://jabber.org/protocol/pubsub");
					return;
				}
			}
		}

		// Removed once the GET attempts are over, so later pubsub replies on this connection are
		// no longer parsed by this class's parser.
		ProviderManager.getInstance().removeIQProvider("pubsub",
				"http://jabber.org/protocol/pubsub");

		if (isFirstTime) {
			boolean nodeCreationTried = false;
			// try up to 10 times
			for (int i = 0; i < 10; i++) {
				try {
					sendPresenceStoragePubSub("subscribe",
							IQ.Type.SET);
					break;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					// A missing node is created and the subscribe retried without spending one of
					// the 10 attempts.
					if (!nodeCreationTried && e.getMessage().contains("item-not-found(404)")) {
						nodeCreationTried = true;
						handleNewFreeTextPubSubNode();
						// i - 1 since we want one more iteration
						i--;
					} else if (con.isConnected()) {
						try {
							sleep(timeout);
						} catch (InterruptedException e1) {
							Log.e(TAG, e1.getMessage(), e1);
						}
					} else {
						return;
					}
				}
			}
		}
	}

	private void handleNewFreeTextPubSubNode() {
		// try up to 10 times
		for (int i = 0; i < 10; i++) {
			try {
				sendPresenceStoragePubSub("create", 
						IQ.Type.SET);
				break;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				if (con.isConnected()) {
					try {
						sleep(timeout);
					} catch (InterruptedException e1) {
						Log.e(TAG, e1.getMessage(), e1);
					}
				} else {
					// Stops creating but returns to the subscribe loop, which then sees the
					// dropped connection and ends the thread.
					break;
				}
			}
		}
	}

	/**
	 * Sends a pubsub packet for the free text node.
	 * 
	 * @param pubSubType
	 *            Indicates on of the possible pubsub request types.
	 * @param type
	 *            Indicates GET or SET.
	 * @throws Exception
	 */
	private void sendPresenceStoragePubSub(
			final String pubSubType, final IQ.Type type) throws Exception {

		IQ privateDataSet = new IQ() {
			@Override
			public String getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
				// For user "alice" and service "example" the node is
				// "presence-status-text-alice-example".
				buf.append("<" + pubSubType + " node=\"presence-status-text-" + config.getUser() + "-" + config.getService() + "\" jid=\"" + username + "\"/>");
				buf.append("</pubsub>");
				return buf.toString();
			}
		};
		privateDataSet.setType(type);
		privateDataSet.setTo(pubSubService);

		String packetID = privateDataSet.getPacketID();
		// The collector is created before sending so a fast reply cannot arrive unobserved.
		PacketCollector collector = con.createPacketCollector(
				new PacketIDFilter(packetID));
		
		con.sendPacket(privateDataSet);

		// Wait up to a certain number of seconds for a reply.
		IQ response = (IQ) collector.nextResult(timeout);
		// Cancelled whether or not a reply came, so the collector stops gathering packets.
		collector.cancel();
		if (response == null) {
			// Thrown so the caller's retry loop treats a timeout like any other failure.
			throw new XMPPException("No response from the server.");
		}
		// Interpret the reply. There should be no error
		if (response.getType() == IQ.Type.ERROR) {
			throw new XMPPException(response.getError());
		} else {
			// If the response was a pubsub GET, parse the custom server
			// response to get the latest free text
			if (type == IQ.Type.GET &&
					response instanceof FreeTextPubSubIQ &&
					((FreeTextPubSubIQ) response).getId().equals(config.getUser() + '-' + config.getService())) {
				config.setLatestFreeText(((FreeTextPubSubIQ) response)
						.getFreeText());
				Presence presence = con.getRoster().getPresence(username);
				// Check if we are invisible, if so report ourselves as unavailable
				if (presence.getFrom().contains(XMPPConnector.getInstance(ctx).getConfig().getOwnJid()) &&
				   XMPPConnector.getInstance(ctx).isInInvisibleState()) {
					// While invisible, listeners see the own contact as unavailable, with the
					// lowest priority.
					String from = presence.getFrom();
					presence = new Presence(Presence.Type.unavailable);
					presence.setFrom(from);
					presence.setPriority(-100);
				}
				
				if (presence != null &&
					presence.getFrom() != null) {
					presence.setStatus(config.getLatestFreeText());
					// Notify all roster listeners of this presence change.
					ArrayList<RosterListener> listeners = XMPPConnector.getInstance(ctx).getHolder().getRosterListeners();
					for (RosterListener rosterListener : listeners) {
						rosterListener.presenceChanged(presence);
					}
					// Listeners are told first, then the own presence carrying the new text is
					// sent.
					XMPPConnector.getInstance(ctx).sendPresence();
				}
			}
		}
	}

	private class FreeTextIQProvider implements IQProvider {

		@Override
		public FreeTextPubSubIQ parseIQ(XmlPullParser parser) throws Exception {
			FreeTextParser parseContactProvider = new FreeTextParser();
			return parseContactProvider.parseIQ(parser);
		}

	}

	private class FreeTextParser implements IQProvider {

		@Override
		public FreeTextPubSubIQ parseIQ(XmlPullParser xpp)
				throws Exception {
			FreeTextPubSubIQ freeText = new FreeTextPubSubIQ();

			int eventType = xpp.getEventType();
			String currentTag = xpp.getName();

			// <pubsub xmlns="http://jabber.org/protocol/pubsub">
			// <items
			// node="presence-status-text-<user>-<service>">
			// <item id="presence-status-text-data-item-<user>"><data
			// state="available" status="foo" /></item>
			// </items>
			// </pubsub>

			// Keep looping until we reach the "/pubsub" tag or the end of the
			// document.
			while (!(eventType == XmlPullParser.END_TAG
					&& "pubsub".equals(currentTag))) {

				// TODO: This is not proper XML parsing, try to use the library
				// better
				eventType = xpp.next();
				currentTag = xpp.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (currentTag.equals("items")) {
						String node = xpp.getAttributeValue(
								null, "node");
						if (!TextUtils.isEmpty(node) &&
							node.contains("presence-status-text-")) {
							// Keeps everything after the prefix, i.e. "<user>-<service>".
							String id = node.substring(node.indexOf("presence-status-text-")
									+ "presence-status-text-".length());
							freeText.setId(id);
						}
					} else if (currentTag.equals("item")) {
						String id = xpp.getAttributeValue(
								null, "id");
						if (!TextUtils.isEmpty(id) &&
							id.contains("presence-status-text-data-item-")) {
							while (!(eventType == XmlPullParser.END_TAG
									&& "item".equals(currentTag))) {
								eventType = xpp.next();
								currentTag = xpp.getName();
								if (eventType == XmlPullParser.START_TAG
										&& "data".equals(currentTag)) {
									freeText.setFreeText(xpp.getAttributeValue(null, "status"));
								} else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
									freeText.setFreeText(xpp.getText());
								}
							}
						}
					}
				}
			}
			return freeText;
		}
	}
}
