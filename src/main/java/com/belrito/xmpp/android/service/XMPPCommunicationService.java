/*
 * Runs an Android service that owns one Smack XMPP connection and turns integer-coded intent
 * commands into XMPP actions. Intents reach onStart or onStartCommand, which post their extras to
 * XMPPHandler. START runs handleXmppStart, then loginWithBestConnection, then tryToLogin; other
 * commands are dispatched only on an authenticated connection, mostly on short-lived threads.
 * After login, registerListeners wires roster, chat, subscription, invitation, unique-ID and
 * publish-subscribe callbacks back into this class, which update XMPPConnector state and fan
 * events out to its listener lists. AppState steers login and error handling, vCard edits share
 * vCardLock, and nothing runs after STOP.
 */
package com.belrito.xmpp.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeDownloadThread;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeUploadThread;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.ExtendedVCard;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.UniqueIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.EventListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.ContactStoreDownloadThread;
import com.belrito.xmpp.android.extended.ContactStoreTimestampUtils;
import com.belrito.xmpp.android.extended.ContactStoreUploadThread;
import com.belrito.xmpp.android.freetext.FreeTextDownloadThread;
import com.belrito.xmpp.android.freetext.FreeTextUploadThread;
import com.belrito.xmpp.android.logger.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.Roster.SubscriptionMode;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SeeOtherHostException;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.provider.MessageEventProvider;

/**
 * Acts as the single Smack listener for its connection: connection, roster, chat, invitation and
 * the subscription packet filter all point back to this instance. Each callback mostly updates
 * XMPPConnector's stores and then forwards to the listener lists held by XMPPConnector's holder,
 * so a new callback usually follows the same pattern.
 */
public class XMPPCommunicationService extends Service implements
	ChatManagerListener, ConnectionListener, PacketListener, RosterListener,
	InvitationListener {

    /*
     * constants
     */
    public static final String XMPP_COMMAND_EXTRA = "xmpp_command_extra";
    /**
     * Bundle keys read by XMPPHandler.handleMessage; each command reads only the keys it needs,
     * and a missing string key yields null from Bundle.getString.
     */
    public static final String XMPP_COMMAND_USER_EXTRA = "xmpp_command_user_extra";
    public static final String XMPP_COMMAND_USER_LIST_EXTRA = "xmpp_command_user_list_extra";
    public static final String XMPP_COMMAND_USER_NAME_EXTRA = "xmpp_command_name_extra";
    public static final String XMPP_COMMAND_ROOM_ID_EXTRA = "xmpp_command_room_name_extra";
    public static final String XMPP_COMMAND_PACKAGE_ID_EXTRA = "xmpp_command_package_id_extra";
    public static final String XMPP_COMMAND_MODE_EXTRA = "xmpp_command_mode_extra";
    public static final String XMPP_COMMAND_PRIORITY_EXTRA = "xmpp_command_priority_extra";
    public static final String XMPP_COMMAND_STATUS_EXTRA = "xmpp_command_status_extra";
    public static final String XMPP_COMMAND_MANUAL_EXTRA = "xmpp_command_manual_extra";
    public static final String XMPP_COMMAND_NEW_STATUS_EXTRA = "xmpp_command_new_status_extra";
    public static final String XMPP_COMMAND_AVATAR_URI_EXTRA = "xmpp_command_avatar_uri_extra";
    public static final String XMPP_COMMAND_SIP_URI_EXTRA = "xmpp_command_sip_uri_extra";
    public static final String XMPP_COMMAND_TIMESTAMP_EXTRA = "xmpp_command_timestamp_extra";
    public static final String XMPP_COMMAND_ADDRESSBOOK_EXTRA = "xmpp_command_addressbook_extra";
    public static final String XMPP_COMMAND_MY_ROOM_NUMBER_EXTRA = "xmpp_command_my_room_number_extra";
    public static final String XMPP_COMMAND_MY_ROOM_ID_EXTRA = "xmpp_command_my_room_id_extra";
    public static final String XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA = "xmpp_command_my_room_call_bridge_extra";
    public static final String XMPP_COMMAND_ROOM_PARTICIPANT_EXTRA = "xmpp_command_room_participant_extra";

    /**
     * Command codes carried under XMPP_COMMAND_EXTRA. All are positive, which matters because
     * onStart and onStartCommand treat the default -1, or any value of 0 or below, as "no command"
     * and post nothing.
     */
    public static final int XMPP_COMMAND_START = 101;
    public static final int XMPP_COMMAND_STOP = 110;
    public static final int XMPP_COMMAND_ADD_BUDDY = 105;
    public static final int XMPP_COMMAND_RENAME_BUDDY = 111;
    public static final int XMPP_COMMAND_REMOVE_BUDDY = 104;
    public static final int XMPP_COMMAND_SEND_DISPLAYED = 102;
    public static final int XMPP_COMMAND_SEND_PRESENCE = 103;
    public static final int XMPP_COMMAND_SEND_INVISIBLE_PRESENCE = 114;
    public static final int XMPP_COMMAND_SEND_COMPOSING = 115;
    public static final int XMPP_COMMAND_SEND_CANCELED = 116;
    public static final int XMPP_COMMAND_SUBSCRIBE_TO_BUDDY = 106;
    public static final int XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY = 107;
    public static final int XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY = 108;
    public static final int XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY = 109;
    public static final int XMPP_COMMAND_UPDATE_AVATAR = 112;
    public static final int XMPP_COMMAND_UPDATE_SIP_URI = 113;
    public static final int XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER = 126;
    public static final int XMPP_COMMAND_UPDATE_MY_ROOM_ID = 127;
    public static final int XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA = 129;
    public static final int XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA = 130;

    public static final int XMPP_COMMAND_CREATE_GROUP_CHAT = 117;
    public static final int XMPP_COMMAND_DECLINE_GROUP_CHAT = 118;
    public static final int XMPP_COMMAND_JOIN_GROUP_CHAT = 119;
    public static final int XMPP_COMMAND_GET_EXTENDED_STORAGE_TIMESTAMP = 120;
    public static final int XMPP_COMMAND_UPDATE_ADDRESSBOOK = 121;
    public static final int XMPP_COMMAND_CHECK_ADDRESSBOOK = 122;
    public static final int XMPP_COMMAND_ADD_BUDDIES = 123;
    public static final int XMPP_COMMAND_PING = 124;
    public static final int XMPP_COMMAND_RETRIEVE_ROOM_LIST = 125;
    public static final int XMPP_COMMAND_UPDATE_ROOM_INFO = 128;

    /**
     * Packet reply timeout in milliseconds, applied through SmackConfiguration only after a
     * successful login, so the connect and login steps keep whatever timeout was set before.
     */
    private static final int LOGGED_IN_PACKET_REPLY_TIMEOUT = 30000;
    /**
     * Marker placed in a participant list by retrieveUniqueUri(String); the unique-ID reply
     * handler checks for it to build a personal room instead of an ad hoc one, and the same text
     * is used as the infix of that room's address.
     */
    private static final String MY_ROOM_ID = "-myroom-";

    /*
     * SMACK library objects
     */
    private XMPPConnection con;
    private ConnectionCreationListener connectionCreationListener;

    /*
     * options variables
     */
    private ArrayList<String> subscribtionAwaiter = new ArrayList<String>();
    /**
     * Built in onCreate and registered with the MessageEventManager for both notification and
     * request events in registerListeners.
     */
    private EventListener listener;
    private MessageEventManager manager;
    /**
     * Created in onCreate, so it is bound to the Looper of the thread running onCreate, and every
     * command message is handled there in posting order.
     */
    private XMPPHandler handler;
    /**
     * Address of the multi-user chat service, discovered lazily by initGroupChatRoom and reset to
     * null in stopService so the next session discovers it again.
     */
    private String service;
    /**
     * Publish-subscribe service address, filled lazily by initPubSubService; while it stays empty,
     * getPubSubService retries discovery on every call.
     */
    private String pubSubService;
    /**
     * Maps the packet ID of each UniqueIQ request to the participants to invite, so the reply
     * listener can pick up the list by the reply's packet ID; every access is synchronised on the
     * map itself.
     */
    private HashMap<String, ArrayList<String>> initialParrticipants = new HashMap<String, ArrayList<String>>();
    /**
     * Serialises every load-modify-save of a vCard in this class, so two updates, for example
     * avatar and SIP URI, cannot load the same old card and overwrite each other's change.
     */
    private Object vCardLock = new Object();

    /**
     * The handler must be created here, before any command arrives, because onStart and
     * onStartCommand post to it without checking for null.
     */
    @Override
    public void onCreate() {
	super.onCreate();
	Logger.logTrace("com.belrito.xmpp.android.service", "onCreate");
	handler = new XMPPHandler();
	listener = new EventListener(XMPPCommunicationService.this);
    }

    @Override
    public void onDestroy() {
	// Connection creation listeners are registered statically on Connection, so without this
	// removal the listener would stay registered after the service is gone.
	if (connectionCreationListener != null) {
	    Connection.removeConnectionCreationListener(connectionCreationListener);
	}
	super.onDestroy();
    }

    /**
     * Handles the same intents as onStartCommand. Android's default onStartCommand calls this
     * method, which happens only when onStartCommand falls through to super, that is, when no
     * positive command is present; this method then finds no command either, so no message is
     * posted twice.
     */
    @Override
    public void onStart(Intent intent, int startId) {
	if (intent != null) {
	    Logger.logTrace("com.belrito.xmpp.android.service", "onStart");
	    int xmppExtra = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
	    if (xmppExtra > 0) {
		Logger.logTrace("com.belrito.xmpp.android.service",
			"sending command");
		// The whole extras bundle travels with the message, so every key for the command must be
		// put on the same intent as the command code.
		Message msg = new Message();
		msg.setData(intent.getExtras());
		handler.sendMessage(msg);
	    }
	}
    }

    /**
     * Returns null, so clients cannot bind; all interaction goes through started intents.
     */
    @Override
    public IBinder onBind(Intent arg0) {
	return null;
    }

    /**
     * Returns START_STICKY only when a command was posted, so the system may restart the service
     * later with a null intent, which the first branch passes to the default handling without
     * posting anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent == null) {
	    return super.onStartCommand(intent, flags, startId);
	} else {
	    Logger.logTrace("com.belrito.xmpp.android.service",
		    "onStartCommand");
	    int xmppExtra = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
	    if (xmppExtra > 0) {
		Logger.logTrace("com.belrito.xmpp.android.service",
			"sending command");
		Message msg = new Message();
		msg.setData(intent.getExtras());
		handler.sendMessage(msg);
		return START_STICKY;
	    } else {
		return super.onStartCommand(intent, flags, startId);
	    }
	}
    }

    /**
     * Registers the features this client advertises through service discovery for a new
     * connection. It is called only from the connection creation listener's thread, once the
     * discovery manager for that connection exists.
     */
    private void initFeatures(XMPPConnection conn) {
	ServiceDiscoveryManager sdm = ServiceDiscoveryManager
		.getInstanceFor(conn);
	sdm.addFeature("http://jabber.org/protocol/cap");
	sdm.addFeature("urn:xmpp:ping");
	sdm.addFeature("vcard-temp");
	sdm.addFeature("jabber:iq:version");
	sdm.addFeature("urn:xmpp:time");
	sdm.addFeature("http://jabber.org/protocol/disco#info");
	boolean isGroupChatEnabled = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getConfig().isGroupChatEnabled();
	// Room-related features and the room invitation listener are added only when group chat is
	// enabled in the user configuration.
	if (isGroupChatEnabled) {
	    sdm.addFeature("http://jabber.org/protocol/muc");
	    sdm.addFeature("muc_passwordprotected");
	    sdm.addFeature("muc_hidden");
	    sdm.addFeature("muc_temporary");
	    sdm.addFeature("muc_open");
	    sdm.addFeature("muc_unmoderated");
	    sdm.addFeature("muc_nonanonymous");
	    // Answers discovery requests for node "#" with no items or identities and with the full
	    // feature list of the connection held in con at the time of the request, so features added
	    // later are reported as well.
	    sdm.setNodeInformationProvider("#", new NodeInformationProvider() {
		public List<DiscoverItems.Item> getNodeItems() {
		    return null;
		}

		public List<DiscoverInfo.Identity> getNodeIdentities() {
		    return null;
		}

		public List<String> getNodeFeatures() {
		    List<String> features = new ArrayList<String>();
		    Iterator<String> iterator = ServiceDiscoveryManager
			    .getInstanceFor(con).getFeatures();
		    while (iterator.hasNext()) {
			String string = iterator.next();
			features.add(string);
		    }
		    return features;
		}
	    });
	    MultiUserChat.addInvitationListener(con, this);
	}
    }

    /**
     * Main login method
     */
    public synchronized void handleXmppStart() {
	// A full login runs unless the current connection is both connected and authenticated; null,
	// disconnected or unauthenticated connections all take the login branch.
	if (con == null || !con.isConnected() || !con.isAuthenticated()) {
	    // add feature for service discovery
	    ServiceDiscoveryManager
		    .setIdentityName("BroadTouch Business Communicator");
	    ServiceDiscoveryManager.setIdentityType("pc");
	    // The same listener object is reused across starts; removing it before adding keeps
	    // Connection from holding it twice, which would run initFeatures twice per new connection.
	    if (connectionCreationListener == null) {
		connectionCreationListener = new ConnectionCreationListener() {
		    public void connectionCreated(final Connection connection) {
			new Thread() {
			    public void run() {
				try {
				    // Waits by busy-looping on a separate thread until Smack has created the
				    // discovery manager for this connection, then registers features; any
				    // exception is dropped, so features may then be missing.
				    while (ServiceDiscoveryManager
					    .getInstanceFor(connection) == null) {
				    }
				    initFeatures((XMPPConnection) connection);
				} catch (Exception e) {
				}
			    }
			}.start();

		    }
		};
	    } else {
		Connection.removeConnectionCreationListener(connectionCreationListener);
	    }
	    Connection.addConnectionCreationListener(connectionCreationListener);
	    final UserConfiguration config = XMPPConnector.getInstance(
		    XMPPCommunicationService.this).getConfig();

	    // With an incomplete configuration no connection is tried; listeners get onLoginFailed and
	    // the state becomes STATE_OFFLINE through notifyLoginFailed.
	    if (config.isComplete()) {
		ArrayList<ConnectionConfiguration> connections = XMPPConnector
			.getInstance(XMPPCommunicationService.this)
			.getAllConnections();
		loginWithBestConnection(connections);
	    } else {
		Logger.logError("com.belrito.xmpp.android.service",
			"wrong config");
		notifyLoginFailed("wrong config", null);
	    }

	} else {
	    Logger.logTrace("com.belrito.xmpp.android.service",
		    "already connected!");
	    // Already online: the presence is resent, the state is forced to STATE_ONLINE and
	    // listeners get onLoginSuccsessfull(false), the same call a fresh login makes.
	    ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
		    XMPPCommunicationService.this).getHolder()
		    .getCoreEventsListeners();
	    XMPPConnector.getInstance(XMPPCommunicationService.this)
		    .sendPresence();
	    XMPPConnector.getInstance(XMPPCommunicationService.this)
		    .getAppState().setState(AppState.STATE_ONLINE);
	    for (CoreEventsListener listener : listeners) {
		listener.onLoginSuccsessfull(false);
	    }
	}
    }

    /**
     * Tries the candidate configurations in list order, removing each before its attempt, and
     * stops at the first that does not throw. Failure is reported only after the last candidate
     * fails; for an empty list nothing is tried and no listener is told. The list passed in is
     * emptied as it goes.
     */
    private synchronized void loginWithBestConnection(
	    ArrayList<ConnectionConfiguration> connections) {
	while (!connections.isEmpty()) {
	    try {
		ConnectionConfiguration bestConnection = connections.remove(0);
		tryToLogin(bestConnection);
		break;
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service",
			"failed to connect " + e.getMessage(), e);
		if (connections.isEmpty()) {
		    notifyLoginFailed("failed to connect", e);
		}
	    }
	}
    }

    private synchronized void tryToLogin(
	    ConnectionConfiguration connectionConfiguration) throws Exception {
	AppState state = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getAppState();
	final UserConfiguration config = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getConfig();
	// A fresh connection is built only when the state is STATE_OFFLINE or there is no live
	// connection. Otherwise the connected socket is reused and only the login step below runs.
	if (state.getState() == AppState.STATE_OFFLINE || con == null
		|| !con.isConnected()) {
	    // An old connection that is still connected is detached from this listener before
	    // disconnecting, so its close does not come back through connectionClosed and mark the new
	    // login offline.
	    if (con != null && con.isConnected()) {
		con.removeConnectionListener(XMPPCommunicationService.this);
		con.disconnect();
	    }
	    con = XMPPConnector.getInstance(XMPPCommunicationService.this)
		    .prepareConnection(connectionConfiguration);
	    con.addConnectionListener(XMPPCommunicationService.this);
	    // STATE_CONNECTING is set before connect() so that connectionClosedOnError, which acts on
	    // STATE_CONNECTING and STATE_CONNECTED, can catch a see-other-host redirect raised while
	    // connecting.
	    state.setState(AppState.STATE_CONNECTING);
	    try {
		con.connect();
		state.setState(AppState.STATE_CONNECTED);
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service",
			"failed to connect " + e.getMessage(), e);
		// A see-other-host redirect carries "host" or "host:port". For "host2:5223" this yields
		// host "host2" and port 5223; for "host2" or an unparsable port such as "host2:abc" the
		// port stays 0, and createConnectionForHost receives 0.
		if (e instanceof SeeOtherHostException) {
		    // try to connect to other host
		    String[] hostinfo = ((SeeOtherHostException) e)
			    .getOtherHost().split(":");
		    String host = hostinfo[0];
		    int port = 0;
		    if (hostinfo.length > 1) {
			try {
			    port = Integer.parseInt(hostinfo[1]);
			} catch (Exception exp) {
			}
		    }
		    ConnectionConfiguration tempConnectionConfig = XMPPConnector
			    .getInstance(XMPPCommunicationService.this)
			    .createConnectionForHost(host, port);
		    // When the configuration asks for it, SSL validation for the redirect is checked
		    // against the new host name instead of the configured domain.
		    if (XMPPConnector.getInstance(
			    XMPPCommunicationService.this).getConfig()
			    .isUseDomainForSSLValidation()) {
			tempConnectionConfig.setDomainForSSLValidation(host);
		    }
		    // The redirect is followed by a recursive login attempt; if it succeeds this attempt
		    // ends, and if it throws, the exception goes to loginWithBestConnection as this
		    // candidate's failure.
		    tryToLogin(tempConnectionConfig);
		    return;
		}
		// Any other connect failure is wrapped and rethrown so loginWithBestConnection moves to
		// the next candidate.
		throw new Exception(e);
	    }
	}
	// Login runs only for a connected, unauthenticated connection; an already authenticated
	// connection reused from above skips it, and neither listeners nor state are touched then.
	if (con.isConnected() && !con.isAuthenticated()) {
	    try {
		con.login(config.getUser(), config.getPassword(),
			config.getResource());
		// Smack may return from login without error yet leave the connection unauthenticated; this
		// is turned into an exception so it is treated like any other login failure.
		if (!con.isAuthenticated()) {
		    Logger.logError("com.belrito.xmpp.android.service",
			    "failed to login");
		    throw new Exception("failed to login");
		}
		// The longer reply timeout is set before listeners are registered and before the
		// background loading below sends its requests.
		SmackConfiguration
			.setPacketReplyTimeout(LOGGED_IN_PACKET_REPLY_TIMEOUT);
		registerListeners();
		final ArrayList<CoreEventsListener> coreListeners = XMPPConnector
			.getInstance(XMPPCommunicationService.this)
			.getHolder().getCoreEventsListeners();
		// Roster, stored contacts and free text, vCards and the group chat service are loaded on a
		// separate thread, so the state becomes STATE_ONLINE and listeners hear of the login
		// before any of this data has arrived.
		new Thread() {
		    public void run() {
			Roster roster = loadRoster(coreListeners);
			// retrieving contact and freetext store when login
			try {
			    new ContactStoreDownloadThread(getApplication(),
				    con, config, true, getPubSubService())
				    .start();
			    new FreeTextDownloadThread(getApplication(), con,
				    config, true, getPubSubService()).start();
			} catch (Exception e) {
			}
			loadVcards(state, roster, coreListeners);
			// initialGroupChatRoom
			initGroupChatRoom();
		    }
		}.start();
		// The chat manager is stored and the state set to online before presence is sent and
		// listeners are notified, so listeners reacting to onLoginSuccsessfull already see an
		// online state.
		state.setChatManager(con.getChatManager());
		state.setState(AppState.STATE_ONLINE);
		XMPPConnector.getInstance(XMPPCommunicationService.this)
			.sendPresence();
		for (CoreEventsListener listener : coreListeners) {
		    listener.onLoginSuccsessfull(false);
		}
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service",
			"failed to login", e);
		// Login failures are swallowed while the state is STATE_SEE_OTHER_HOST_ERROR.
		// connectionClosedOnError sets that state before it retries against a redirect host,
		// and rethrowing would make loginWithBestConnection move on or report failure during
		// that retry.
		if (XMPPConnector.getInstance(XMPPCommunicationService.this)
			.getAppState().getState() != AppState.STATE_SEE_OTHER_HOST_ERROR) {
		    throw new Exception(e);
		}
	    }
	}
    }

    /**
     * Get roster from user's account
     */
    private Roster loadRoster(ArrayList<CoreEventsListener> coreListeners) {
	// Manual subscription mode stops Smack from answering subscribe requests itself; they reach
	// processPacket, which accepts some automatically and hands the rest to the subscription
	// listeners.
	Roster roster = con.getRoster();
	roster.setSubscriptionMode(SubscriptionMode.manual);
	ArrayList<DBContact> removedEntries = XMPPConnector.getInstance(
		XMPPCommunicationService.this).saveRooster(roster);
	for (CoreEventsListener coreEventsListener : coreListeners) {
	    coreEventsListener.onRosterRetrieved(removedEntries);
	}
	return roster;
    }

    /**
     * Tries to load vCards for all roster entries
     */
    private void loadVcards(AppState state, Roster roster,
	    ArrayList<CoreEventsListener> coreListeners) {
	// The own card is loaded first, then the contact card map in AppState is replaced by an empty
	// one and refilled entry by entry. A failure for one entry is logged and the loop goes on with
	// the next.
	saveOwnVCard(coreListeners);
	// load cards
	HashMap<String, XMPPVCard> contactCards = new HashMap<String, XMPPVCard>();
	state.setContactVCards(contactCards);
	for (RosterEntry rosterEntry : roster.getEntries()) {
	    try {
		saveVCardInfo(state, rosterEntry, coreListeners);
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service", "", e);
	    }
	}
    }

    /**
     * Retrieve and save vCard info
     * 
     * @param state
     * @param rosterEntry
     * @param coreListeners
     * @throws Exception
     */
    private void saveVCardInfo(AppState state, RosterEntry rosterEntry,
	    ArrayList<CoreEventsListener> coreListeners) throws Exception {
	// Only the network load and avatar downscaling run under vCardLock; the card is then saved
	// through XMPPConnector, added to AppState and announced with onVCardRetrieved, in that order,
	// so listeners find the card already stored.
	ExtendedVCard vCard = new ExtendedVCard();
	byte[] avatar;
	synchronized (vCardLock) {
	    vCard.load(con, rosterEntry.getUser());
	    avatar = ImageScaleUtils.getDownscaledAvatarByteArray(vCard
		    .getAvatar());
	}
	XMPPVCard xmppCard = new XMPPVCard(vCard);
	XMPPConnector.getInstance(getApplicationContext()).updateVCard(
		rosterEntry.getUser(), xmppCard, avatar);
	state.addContactVCard(rosterEntry.getUser(), xmppCard);
	for (CoreEventsListener coreEventsListener : coreListeners) {
	    coreEventsListener.onVCardRetrieved(rosterEntry.getUser());
	}
    }

    /**
     * Retrieve and save own user vCard info
     * 
     * @param coreListeners
     */
    private void saveOwnVCard(ArrayList<CoreEventsListener> coreListeners) {
	// Any failure while loading leaves the four values null, and listeners still get
	// onOwnVCardRetrieved with those nulls.
	String ownSipUri = null, ownRoomId = null, ownCallId = null;
	byte[] ownAvatar = null;
	try {
	    ExtendedVCard ownVCard = new ExtendedVCard();
	    synchronized (vCardLock) {
		ownVCard.load(con);
		ownAvatar = ImageScaleUtils.getDownscaledAvatarByteArray(ownVCard
			.getAvatar());
		ownSipUri = ownVCard.getSipUri();
		ownCallId = ownVCard.getCallRoomId();
		ownRoomId = ownVCard.getChatRoomId();
	    }
	} catch (Exception e) {
	}

	// A missing room ID asks the server for a unique room name when my-room is enabled; the reply
	// reaches the unique-ID listener, which calls createMyRoom and stores the new ID in the vCard.
	// The decode step also uses this request when the stored ID is not valid Base64.
	if (TextUtils.isEmpty(ownRoomId)) {
	    if (XMPPConnector.getInstance(XMPPCommunicationService.this)
		    .getConfig().isMyRoomEnabled()) {
		retrieveUniqueUri(XMPPCommunicationService.MY_ROOM_ID);
	    }
	} else {
	    // The room ID is stored Base64-encoded without line breaks; after a failed decode,
	    // ownRoomId keeps the still-encoded text passed to listeners.
	    try {
		ownRoomId = new String(Base64.decode(ownRoomId,
			Base64.NO_WRAP));
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service",
			"Cannot decode ownRoomId", e);

		if (XMPPConnector.getInstance(XMPPCommunicationService.this)
			.getConfig().isMyRoomEnabled()) {
		    retrieveUniqueUri(XMPPCommunicationService.MY_ROOM_ID);
		}
	    }
	}

	ownCallId = parseOwnCallId(ownCallId);

	for (CoreEventsListener coreEventsListener : coreListeners) {
	    coreEventsListener.onOwnVCardRetrieved(ownSipUri, ownAvatar,
		    ownRoomId, ownCallId);
	}
    }

    /**
     * Decodes a Base64 call room ID. Null or empty input is returned unchanged, and if decoding
     * fails the encoded text is returned as it was.
     */
    private String parseOwnCallId(String ownCallId) {
	if (!TextUtils.isEmpty(ownCallId)) {
	    try {
		ownCallId = new String(Base64.decode(ownCallId, Base64.NO_WRAP));
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service",
			"Cannot decode ownCallId", e);
	    }
	}
	return ownCallId;
    }

    /**
     * Updates sip uri in vCard
     * 
     * @param sipUri
     */
    private void updateSipUri(String sipUri) {
	// Loads the current own card so only the SIP URI changes, then saves and announces it while
	// still holding vCardLock; every failure, including a failed load, is only logged.
	try {
	    ExtendedVCard vCard = new ExtendedVCard();
	    synchronized (vCardLock) {
		vCard.load(con);
		vCard.setSipUri(sipUri);
		saveVcardAndNotifyUpdate(vCard);
	    }
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);
	}
    }

    /**
     * Saves the card and then reloads it until the server copy equals it, at most 10 tries with a
     * 1-second pause after each mismatch, so a save can take about 10 seconds. The caller must
     * hold vCardLock, since every caller here does and the reloads assume no other edit runs
     * meanwhile.
     */
    private void saveVcardAndNotifyUpdate(ExtendedVCard vCard)
	    throws XMPPException {
	vCard.save(con);
	ExtendedVCard currentVCard = new ExtendedVCard();
	boolean success = false;
	for (int i = 0; i < 10; i++) {
	    currentVCard.load(con);
	    if (vCard.equals(currentVCard)) {
		success = true;
		break;
	    } else {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	    }
	}
	// When the save was never confirmed and the server's room ID differs from the one just
	// written, the room named by the written, decoded ID is destroyed, as that room would
	// otherwise be left without a card pointing to it.
	if (!success) {
	    if (!vCard.getChatRoomId().equals(currentVCard.getChatRoomId())) {
		String ownRoomId = new String(Base64.decode(
			vCard.getChatRoomId(), Base64.NO_WRAP));
		MultiUserChat mysupermuc = new MultiUserChat(con, ownRoomId);
		mysupermuc.destroy("", "");
	    }
	}
	// An invisible user announces the update with an unavailable presence, so the change does not
	// make the user appear online; otherwise the stored status is rebuilt by
	// getCurrentInternalPresence.
	Presence presence;
	if (XMPPConnector.getInstance(XMPPCommunicationService.this)
		.isInInvisibleState()) {
	    presence = new Presence(Presence.Type.unavailable);
	    presence.setStatus("Invisible");
	} else {
	    presence = getCurrentInternalPresence();
	}
	// The "vcard_update" event property is what presenceChanged looks for on receiving clients,
	// including this user's own, to reload this card.
	presence.setProperty("event", "vcard_update");
	con.sendPacket(presence);
    }

    private Presence getCurrentInternalPresence() {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(getApplicationContext());
	// The stored user status value doubles as the presence priority. The listed values map to dnd
	// and CONTACT_STATUS_AWAY maps to away. Anything else, including the default 0 when nothing is
	// stored, maps to available.
	int mode = prefs.getInt(XMPPConnector.getInstance(this)
		.getCurrentUserStatusKey(), 0);
	Presence presence = new Presence(Presence.Type.available);
	presence.setPriority(mode);
	switch (mode) {
	case ContactStatus.CONTACT_STATUS_IN_MEETING_IM:
	case ContactStatus.CONTACT_STATUS_IN_MEETING:
	case ContactStatus.CONTACT_STATUS_IN_CALL_IM:
	case ContactStatus.CONTACT_STATUS_IN_CALL:
	case ContactStatus.CONTACT_STATUS_BUSY_IM:
	case ContactStatus.CONTACT_STATUS_BUSY:
	case ContactStatus.CONTACT_STATUS_DND_SELF:
	case ContactStatus.CONTACT_STATUS_DND_ALL:
	    presence.setMode(Presence.Mode.dnd);
	    break;
	case ContactStatus.CONTACT_STATUS_AWAY:
	    presence.setMode(Presence.Mode.away);
	    break;
	default:
	    presence.setMode(Presence.Mode.available);
	    break;
	}
	return presence;
    }

    /**
     * The avatar string is stored with a fixed PNG content type; any load, save or null failure is
     * only logged.
     */
    private void updateAvatar(String avatar) {
	try {
	    ExtendedVCard vCard = new ExtendedVCard();
	    synchronized (vCardLock) {
		vCard.load(con);
		vCard.setAvatar(avatar, "image/png");
		saveVcardAndNotifyUpdate(vCard);
	    }
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);
	}
    }

    /**
     * The conference number is Base64-encoded without line breaks from the platform default byte
     * encoding; a null number throws inside the try and is only logged, so nothing is saved.
     */
    private void updateMyRoomNumber(String number) {
	try {
	    ExtendedVCard ownVCard = new ExtendedVCard();
	    synchronized (vCardLock) {
		ownVCard.load(con);
		String numberEncoded = Base64.encodeToString(number.getBytes(),
			Base64.NO_WRAP);
		ownVCard.setMyRoomConferencNumber(numberEncoded);
		saveVcardAndNotifyUpdate(ownVCard);
	    }
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);
	}
    }

    /**
     * Same load, encode and save path as updateMyRoomNumber, writing the my-room ID field; a null
     * ID is likewise only logged.
     */
    private void updateMyRoomId(String id) {
	try {
	    ExtendedVCard ownVCard = new ExtendedVCard();
	    synchronized (vCardLock) {
		ownVCard.load(con);
		String idEncoded = Base64.encodeToString(id.getBytes(),
			Base64.NO_WRAP);
		ownVCard.setMyRoomId(idEncoded);
		saveVcardAndNotifyUpdate(ownVCard);
	    }
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);
	}
    }

    /**
     * Notify login failed
     * 
     * @param description
     *            failure description
     * @param exception
     *            cause
     */
    private void notifyLoginFailed(String description, Exception exception) {
	int currentState = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getAppState().getState();
	// STATE_ERROR_WHILE_CONNECTING is set by connectionClosedOnError after it has already called
	// onConnectionUnauthorised, so listeners are not told twice. The state is reset to
	// STATE_OFFLINE in every case, and that makes the next tryToLogin build a fresh connection.
	if (currentState != AppState.STATE_ERROR_WHILE_CONNECTING) {
	    ArrayList<CoreEventsListener> listeners = XMPPConnector
		    .getInstance(XMPPCommunicationService.this).getHolder()
		    .getCoreEventsListeners();
	    for (CoreEventsListener listener : listeners) {
		listener.onLoginFailed(description, exception, false);
	    }
	}
	XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState()
		.setState(AppState.STATE_OFFLINE);
    }

    /**
     * Register listeners to connection
     */
    private void registerListeners() {
	Logger.logTrace("com.belrito.xmpp.android.service",
		"[trace] registerListeners");
	// Called once per successful login on the new connection; roster and chat events come back to
	// this instance's entriesAdded, entriesUpdated, entriesDeleted, presenceChanged and
	// chatCreated.
	con.getRoster().addRosterListener(this);
	con.getChatManager().addChatListener(this);
	// for subcription modifications
	con.addPacketListener(XMPPCommunicationService.this, new PacketFilter() {
	    public boolean accept(Packet packet) {
		if (packet instanceof Presence) {
		    Presence presence = (Presence) packet;
		    if (Type.subscribe.equals(presence.getType())
			    || Type.unsubscribe.equals(presence.getType())
			    || Type.subscribed.equals(presence.getType())
			    || Type.unsubscribed.equals(presence.getType())) {
			return true;
		    }
		}
		return false;
	    }
	});

	boolean isGroupChatEnabled = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getConfig().isGroupChatEnabled();
	if (isGroupChatEnabled) {

	    // Handles plain conference invitations sent directly as messages; the filter below
	    // delivers only packets carrying the jabber:x:conference extension.
	    PacketListener packetListener = new PacketListener() {
		public void processPacket(Packet packet) {
		    GroupChatInvitation groupChatInvitation = (GroupChatInvitation) packet
			    .getExtension("x", "jabber:x:conference");
		    // A room's mediated invitation may carry this form too; the MUC invitation listener
		    // reports that one, with the real inviter.
		    if (groupChatInvitation != null && packet.getExtension("x",
			    "http://jabber.org/protocol/muc#user") == null) {
			invitationReceived(con,
				groupChatInvitation.getRoomAddress(),
				packet.getFrom(), null, null, null);
		    }
		}
	    };
	    PacketFilter packetFilter = new PacketExtensionFilter("x",
		    "jabber:x:conference");
	    con.addPacketListener(packetListener, packetFilter);

	    MultiUserChat.addInvitationListener(con, this);

	    // Accepts only UniqueIQ packets, which are the server's replies to the requests sent by
	    // retrieveUniqueUri.
	    PacketFilter uniqueIdFilter = new PacketFilter() {
		public boolean accept(Packet packet) {
		    if (packet instanceof UniqueIQ) {
			return true;
		    }
		    return false;
		}
	    };

	    PacketListener uniqueIdListener = new PacketListener() {

		public void processPacket(Packet packet) {
		    // Each reply's participant list is taken out of the map and removed under the map's
		    // lock, so a reply is acted on once; a reply whose packet ID is unknown gets null
		    // participants and creates an ad hoc room with no invitations.
		    UniqueIQ iq = (UniqueIQ) packet;
		    try {
			ArrayList<String> participants;
			synchronized (initialParrticipants) {
			    participants = initialParrticipants
				    .remove(packet.getPacketID());
			}
			if (participants != null
				&& participants
					.contains(XMPPCommunicationService.MY_ROOM_ID)) {
			    // Personal room address: unique ID, the "-myroom-" infix, the own JID's bytes as a
			    // positive BigInteger in hexadecimal zero-padded to at least 40 digits, then "@"
			    // and the chat service. For an own JID "a@b" the bytes 0x61 0x40 0x62 give
			    // "614062" padded to 40 characters.
			    String uri = iq.getUniqueId()
				    + "-myroom-"
				    + String.format(
					    "%040x",
					    new BigInteger(
						    XMPPConnector
							    .getInstance(
								    XMPPCommunicationService.this)
							    .getConfig()
							    .getOwnJid()
							    .getBytes()))
				    + "@" + service;
			    createMyRoom(uri);
			} else {
			    // Ad hoc room address built the same way with the "-unique-" infix;
			    // createGroupChat then creates the room and invites the listed participants.
			    String uri = iq.getUniqueId()
				    + "-unique-"
				    + String.format(
					    "%040x",
					    new BigInteger(
						    XMPPConnector
							    .getInstance(
								    XMPPCommunicationService.this)
							    .getConfig()
							    .getOwnJid()
							    .getBytes()))
				    + "@" + service;
			    createGroupChat(uri, participants);
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    };
	    con.addPacketListener(uniqueIdListener, uniqueIdFilter);
	}

	// for extended storage
	PacketListener pubSubListener = new PacketListener() {
	    // Each publish-subscribe event starts at most one download thread: free text for a status
	    // event, call bridge data for a call bridge event, otherwise the contact store, but only
	    // when the extracted timestamp is newer than the last known upload for this JID.
	    @Override
	    public void processPacket(Packet packet) {
		String pubSubResult = parsePubSub(packet);
		final UserConfiguration config = XMPPConnector.getInstance(
			getApplicationContext()).getConfig();
		if ("presence_storage".equals(pubSubResult)) {
		    try {
			new FreeTextDownloadThread(getApplicationContext(),
				con, config, false, getPubSubService()).start();
		    } catch (Exception e) {
		    }
		} else if ("my-room-call-bridge".equals(pubSubResult)) {
		    try {
			new MyRoomCallBridgeDownloadThread(
				getApplicationContext(), con, config, false,
				getPubSubService()).start();
		    } catch (Exception e) {
		    }
		} else if (ContactStoreTimestampUtils.isNewerUpload(
			getApplicationContext(), pubSubResult,
			config.getOwnJid())) {
		    try {
			new ContactStoreDownloadThread(getApplicationContext(),
				con, config, false, getPubSubService()).start();
		    } catch (Exception e1) {
		    }
		}
	    }

	    // Works on the packet's XML text. "<last-update>" wins over "<status>", which wins over
	    // the call bridge node name; for "<last-update>12345</last-update>" the result is "12345".
	    // Only first occurrences are used, and null is returned when none of the three appear.
	    private String parsePubSub(Packet packet) {
		String result = null;
		String packetXml = packet.toXML();
		if (packetXml.contains("<last-update>")) {
		    int tagStart = packetXml.indexOf("<last-update>");
		    tagStart = tagStart + "<last-update>".length();
		    int tagEnd = packetXml.indexOf("</last-update>");
		    result =  packetXml.substring(tagStart, tagEnd);
		} else if (packetXml.contains("<status>")) {
		    result =  "presence_storage";
		} else if (packetXml.contains("my-room-call-bridge")) {
            result =  "my-room-call-bridge";
        }
		return result;
	    }
	};
	// Only messages carrying a publish-subscribe event extension reach the listener above.
	PacketFilter filter = new PacketExtensionFilter("event",
		"http://jabber.org/protocol/pubsub#event");
	con.addPacketListener(pubSubListener, filter);

	// for chat messages
	manager = new MessageEventManager(con);
	// Registers the parser for jabber:x:event message extensions so the MessageEventManager
	// created above can read incoming composing, displayed and cancelled events.
	ProviderManager.getInstance().addExtensionProvider("x",
		"jabber:x:event", new MessageEventProvider());

	// subscribe to incoming messages
	manager.addMessageEventNotificationListener(listener);
	manager.addMessageEventRequestListener(listener);
	Logger.logTrace("com.belrito.xmpp.android.service",
		"[trace] registerListeners end");
    }

    ////////////////////////////////////
    // LISTENERS
    ////////////////////////////////////

    @Override
    /**
     * On connection lost
     */
    public void connectionClosed() {
	// A normal close, including a server-side close, sets STATE_OFFLINE, which makes the next
	// tryToLogin build a fresh connection, and then tells listeners the connection was lost.
	XMPPConnector.getInstance(XMPPCommunicationService.this).getAppState()
		.setState(AppState.STATE_OFFLINE);
	ArrayList<CoreEventsListener> listeners = XMPPConnector
		.getInstance(XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	for (CoreEventsListener listener : listeners) {
	    listener.onConnectionLost();
	}

    }

    @Override
    /**
     * On connection error
     */
    public void connectionClosedOnError(Exception exception) {
	// Only the state read here decides the reaction, so this method relies on tryToLogin setting
	// STATE_CONNECTING and STATE_CONNECTED around connect() and STATE_ONLINE after login.
	int oldState = XMPPConnector.getInstance(XMPPCommunicationService.this)
		.getAppState().getState();
	ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	// States STATE_ERROR_WHILE_CONNECTING, STATE_OFFLINE and STATE_SEE_OTHER_HOST_ERROR are
	// ignored, so a connection already marked failed, closed or being redirected does not report
	// twice.
	switch (oldState) {
	case AppState.STATE_ERROR_WHILE_CONNECTING:
	case AppState.STATE_OFFLINE:
	case AppState.STATE_SEE_OTHER_HOST_ERROR:
	    break;
	case AppState.STATE_CONNECTING:
	case AppState.STATE_CONNECTED:
	    // STATE_CONNECTING is set just before connect() and STATE_CONNECTED just after it
	    // succeeds. A redirect sets STATE_SEE_OTHER_HOST_ERROR first, so tryToLogin keeps quiet
	    // about a failed login and only this method reports it, via notifyLoginFailed. Other
	    // errors set STATE_ERROR_WHILE_CONNECTING, which also stops notifyLoginFailed
	    // from repeating the onConnectionUnauthorised notice.
	    if (exception instanceof SeeOtherHostException) {
		// handle see other host problem
		XMPPConnector
			.getInstance(XMPPCommunicationService.this)
			.getAppState()
			.setState(AppState.STATE_SEE_OTHER_HOST_ERROR);
		// try to connect to other host
		String[] hostinfo = ((SeeOtherHostException) exception)
			.getOtherHost().split(":");
		String host = hostinfo[0];
		int port = 0;
		if (hostinfo.length > 1) {
		    try {
			port = Integer.parseInt(hostinfo[1]);
		    } catch (Exception exp) {
		    }
		}
		ConnectionConfiguration tempConnectionConfig = XMPPConnector
			.getInstance(XMPPCommunicationService.this)
			.createConnectionForHost(host, port);
		if (XMPPConnector.getInstance(XMPPCommunicationService.this)
			.getConfig().isUseDomainForSSLValidation()) {
		    tempConnectionConfig.setDomainForSSLValidation(host);
		}
		try {
		    tryToLogin(tempConnectionConfig);
		} catch (Exception exp) {
		    notifyLoginFailed(
			    "could not connect to other host: " + host, exp);
		}
	    } else {
		// other connecting error
		XMPPConnector.getInstance(XMPPCommunicationService.this)
			.getAppState()
			.setState(AppState.STATE_ERROR_WHILE_CONNECTING);
		for (CoreEventsListener listener : listeners) {
		    listener.onConnectionUnauthorised(exception);
		}
	    }
	    break;
	// An error after login is treated like connectionClosed: the state goes offline and listeners
	// get onConnectionLost rather than a login failure.
	case AppState.STATE_ONLINE:
	    XMPPConnector.getInstance(XMPPCommunicationService.this)
		    .getAppState().setState(AppState.STATE_OFFLINE);
	    for (CoreEventsListener listener : listeners) {
		listener.onConnectionLost();
	    }
	    break;
	default:
	    break;
	}

    }

    /**
     * Smack's reconnection countdown and failure callbacks are ignored; only a successful
     * reconnection changes state.
     */
    @Override
    public void reconnectingIn(int arg0) {
    }

    @Override
    public void reconnectionFailed(Exception arg0) {
    }

    @Override
    /**
     * reconnected
     */
    public void reconnectionSuccessful() {
	// The true flag passed to onLoginSuccsessfull marks a reconnection, against false after a
	// fresh login; roster and vCards are not reloaded here.
	XMPPConnector.getInstance(getApplicationContext()).getAppState()
		.setState(AppState.STATE_ONLINE);
	ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	for (CoreEventsListener listener : listeners) {
	    listener.onLoginSuccsessfull(true);
	}
    }

    @Override
    public void entriesAdded(final Collection<String> addresses) {
	// Runs on a new thread because it loads a vCard for each added address over the network;
	// Smack's roster callback returns straight away.
	new Thread() {
	    public void run() {
		Logger.logTrace("com.belrito.xmpp.android.service",
			"entriesAdded()" + addresses);
		ArrayList<RosterEntry> newEntries = new ArrayList<RosterEntry>();
		Roster roster = con.getRoster();
		final XMPPConnector xmppConnector = XMPPConnector
			.getInstance(getApplicationContext());
		final ArrayList<CoreEventsListener> coreEventsListeners = xmppConnector
			.getHolder().getCoreEventsListeners();
		for (String address : addresses) {
		    RosterEntry entry = roster.getEntry(address);
		    newEntries.add(entry);
		    handleRosterSubscriptionState(entry);
		}
		// New entries are stored before their vCards are loaded, so saveVCardInfo's updateVCard
		// finds the contacts already present.
		xmppConnector.addRosterEntries(newEntries, roster);
		// retrieving vCards
		for (RosterEntry rosterEntry : newEntries) {
		    try {
			saveVCardInfo(xmppConnector.getAppState(), rosterEntry,
				coreEventsListeners);
		    } catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service",
				"", e);
		    }
		}
		// Roster listeners hear of the additions only after every vCard attempt has finished.
		ArrayList<RosterListener> listeners = xmppConnector.getHolder()
			.getRosterListeners();
		for (RosterListener rosterListener : listeners) {
		    rosterListener.entriesAdded(addresses);
		}
	    }
	}.start();
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
	// Called by Smack and also by the REMOVE_BUDDY command for addresses no longer in the roster;
	// it deletes them from local storage and forwards the same addresses to the roster listeners.
	XMPPConnector.getInstance(XMPPCommunicationService.this)
		.deleteEntries(addresses);
	ArrayList<RosterListener> listeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder().getRosterListeners();
	for (RosterListener rosterListener : listeners) {
	    rosterListener.entriesDeleted(addresses);
	}
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
	Logger.logTrace("com.belrito.xmpp.android.service", "entriesUpdated()"
		+ addresses);
	// Same steps as entriesAdded without vCard loading, and run on the calling thread.
	ArrayList<RosterEntry> newEntries = new ArrayList<RosterEntry>();
	Roster roster = con.getRoster();
	for (String address : addresses) {
	    RosterEntry entry = roster.getEntry(address);
	    newEntries.add(entry);
	    handleRosterSubscriptionState(entry);
	}
	XMPPConnector.getInstance(XMPPCommunicationService.this)
		.addRosterEntries(newEntries, roster);
	ArrayList<RosterListener> listeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder().getRosterListeners();
	for (RosterListener rosterListener : listeners) {
	    rosterListener.entriesUpdated(addresses);
	}
    }

    /**
     * Maps a roster entry's subscription to the awaiter list and to the subscription listeners.
     * The user ID is lower-cased to match processPacket, which lower-cases the sender before
     * checking the awaiter list.
     */
    private void handleRosterSubscriptionState(RosterEntry entry) {
	ItemType type = entry.getType();
	ItemStatus status = entry.getStatus();
	String userId = entry.getUser().toLowerCase();
	Logger.logTrace("com.belrito.xmpp.android.service",
		"handleRosterSubscriptionState() " + userId + " status: "
			+ status + " type: " + type);
	// Type "from" means the contact already receives this user's presence, so listeners are told
	// the pending request needs no user action.
	if (ItemType.from.equals(type)) {
	    // in this case, we are already doing handling of subscribing
	    ArrayList<SubscribtionListener> listeners = XMPPConnector
		    .getInstance(XMPPCommunicationService.this).getHolder()
		    .getSubscriptionListeners();
	    for (SubscribtionListener subscribtionListener : listeners) {
		subscribtionListener.onSubscribeHandledElsewhere(userId);
	    }
	} else if ((ItemType.none.equals(type) && ItemStatus.SUBSCRIPTION_PENDING
		.equals(status)) || ItemType.to.equals(type) && status == null) {
	    // A pending outgoing request, or a one-way subscription to the contact, records the
	    // contact as awaited, so a later subscribe request from them is accepted without asking
	    // the user.
	    synchronized (subscribtionAwaiter) {
		if (!subscribtionAwaiter.contains(userId)) {
		    subscribtionAwaiter.add(userId);
		}
	    }
	} else if (ItemType.both.equals(type)
		|| (ItemType.none.equals(type) && status == null)) {
	    // A mutual subscription, or a plain none with no pending request, ends the wait, and
	    // listeners are told the request was settled elsewhere.
	    synchronized (subscribtionAwaiter) {
		subscribtionAwaiter.remove(userId);
	    }

	    ArrayList<SubscribtionListener> listeners = XMPPConnector
		    .getInstance(XMPPCommunicationService.this).getHolder()
		    .getSubscriptionListeners();
	    for (SubscribtionListener subscribtionListener : listeners) {
		subscribtionListener.onSubscribeHandledElsewhere(userId);
	    }
	}
    }

    @Override
    public void presenceChanged(Presence presence) {
	if (presence == null || presence.getFrom() == null) {
	    return;
	}

	// Only available and unavailable presences are handled; other types such as errors are dropped
	// without notifying anyone.
	if (presence.getType() == Type.available
		|| presence.getType() == Type.unavailable) {
	    // A vCard update event reloads the own card, or the sender's card when the sender is in
	    // the roster; senders outside the roster are ignored, and a failed contact reload is
	    // dropped without logging.
	    Object eventObject = presence.getProperty("event");
	    if (eventObject != null && eventObject instanceof String) {

		String event = (String) eventObject;
		if (event.equals("vcard_update")) {
		    ArrayList<CoreEventsListener> coreEventsListeners = XMPPConnector
			    .getInstance(XMPPCommunicationService.this)
			    .getHolder().getCoreEventsListeners();
		    // Own presence is recognised by the sender's bare address matching the own JID. The
		    // blocks below use the same test.
		    if (isFromOwnJid(presence.getFrom())) {
			saveOwnVCard(coreEventsListeners);
		    } else {
			// if is not from us
			RosterEntry rosterEntry = con.getRoster().getEntry(
				StringUtils.parseBareAddress(presence.getFrom()));
			if (rosterEntry != null) {
			    try {
				saveVCardInfo(XMPPConnector.getInstance(
					XMPPCommunicationService.this)
					.getAppState(), rosterEntry,
					coreEventsListeners);
			    } catch (Exception e) {
			    }
			}
		    }
		}
	    }

	    // if presence is from us and we are in invisible state, then
	    // ignore it
	    if (isFromOwnJid(presence.getFrom())
		    && XMPPConnector
			    .getInstance(XMPPCommunicationService.this)
			    .isInInvisibleState()) {
		// do nothing
	    } else {

		// if presence update comes from us
		if (isFromOwnJid(presence.getFrom())) {
		    // A manual status may arrive as a "manual" property or inside a "properties" extension
		    // under "value"; only the string "true" counts.
		    Object presenceObject = presence.getProperty("manual");
		    if (presenceObject == null) {
			for (PacketExtension ext : presence.getExtensions()) {
			    if (ext.getElementName().equals("properties")) {
				presenceObject = ((DefaultPacketExtension) ext)
					.getValue("value");
				break;
			    }
			}
		    }
		    if (presenceObject != null
			    && presenceObject instanceof String
			    && ((String) presenceObject).equals("true")) {
			Presence newPresence = new Presence(presence.getType(),
				presence.getStatus(), presence.getPriority(),
				presence.getMode());
			// Roster.updateSupportedManualPriority adjusts the copied presence's priority before
			// it is compared with the stored status value.
			Roster.updateSupportedManualPriority(newPresence);
			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
			int priority = prefs.getInt(XMPPConnector.getInstance(
				XMPPCommunicationService.this)
				.getCurrentUserStatusKey(), -10);
			// The stored status, -10 when none is stored, is lowered to the presence's priority
			// and presence is resent. For example a stored 5 and an adjusted priority of 2 stores
			// 2 and resends; a priority equal to or above the stored value changes nothing.
			if (priority > newPresence.getPriority()) {
			    Editor edit = prefs.edit();
			    edit.putInt(
				    XMPPConnector
					    .getInstance(
						    XMPPCommunicationService.this)
					    .getCurrentUserStatusKey(),
				    newPresence.getPriority());
			    edit.commit();
			    XMPPConnector
				    .getInstance(XMPPCommunicationService.this)
				    .sendPresence();
			    // lets resend it
			}
		    }

		}

		try {
		    // The single incoming presence is replaced by the roster's presence for that address
		    // before forwarding; for the own JID the status text is replaced by the latest free
		    // text from the configuration. Failures here are logged, and listeners then get
		    // whatever presence the variable holds.
		    presence = con.getRoster().getPresence(presence.getFrom());
		    if (isFromOwnJid(presence.getFrom())) {
			presence.setStatus(XMPPConnector.getInstance(
				XMPPCommunicationService.this).getConfig()
				.getLatestFreeText());
		    }
		} catch (Exception e) {
		    Logger.logError("com.belrito.xmpp.android.service", "", e);
		}
		ArrayList<RosterListener> listeners = XMPPConnector.getInstance(
			XMPPCommunicationService.this).getHolder()
			.getRosterListeners();
		for (RosterListener rosterListener : listeners) {
		    rosterListener.presenceChanged(presence);
		}
	    }
	}
    }

    /**
     * Compares bare addresses ignoring case, so "Me@host/phone" matches an own JID of "me@host".
     */
    private boolean isFromOwnJid(String from) {
	return StringUtils.parseBareAddress(from).equalsIgnoreCase(
		XMPPConnector.getInstance(XMPPCommunicationService.this)
			.getConfig().getOwnJid());
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
	// Forwards each new chat, local or remote, to the chat manager listeners without keeping a
	// reference here.
	ArrayList<ChatManagerListener> listeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder()
		.getChatManagerListeners();
	for (ChatManagerListener chatManagerListener : listeners) {
	    chatManagerListener.chatCreated(chat, createdLocally);
	}
    }

    @Override
    public void invitationReceived(Connection conn, String room,
	    String inviter, String reason, String password,
	    org.jivesoftware.smack.packet.Message message) {
	Logger.logTrace("com.belrito.xmpp.android.service",
		"multichat invitation received");
	ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	// strip the resource from the inviter's jid
	if (!TextUtils.isEmpty(inviter)) {
	    // Strips the resource so listeners get a bare address: "user@host/res" becomes
	    // "user@host". The index > 0 test leaves a string that starts with "/" unchanged.
	    int index = inviter.indexOf("/");
	    if (index > 0) {
		inviter = inviter.substring(0, index);
	    }
	}
	for (CoreEventsListener coreListener : listeners) {
	    coreListener.onGroupChatInvitationReceived(room, inviter, password);
	}
    }

    @Override
    public void processPacket(Packet packet) {
	Logger.logTrace("com.belrito.xmpp.android.service",
		"processPacket()#started   packet=" + packet);
	// The packet filter added in registerListeners delivers only subscribe, unsubscribe,
	// subscribed and unsubscribed presences, which makes this cast hold; the sender is lower-cased
	// before every roster and awaiter lookup.
	Presence presence = (Presence) packet;
	String user = presence.getFrom();
	if (!TextUtils.isEmpty(user)) {
	    user = user.toLowerCase();
	    Roster roster = con.getRoster();
	    RosterEntry entry = roster.getEntry(user);
	    if (entry != null) {
		// updating subscribtion type
		XMPPConnector.getInstance(XMPPCommunicationService.this)
			.updateSubscribtionType(user, entry.getType());

		// Subscribe from a known contact is accepted automatically when this user asked first
		// (awaiter list) or the subscription is already mutual; otherwise the subscription
		// listeners ask the user.
		if (presence.getType() == Presence.Type.subscribe) {
		    boolean handled = false;
		    boolean awaited;
		    synchronized (subscribtionAwaiter) {
			awaited = subscribtionAwaiter.remove(user);
		    }
		    // The remove both tests and clears the waiting flag, so one awaited request accepts
		    // exactly one incoming subscribe.
		    if (awaited) {
			replySubscribed(user);
			handled = true;
		    }

		    // check if we already added contact
		    if (!handled) {
			if (entry.getType() == ItemType.both) {
			    replySubscribed(user);
			    handled = true;
			}
		    }

		    if (!handled) {
			// add to packet listener for further confirm or decline
			ArrayList<SubscribtionListener> listeners = XMPPConnector
				.getInstance(XMPPCommunicationService.this)
				.getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
			    subscribtionListener.onSubscribeRequested(user);
			}
		    }

		} else if (presence.getType() == Type.unsubscribe) {
		    // An unsubscribe is acknowledged and answered with an unsubscribe of our own, so both
		    // directions are dropped.
		    replyUnSubscribed(user);
		    sendUnSubscribe(user);
		} else if (presence.getType() == Type.subscribed
			&& entry.getType() == ItemType.both) {
		    // we have been allowed
		    synchronized (subscribtionAwaiter) {
			subscribtionAwaiter.remove(user);
		    }
		} else if (presence.getType() == Type.unsubscribed
			&& entry.getType() != ItemType.none) {
		    // we have been denied
		    sendUnSubscribe(user);
		}
	    } else {
		// A subscribe from someone not in the roster always goes to the listeners; the other three
		// presence types from unknown senders are ignored.
		if (presence.getType() == Presence.Type.subscribe) {

		    // add to packet listener for further confirm or decline
		    ArrayList<SubscribtionListener> listeners = XMPPConnector
			    .getInstance(XMPPCommunicationService.this)
			    .getHolder().getSubscriptionListeners();
		    for (SubscribtionListener subscribtionListener : listeners) {
			subscribtionListener.onSubscribeRequested(user);
		    }
		}
	    }
	    Logger.logTrace("com.belrito.xmpp.android.service",
		    "processPacket()#finished");
	}
    }

    private void replyUnSubscribed(String user) {
	// Sends the refusal and records the contact's subscription as none locally without waiting for
	// the server's roster push.
	Presence response = new Presence(Presence.Type.unsubscribed);
	response.setTo(user);
	con.sendPacket(response);

	XMPPConnector.getInstance(XMPPCommunicationService.this)
		.updateSubscribtionType(user, ItemType.none);
    }

    private void replySubscribed(String user) {
	// handle if someone add contact
	RosterEntry entry = con.getRoster().getEntry(user);

	// create entry if not exists if it is not already added before, we
	// created it before
	if (entry == null) {
	    // Accepting creates a roster entry first, named after the user's address, when none
	    // exists; a failure is logged and the subscribed reply is still sent.
	    try {
		con.getRoster().createEntry(user, user, new String[0]);
	    } catch (Exception e) {
		Logger.logError("com.belrito.xmpp.android.service", "", e);
	    }
	}

	// The local subscription type is set to both at once, before the server's roster push confirms
	// it.
	Presence response = new Presence(Presence.Type.subscribed);
	response.setTo(user);
	con.sendPacket(response);

	XMPPConnector.getInstance(XMPPCommunicationService.this)
		.updateSubscribtionType(user, ItemType.both);
    }

    private void sendSubscribe(String user) {
	try {
	    RosterEntry entry = con.getRoster().getEntry(user);
	    // The contact is recorded as awaited unless its type is "from", so their later subscribe
	    // request is accepted automatically by processPacket.
	    if (entry != null) {
		if (entry.getType() != ItemType.from) {
		    synchronized (subscribtionAwaiter) {
			subscribtionAwaiter.add(user.toLowerCase());
		    }
		}
	    }
	    // The request is sent even when the contact is not in the roster; a send failure is
	    // reported to listeners through onUnSubscribeFailed.
	    Presence response = new Presence(Presence.Type.subscribe);
	    response.setTo(user);
	    con.sendPacket(response);
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);

	    // subscribing failed - notify listeners
	    ArrayList<SubscribtionListener> listeners = XMPPConnector
		    .getInstance(XMPPCommunicationService.this).getHolder()
		    .getSubscriptionListeners();
	    for (SubscribtionListener subscribtionListener : listeners) {
		subscribtionListener.onUnSubscribeFailed(user);
	    }
	}
    }

    private void sendUnSubscribe(String user) {
	try {
	    // A send failure is logged and reported through onUnSubscribeFailed; the local
	    // subscription type is not changed here.
	    Presence response = new Presence(Presence.Type.unsubscribe);
	    response.setTo(user);
	    con.sendPacket(response);
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);

	    // unsubscribing failed - notify listeners
	    ArrayList<SubscribtionListener> listeners = XMPPConnector
		    .getInstance(XMPPCommunicationService.this).getHolder()
		    .getSubscriptionListeners();
	    for (SubscribtionListener subscribtionListener : listeners) {
		subscribtionListener.onUnSubscribeFailed(user);
	    }
	}
    }

    private void createOrJoinGroupChat(final String uri,
	    final List<String> roomParticipants) {
	// Runs on its own thread because join, create and room info all wait for server replies. The
	// nickname used is the own JID, the same one createRoom uses.
	new Thread() {
	    public void run() {
		Looper.prepare();
		final UserConfiguration config = XMPPConnector.getInstance(
			XMPPCommunicationService.this).getConfig();
		final MultiUserChat newChat = new MultiUserChat(con, uri);
		try {
		    // Joining is tried first, and the room is created only when the join fails. A failure
		    // message containing "registration-required(" (whatever legacy code follows, -1 when the
		    // server sends none) is reported to listeners as a
		    // credential failure.
		    newChat.join(config.getOwnJid());
		} catch (Exception e1) {
		    try {
			Logger.logError("com.belrito.xmpp.android.service",
				e1.getMessage());
			createRoom(config, newChat);
		    } catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service",
				e.getMessage());
			boolean failedDueCredentails = e != null
				&& e.getMessage() != null
				&& e.getMessage().contains(
					"registration-required(");

			ArrayList<CoreEventsListener> coreListeners = XMPPConnector
				.getInstance(XMPPCommunicationService.this)
				.getHolder().getCoreEventsListeners();
			for (CoreEventsListener coreEventsListener : coreListeners) {
			    coreEventsListener.onGroupChatRoomJoinFailed(uri,
				    failedDueCredentails);
			}
			return;
		    }

		}

		// Each non-empty participant gets a message addressed to them carrying a
		// jabber:x:conference invitation for the room; send failures are dropped, so an invitation
		// may be lost without notice.
		if (roomParticipants != null) {
		    for (String string : roomParticipants) {
			if (!TextUtils.isEmpty(string)) {
			    GroupChatInvitation groupChatInvitation = new GroupChatInvitation(
				    newChat.getRoom());
			    org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
				    string);
			    m.addExtension(groupChatInvitation);
			    try {
				newChat.sendMessage(m);
			    } catch (Exception e) {
			    }
			}
		    }
		}

		// Room info is optional; without it the room is treated as ad hoc with no name.
		RoomInfo info = null;
		try {
		    info = MultiUserChat.getRoomInfo(con, uri);
		} catch (Exception e) {
		    Logger.logError("com.belrito.xmpp.android.service",
			    "Failed to retrieve room info! ", e);
		}
		XmppRoom room = new XmppRoom();
		room.setChat(newChat);
		room.setRoomJid(uri);
		// Members-only is checked before persistent, so a room with both flags is stored as
		// members-only.
		if (info != null && info.isMembersOnly()) {
		    room.setRoomType("members_only_room_type");
		} else if (info != null && info.isPersistent()) {
		    room.setRoomType("persistent_room_type");
		} else {
		    room.setRoomType("add_hoc_room_type");
		}

		if (info != null && !TextUtils.isEmpty(info.getName())) {
		    room.setRoomName(info.getName());
		}

		onGroupChatCreated(room, config);
	    }
	}.start();
    }

    private void createGroupChat(final String uri,
	    final List<String> roomParticipants) {
	// Unlike createOrJoinGroupChat this always creates and never joins, so an existing room with
	// this address fails and is reported through onGroupChatRoomJoinFailed.
	new Thread() {
	    public void run() {
		Looper.prepare();
		final UserConfiguration config = XMPPConnector.getInstance(
			XMPPCommunicationService.this).getConfig();
		final MultiUserChat newChat = new MultiUserChat(con, uri);
		try {
		    createRoom(config, newChat);
		    if (roomParticipants != null) {
			for (String string : roomParticipants) {
			    if (!TextUtils.isEmpty(string)) {
				GroupChatInvitation groupChatInvitation = new GroupChatInvitation(
					newChat.getRoom());
				org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
					string);
				m.addExtension(groupChatInvitation);
				try {
				    newChat.sendMessage(m);
				} catch (Exception e) {
				}
			    }
			}
		    }

		} catch (Exception e) {
		    Logger.logError("com.belrito.xmpp.android.service",
			    e.getMessage());
		    boolean failedDueCredentails = e != null
			    && e.getMessage() != null
			    && e.getMessage().contains(
				    "registration-required(");

		    ArrayList<CoreEventsListener> coreListeners = XMPPConnector
			    .getInstance(XMPPCommunicationService.this)
			    .getHolder().getCoreEventsListeners();
		    for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onGroupChatRoomJoinFailed(uri,
				failedDueCredentails);
		    }
		    return;
		}

		XmppRoom room = new XmppRoom();
		room.setChat(newChat);
		room.setRoomJid(uri);
		// Rooms created here are always stored as ad hoc, without asking the server for room info.
		room.setRoomType("add_hoc_room_type");
		onGroupChatCreated(room, config);
	    }
	}.start();
    }

    private void createMyRoom(final String uri) {
	new Thread() {
	    public void run() {
		Looper.prepare();
		final UserConfiguration config = XMPPConnector.getInstance(
			XMPPCommunicationService.this).getConfig();
		final MultiUserChat newChat = new MultiUserChat(con, uri);
		// Creates the personal room on its own thread with no stored history, hidden from public
		// listing and persistent, then records its address in the own vCard. Failures are only
		// logged, and listeners are not told.
		try {
		    newChat.create(config.getOwnJid());
		    Form form = newChat.getConfigurationForm();
		    Form submitForm = form.createAnswerForm();
		    submitForm.setAnswer("muc#maxhistoryfetch", "0");
		    submitForm.setAnswer("muc#roomconfig_publicroom", false);
		    submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		    newChat.sendConfigurationForm(submitForm);
		    // The room is created before the vCard check, so when the card already names a room
		    // the new one is left and destroyed again, keeping the card's room as the only
		    // personal room.
		    boolean isUsedRoom = saveOwnRoomID(uri);
		    newChat.leave();
		    if (!isUsedRoom) {
			newChat.destroy("", "");
		    }
		} catch (Exception e) {
		    Logger.logError("com.belrito.xmpp.android.service",
			    e.getMessage());
		}
	    }
	}.start();
    }

    private boolean saveOwnRoomID(String uri) {
	String ownSipUri = null, ownCallId = null;
	String ownRoomId = uri;
	byte[] ownAvatar = null;
	try {
	    ExtendedVCard ownVCard = new ExtendedVCard();
	    synchronized (vCardLock) {
		ownVCard.load(con);
		// Returns false without changes or notification when the card already holds a room ID,
		// which tells createMyRoom to destroy the newly created room.
		if (!TextUtils.isEmpty(ownVCard.getChatRoomId())) {
		    return false;
		}
		ownAvatar = ImageScaleUtils.getDownscaledAvatarByteArray(ownVCard
			.getAvatar());
		ownSipUri = ownVCard.getSipUri();
		ownCallId = ownVCard.getCallRoomId();
		String ownWebcollabUrl = ownVCard.getWebcollabUrl();
		// The room address is stored Base64-encoded without line breaks, matching the decode in
		// saveOwnVCard; the existing call room ID and web collaboration URL are written back with
		// it.
		String encodedRoomID = Base64.encodeToString(
			ownRoomId.getBytes(), Base64.NO_WRAP);
		ownVCard.saveConfValues(encodedRoomID, ownCallId,
			ownWebcollabUrl);
		saveVcardAndNotifyUpdate(ownVCard);
	    }
	} catch (Exception e) {
	    Logger.logError("com.belrito.xmpp.android.service", "", e);
	}

	// A failed load or save is only logged; listeners are still told the new room address and true
	// is returned, so createMyRoom keeps the room.
	ownCallId = parseOwnCallId(ownCallId);

	ArrayList<CoreEventsListener> coreListeners = XMPPConnector
		.getInstance(XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	for (CoreEventsListener coreEventsListener : coreListeners) {
	    coreEventsListener.onOwnVCardRetrieved(ownSipUri, ownAvatar,
		    ownRoomId, ownCallId);
	}
	return true;
    }

    private void onGroupChatCreated(XmppRoom newChat, UserConfiguration config) {
	ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	for (CoreEventsListener coreEventsListener : coreListeners) {
	    coreEventsListener.onGroupChatRoomCreated(newChat);
	}
	// Listeners hear of the room before it is stored, so a listener reading the stored rooms at
	// that moment may not find it yet.
	XMPPConnector.getInstance(getApplicationContext()).updateRoom(
		newChat.getRoomJid(), newChat.getRoomName(),
		newChat.getRoomType());
	// For each current occupant an available presence is sent, from the room address with this
	// user's name as resource and carrying an empty MUC user extension.
	Iterator<String> iterator = newChat.getChat().getOccupants();
	while (iterator.hasNext()) {
	    String next = iterator.next();
	    Presence presence = new Presence(Presence.Type.available);
	    presence.setFrom(newChat.getRoomJid() + "/" + config.getUser());
	    presence.setTo(next);
	    MUCUser mucUser = new MUCUser();
	    presence.addExtension(mucUser);
	    con.sendPacket(presence);
	}
    }

    private void createRoom(UserConfiguration config, MultiUserChat newChat)
	    throws Exception {
	// Creates the room with the own JID as nickname and submits a configuration that hides it from
	// public listing and sets the history size from the user configuration; any step that fails
	// throws to the caller.
	newChat.create(config.getOwnJid());
	Form form = newChat.getConfigurationForm();
	Form submitForm = form.createAnswerForm();
	submitForm.setAnswer("muc#roomconfig_publicroom", false);
	submitForm.setAnswer("muc#maxhistoryfetch",
		config.getRoomHistorySize());
	newChat.sendConfigurationForm(submitForm);
    }

    protected void retrieveUniqueUri(String user) {
	// Wraps a single entry, usually MY_ROOM_ID, so the reply listener can recognise a personal
	// room request.
	ArrayList<String> list = new ArrayList<String>();
	list.add(user);
	retrieveUniqueUri(list);
    }

    protected void retrieveUniqueUri(ArrayList<String> ownParticipant) {
	final UserConfiguration config = XMPPConnector.getInstance(
		XMPPCommunicationService.this).getConfig();
	// Discovers the chat service first when unknown; if discovery yields nothing, the request is
	// still sent with an empty target.
	if (TextUtils.isEmpty(service)) {
	    initGroupChatRoom();
	}
	UniqueIQ iq = new UniqueIQ();
	iq.setFrom(config.getOwnJid() + "/" + config.getResource());
	iq.setTo(service);
	iq.setType(IQ.Type.GET);
	// The participant list is registered under the packet ID before sending, so a fast reply
	// always finds it; a send failure is dropped, leaving the entry in the map.
	synchronized (initialParrticipants) {
	    initialParrticipants.put(iq.getPacketID(), ownParticipant);
	}
	try {
	    con.sendPacket(iq);
	} catch (Exception e) {
	}
    }

    private void initGroupChatRoom() {
	try {
	    // Takes the first chat service the server reports; on failure or an empty result the
	    // previous value stays, which may be null.
	    Collection<String> adresses = MultiUserChat.getServiceNames(con);
	    if (adresses != null && adresses.size() != 0) {
		service = adresses.iterator().next();
	    }
	} catch (Exception e) {
	}
    }

    private String getPubSubService() {
	// Discovery is retried on each call while the address is unknown, so each such call may wait
	// for a server round trip.
	if (TextUtils.isEmpty(pubSubService)) {
	    initPubSubService();
	}
	// Falls back to this fixed host name when discovery found nothing or failed; the discovered
	// value is preferred whenever present.
	String pubSubServiceResult = "pubsub.messaging.example";
	if (!TextUtils.isEmpty(pubSubService)) {
	    pubSubServiceResult = pubSubService;
	}
	return pubSubServiceResult;
    }

    private void initPubSubService() {
	try {
	    Collection<String> adresses = PubSubUtils.getServiceNames(con);
	    if (adresses != null && adresses.size() != 0) {
		pubSubService = adresses.iterator().next();
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Runs every posted command in order on the thread the handler was created on. Commands that
     * wait on the server are moved to new threads, while ping, presence, subscription and
     * chat-event commands send directly from this thread.
     */
    private class XMPPHandler extends Handler {
	/**
	 * Once a STOP is handled this flag stays true for the life of the service, and every later
	 * message, even START, is ignored.
	 */
	private boolean hasFinished = false;

	@Override
	public void handleMessage(Message msg) {
	    if (!hasFinished) {
		Logger.logTrace("com.belrito.xmpp.android.service",
			"received command");
		final Bundle data = msg.getData();
		// Bundle.getInt returns 0 when the key is missing, which matches no command and so does
		// nothing.
		int xmppExtra = data.getInt(XMPPCommunicationService.XMPP_COMMAND_EXTRA);
		if (xmppExtra == XMPP_COMMAND_START) {
		    Logger.logTrace("com.belrito.xmpp.android.service",
			    "XMPP_COMMAND_START");
		    new Thread() {
			public void run() {
			    handleXmppStart();
			}
		    }.start();
		} else if (con == null && xmppExtra == XMPP_COMMAND_STOP) {
		    // With no connection ever made, STOP only tears down state and stops the service; no
		    // listeners need removing.
		    hasFinished = true;
		    new Thread() {
			public void run() {
			    stopService();
			}
		    }.start();
		} else if (con != null && (xmppExtra == XMPP_COMMAND_STOP
			|| con.isConnected() && con.isAuthenticated())) {
		    // Apart from START and STOP, commands run only on a connected, authenticated
		    // connection and are dropped otherwise.
		    final String userId = data
			    .getString(XMPP_COMMAND_USER_EXTRA);
		    final String userName = data
			    .getString(XMPP_COMMAND_USER_NAME_EXTRA);
		    final Roster roster = con.getRoster();
		    final String roomId = data
			    .getString(XMPP_COMMAND_ROOM_ID_EXTRA);
		    final ArrayList<String> userIdList = data
			    .getStringArrayList(XMPP_COMMAND_USER_LIST_EXTRA);
		    final UserConfiguration config = XMPPConnector.getInstance(
			    XMPPCommunicationService.this).getConfig();
		    switch (xmppExtra) {
		    // Sends a ping IQ to the configured host to keep the connection active; the reply is
		    // not awaited, and a send failure is only logged.
		    case XMPP_COMMAND_PING:
			IQ iq = new IQ() {
			    @Override
			    public String getChildElementXML() {
				return "<ping xmlns=\"urn:xmpp:ping\"/>";
			    }
			};
			iq.setFrom(config.getOwnJid());
			iq.setTo(config.getHost());
			iq.setType(IQ.Type.GET);
			try {
			    con.sendPacket(iq);
			} catch (Exception e) {
			    Logger.logError("com.belrito.xmpp.android.service",
				    "", e);
			}
			break;
		    // Adds each listed address with itself as display name and no groups; one failed
		    // address is logged and the rest are still added. Nothing happens when the list is
		    // missing.
		    case XMPP_COMMAND_ADD_BUDDIES:
			if (roster != null && userIdList != null) {
			    new Thread() {
				public void run() {
				    for (String user : userIdList) {
					try {
					    roster.createEntry(user, user,
						    new String[0]);
					} catch (Exception e) {
					    Logger.logError(
						    "com.belrito.xmpp.android.service",
						    "", e);
					}
				    }

				}
			    }.start();
			}
			break;
		    // Adds one contact under the given display name; Smack's roster push then reaches
		    // entriesAdded, which loads the contact's vCard.
		    case XMPP_COMMAND_ADD_BUDDY:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_ADD_BUDDY");
			new Thread() {
			    public void run() {
				try {
				    roster.createEntry(userId, userName,
					    new String[0]);
				} catch (Exception e) {
				    Logger.logError(
					    "com.belrito.xmpp.android.service",
					    "", e);
				}
			    }
			}.start();
			break;
		    case XMPP_COMMAND_SUBSCRIBE_TO_BUDDY:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
			sendSubscribe(userId);
			break;
		    // Accepting a request is followed by a subscribe of our own, asking for a mutual
		    // subscription.
		    case XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY:
			Logger.logTrace(
				"com.belrito.xmpp.android.service",
				"XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
			replySubscribed(userId);
			sendSubscribe(userId);
			break;
		    case XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
			sendUnSubscribe(userId);
			break;
		    case XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY:
			Logger.logTrace(
				"com.belrito.xmpp.android.service",
				"XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
			replyUnSubscribed(userId);
			break;
		    // A contact in the roster is unsubscribed and then removed on a worker thread; one no
		    // longer in the roster is cleaned up locally through entriesDeleted so listeners still
		    // hear of it.
		    case XMPP_COMMAND_REMOVE_BUDDY:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_REMOVE_BUDDY");
			final RosterEntry re = roster.getEntry(userId);
			if (re != null) {
			    new Thread() {
				public void run() {
				    try {
					sendUnSubscribe(userId);
					roster.removeEntry(re);
				    } catch (Exception e) {
					Logger.logError(
						"com.belrito.xmpp.android.service",
						"", e);
				    }
				}
			    }.start();
			} else {
			    ArrayList<String> entries = new ArrayList<String>();
			    entries.add(userId);
			    entriesDeleted(entries);
			}
			break;
		    // Renaming creates the entry again with the same address and the new name; if the
		    // address is not in the roster, getUser throws inside the try and the command is
		    // silently dropped.
		    case XMPP_COMMAND_RENAME_BUDDY:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_RENAME_BUDDY");
			new Thread() {
			    public void run() {
				RosterEntry entry = roster.getEntry(userId);
				try {
				    roster.createEntry(entry.getUser(),
					    userName, new String[0]);
				} catch (Exception e) {
				}
			    }
			}.start();
			break;
		    case XMPP_COMMAND_SEND_DISPLAYED:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_SEND_DISPLAYED");
			String packageId = data
				.getString(XMPP_COMMAND_PACKAGE_ID_EXTRA);
			manager.sendDisplayedNotification(userId, packageId);
			break;
		    // Mode, priority and status come from the intent; the "manual" property marks a status
		    // the user picked, which presenceChanged reads back on the user's own presences.
		    case XMPP_COMMAND_SEND_PRESENCE:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_SEND_PRESENCE");
			Presence available = new Presence(Presence.Type.available);
			Mode mode = (Mode) data
				.getSerializable(XMPP_COMMAND_MODE_EXTRA);
			available.setMode(mode);
			available.setPriority(data
				.getInt(XMPP_COMMAND_PRIORITY_EXTRA));
			if (data.getBoolean(XMPP_COMMAND_MANUAL_EXTRA)) {
			    available.setProperty("manual", "true");
			}
			String status = data.getString(XMPP_COMMAND_STATUS_EXTRA);
			available.setStatus(status);
			// A new status text is uploaded to the free text store and remembered as the latest
			// free text, which presenceChanged puts on the user's own presence before forwarding
			// it.
			if (data.getBoolean(XMPP_COMMAND_NEW_STATUS_EXTRA)) {
			    // perform update of extended store
			    new FreeTextUploadThread(con, config, status,
				    getPubSubService()).start();
			    config.setLatestFreeText(status);
			}
			try {
			    con.sendPacket(available);
			} catch (Exception e) {
			    Logger.logError("com.belrito.xmpp.android.service",
				    "", e);
			}
			break;
		    // Invisibility is sent as an unavailable presence with status "Invisible", the same
		    // form saveVcardAndNotifyUpdate uses while invisible.
		    case XMPP_COMMAND_SEND_INVISIBLE_PRESENCE:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_SEND_INVISIBLE_PRESENCE");
			Presence unavailable = new Presence(
				Presence.Type.unavailable);
			unavailable.setStatus("Invisible");
			try {
			    con.sendPacket(unavailable);
			} catch (Exception e) {
			    Logger.logError("com.belrito.xmpp.android.service",
				    "", e);
			}
			break;
		    case XMPP_COMMAND_SEND_COMPOSING:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_SEND_COMPOSING");
			manager.sendComposingNotification(userId, "");
			break;
		    case XMPP_COMMAND_UPDATE_AVATAR:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_UPDATE_VCARD");
			final String avatar = data
				.getString(XMPP_COMMAND_AVATAR_URI_EXTRA);
			new Thread() {
			    public void run() {
				updateAvatar(avatar);
			    }
			}.start();
			break;
		    case XMPP_COMMAND_UPDATE_SIP_URI:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_UPDATE_VCARD");
			final String sipUri = data
				.getString(XMPP_COMMAND_SIP_URI_EXTRA);
			new Thread() {
			    public void run() {
				updateSipUri(sipUri);
			    }
			}.start();
			break;
		    case XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
			final String number = data
				.getString(XMPP_COMMAND_MY_ROOM_NUMBER_EXTRA);
			new Thread() {
			    public void run() {
				updateMyRoomNumber(number);
			    }
			}.start();
			break;
		    case XMPP_COMMAND_UPDATE_MY_ROOM_ID:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
			final String id = data
				.getString(XMPP_COMMAND_MY_ROOM_ID_EXTRA);
			new Thread() {
			    public void run() {
				updateMyRoomId(id);
			    }
			}.start();
			break;
		    // Uploads the given address book XML with its timestamp to the contact store on the
		    // publish-subscribe service.
		    case XMPP_COMMAND_UPDATE_ADDRESSBOOK:
			String addressbookXml = data
				.getString(XMPP_COMMAND_ADDRESSBOOK_EXTRA);
			String timestamp = data
				.getString(XMPP_COMMAND_TIMESTAMP_EXTRA);
			new ContactStoreUploadThread(XMPPCommunicationService.this,
				con, config, timestamp, addressbookXml,
				getPubSubService()).start();
			break;
		    // Reads the call bridge data once; unlike the event-driven download, this passes true,
		    // as login's downloads do.
		    case XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA:
			try {
			    new MyRoomCallBridgeDownloadThread(
				    XMPPCommunicationService.this, con, config,
				    true, getPubSubService()).start();
			} catch (Exception e) {
			}
			break;
		    case XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA:
			String bridgeXml = data
				.getString(XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA);
			new MyRoomCallBridgeUploadThread(con, config, bridgeXml,
				getPubSubService()).start();
			break;
		    case XMPP_COMMAND_CHECK_ADDRESSBOOK:
			try {
			    new ContactStoreDownloadThread(
				    XMPPCommunicationService.this, con, config,
				    false, getPubSubService()).start();
			} catch (Exception e) {
			}
			break;
		    // Without a room ID a unique name is requested first, and the reply listener creates
		    // the room and invites the list; with a room ID the room is joined or created
		    // directly.
		    case XMPP_COMMAND_CREATE_GROUP_CHAT:
			new Thread() {
			    public void run() {
				if (TextUtils.isEmpty(roomId)) {
				    retrieveUniqueUri(userIdList);
				} else {
				    createOrJoinGroupChat(roomId, userIdList);
				}
			    }
			}.start();
			break;
		    // Joins or creates the room without sending any invitations.
		    case XMPP_COMMAND_JOIN_GROUP_CHAT:
			createOrJoinGroupChat(roomId, null);
			break;
		    case XMPP_COMMAND_DECLINE_GROUP_CHAT:
			MultiUserChat.decline(con, roomId, userId, "Decline");
			break;
		    case XMPP_COMMAND_SEND_CANCELED:
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_SEND_CANCELED");
			manager.sendCancelledNotification(userId, "");
			break;
		    // Listeners are detached before the disconnect in stopService, so closing the
		    // connection does not run connectionClosed or roster callbacks on this service.
		    case XMPP_COMMAND_STOP:
			hasFinished = true;
			Logger.logTrace("com.belrito.xmpp.android.service",
				"XMPP_COMMAND_STOP");
			con.removeConnectionListener(XMPPCommunicationService.this);
			con.removePacketListener(XMPPCommunicationService.this);
			con.getChatManager().removeChatListener(
				XMPPCommunicationService.this);
			roster.removeRosterListener(XMPPCommunicationService.this);
			new Thread() {
			    public void run() {
				stopService();
			    }
			}.start();
			break;
		    // Listeners always receive a collection: on failure it is the empty list created here.
		    case XMPP_COMMAND_RETRIEVE_ROOM_LIST:
			new Thread() {
			    public void run() {
				if (TextUtils.isEmpty(service)) {
				    initGroupChatRoom();
				}
				Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();
				try {
				    rooms = MultiUserChat.getHostedRooms(con,
					    service);
				} catch (Exception e) {
				    Logger.logError(
					    "com.belrito.xmpp.android.service",
					    "", e);
				}
				Logger.logTrace(
					"com.belrito.xmpp.android.service",
					"already connected!");
				ArrayList<CoreEventsListener> listeners = XMPPConnector
					.getInstance(
						XMPPCommunicationService.this)
					.getHolder().getCoreEventsListeners();
				for (CoreEventsListener listener : listeners) {
				    listener.onRoomsRetrieved(rooms);
				}
			    }
			}.start();
			break;
		    // Updates the stored type and name of an already known room from the server's room
		    // info; unknown rooms or missing info change nothing, and here a room is only ever
		    // marked persistent or ad hoc.
		    case XMPP_COMMAND_UPDATE_ROOM_INFO:
			new Thread() {
			    public void run() {
				if (!TextUtils.isEmpty(roomId)) {
				    try {
					RoomInfo info = MultiUserChat
						.getRoomInfo(con, roomId);
					XmppRoom room = XMPPConnector
						.getInstance(
							getApplicationContext())
						.getRoom(roomId);
					if (info != null && room != null) {
					    if (info.isPersistent()) {
						room.setRoomType("persistent_room_type");
					    } else {
						room.setRoomType("add_hoc_room_type");
					    }
					    if (!TextUtils.isEmpty(info
						    .getName())) {
						room.setRoomName(info.getName());
					    }
					    XMPPConnector
						    .getInstance(
							    getApplicationContext())
						    .updateRoom(
							    room.getRoomJid(),
							    room.getRoomName(),
							    room.getRoomType());

					    ArrayList<CoreEventsListener> coreListeners = XMPPConnector
						    .getInstance(
							    XMPPCommunicationService.this)
						    .getHolder()
						    .getCoreEventsListeners();
					    for (CoreEventsListener coreEventsListener : coreListeners) {
						coreEventsListener
							.onRoomInfoUpdated(room);
					    }
					}
				    } catch (Exception e) {
					Logger.logError(
						"com.belrito.xmpp.android.service",
						"Failed to retrieve room info! ",
						e);
				    }
				}
			    }
			}.start();
			break;
		    }
		}
	    }
	}
    }

    /**
     * Disconnects with an unavailable presence, resets AppState, forgets the chat service so the
     * next login discovers it again, tells listeners, and stops the service last so they run while
     * it still exists.
     */
    private void stopService() {
	Presence unavailable = new Presence(
		Presence.Type.unavailable);
	if (con != null) {
	    con.disconnect(unavailable);
	}
	XMPPConnector.getInstance(XMPPCommunicationService.this)
		.getAppState().setState(AppState.STATE_OFFLINE);
	XMPPConnector.getInstance(XMPPCommunicationService.this)
		.getAppState().clearAppState();
	service = null;
	ArrayList<CoreEventsListener> listeners = XMPPConnector
		.getInstance(XMPPCommunicationService.this).getHolder()
		.getCoreEventsListeners();
	for (CoreEventsListener coreEventsListener : listeners) {
	    coreEventsListener.onDisconnect();
	}
	stopSelf();
    }
}
