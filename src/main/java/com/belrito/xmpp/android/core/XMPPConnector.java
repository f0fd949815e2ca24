/*
 * Gives the app one shared object for an XMPP account. It keeps the account settings, the app
 * state and the listener lists in memory, and it builds the Smack connection configurations and
 * connections. Each request that needs the live connection becomes a command intent started on
 * XMPPCommunicationService, so these methods return before the work is done. Roster contacts,
 * messages and rooms go through a ChatDbAdapter tied to the configured own JID, which is opened
 * lazily and reopened when that JID changes. Callers reach the single instance through
 * getInstance.
 */
package com.belrito.xmpp.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Entry point of the XMPP library. Holds the account configuration, the connection state, the
 * listeners and the chat database; every request that needs the connection is sent as a command
 * intent to XMPPCommunicationService.
 */
public class XMPPConnector {

    /**
     * Used when the configured port is 0 or negative; 5222 is the standard XMPP client port.
     */
    private static final int DEFAULT_PORT = 5222;
    /**
     * Stored status code meaning invisible; sendPresence turns it into a separate command, so it
     * is never sent as a priority.
     */
    private static final int STATUS_INVISIBLE = -100;

    /**
     * The single instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static XMPPConnector instance;

    /**
     * The application context when there is one, so the long-lived instance holds no shorter-lived
     * context; every command intent is started from it.
     */
    private Context context;
    private UserConfiguration config = new UserConfiguration();
    private AppState appState = new AppState();
    private ListenerHolder holder = new ListenerHolder();
    /**
     * Opened lazily by db() for dbOwner; null until the first database call.
     */
    private ChatDbAdapter db;
    /**
     * The own JID the open database was created for; db() compares it with the configured JID on
     * every call.
     */
    private String dbOwner;
    /**
     * Only one listener is kept, so a second request replaces the first even if the first answer
     * has not arrived yet.
     */
    private MyRoomCallBridgeChangeListener callBridgeListener;

    private XMPPConnector(Context context) {
	this.context = context.getApplicationContext() != null ? context
		.getApplicationContext() : context;
	// Loads Smack's configuration now, so its startup classes register their connection
	// listeners in the configured order (service discovery first). If the service's first use of
	// ServiceDiscoveryManager loaded it, the others would run before it and fail on each new
	// connection.
	SmackConfiguration.getVersion();
    }

    /**
     * Synchronized so concurrent first calls still build one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized XMPPConnector getInstance(Context context) {
	if (instance == null) {
	    instance = new XMPPConnector(context);
	}
	return instance;
    }

    public UserConfiguration getConfig() {
	return config;
    }

    /**
     * Replacing the configuration leaves the open database alone; the next database call reopens
     * it if the own JID differs.
     */
    public void setConfig(UserConfiguration config) {
	this.config = config;
    }

    public AppState getAppState() {
	return appState;
    }

    public ListenerHolder getHolder() {
	return holder;
    }

    // ---- connection

    /**
     * The configurations to try, best first: with SRV enabled the one Smack finds for the
     * service domain, then the configured host and port.
     */
    public ArrayList<ConnectionConfiguration> getAllConnections() {
	ArrayList<ConnectionConfiguration> list = new ArrayList<ConnectionConfiguration>();
	// With SRV enabled the list has two entries, the SRV-based one first; otherwise it holds only
	// the host entry.
	if (config.isSrvEnabled()) {
	    list.add(setUp(new ConnectionConfiguration(config.getService())));
	}
	// Always last, so the configured host and port are tried after any SRV-based configuration.
	list.add(createConnectionForHost(config.getHost(), config.getPort()));
	return list;
    }

    /**
     * Port 0 means the default XMPP client port.
     */
    public ConnectionConfiguration createConnectionForHost(String host, int port) {
	// Example: port 0 or -1 gives 5222, and port 5223 stays 5223; the service domain is passed as
	// well, so the socket goes to host while the stream names the service.
	return setUp(new ConnectionConfiguration(host, port > 0 ? port : DEFAULT_PORT,
		config.getService()));
    }

    private ConnectionConfiguration setUp(ConnectionConfiguration cc) {
	cc.setSASLAuthenticationEnabled(config.isSaslEnabled());
	// There is no optional TLS here: SSL enabled means required, otherwise it is disabled.
	cc.setSecurityMode(config.isSslEnabled() ? SecurityMode.required
		: SecurityMode.disabled);
	cc.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
	// The service sends the own presence (stored status and text) once the contact list is
	// loaded, so the login itself sends none.
	cc.setSendPresence(false);
	return cc;
    }

    /**
     * A new connection for the configuration. The answer to a unique room name request is read
     * as a UniqueIQ, which the service waits for.
     */
    public XMPPConnection prepareConnection(ConnectionConfiguration cc) {
	// Registered on every call; a later registration for the same element and namespace replaces
	// the earlier one in Smack's global provider table.
	ProviderManager.getInstance().addIQProvider(UniqueIQ.ELEMENT, UniqueIQ.NAMESPACE,
		new UniqueIQ.Provider());
	// Only a positive timeout changes the reply timeout, and the setting is process-wide in
	// SmackConfiguration, so it applies to every connection.
	if (config.getTimeout() > 0) {
	    SmackConfiguration.setPacketReplyTimeout(config.getTimeout());
	}
	return new XMPPConnection(cc);
    }

    public void sendXmppStart() {
	send(XMPPCommunicationService.XMPP_COMMAND_START, null);
    }

    public void sendXmppStop() {
	send(XMPPCommunicationService.XMPP_COMMAND_STOP, null);
    }

    /**
     * An explicit intent to the service that carries only the command code; callers add their own
     * extras before starting it.
     */
    private Intent command(int command) {
	Intent intent = new Intent(context, XMPPCommunicationService.class);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_EXTRA, command);
	return intent;
    }

    private void send(int command, String user) {
	Intent intent = command(command);
	// A null user leaves the extra out entirely rather than sending it empty.
	if (user != null) {
	    intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, user);
	}
	// Returns at once; the service carries out the command, so no failure reaches the caller from
	// here.
	context.startService(intent);
    }

    // ---- presence

    public String getCurrentUserStatusKey() {
	// Keys are per own JID, so two accounts on one device keep separate stored statuses; e.g. own
	// JID user@host gives xmpp_current_user_status_user@host.
	return "xmpp_current_user_status_" + config.getOwnJid();
    }

    public String getCurrentUserMessageKey() {
	return "xmpp_current_user_message_" + config.getOwnJid();
    }

    private SharedPreferences prefs() {
	return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With nothing stored the default 0 is read, which is not -100, so a fresh account does not
     * count as invisible.
     */
    public boolean isInInvisibleState() {
	return prefs().getInt(getCurrentUserStatusKey(), 0) == STATUS_INVISIBLE;
    }

    /**
     * Sends the stored status again, with the latest free text.
     */
    public void sendPresence() {
	// Sent with manual and newText both false; a missing stored status reads as 0.
	sendPresence(prefs().getInt(getCurrentUserStatusKey(), 0),
		config.getLatestFreeText(), false, false);
    }

    /**
     * The status code travels as the priority; busy, call and meeting codes show as dnd,
     * CONTACT_STATUS_AWAY as away and -100 as invisible (unavailable).
     */
    public void sendPresence(int status, String message, boolean manual,
	    boolean newText) {
	// Invisible carries no mode, priority or text; the service gets only the command.
	if (status == STATUS_INVISIBLE) {
	    send(XMPPCommunicationService.XMPP_COMMAND_SEND_INVISIBLE_PRESENCE, null);
	    return;
	}
	Presence.Mode mode = Presence.Mode.available;
	// The away code is tested before the range check for 58 and above, so it always maps to away;
	// any other code below 58 stays available. Example: 58 or 70 gives dnd.
	if (status == ContactStatus.CONTACT_STATUS_AWAY) {
	    mode = Presence.Mode.away;
	} else if (status >= 58) {
	    mode = Presence.Mode.dnd;
	}
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_SEND_PRESENCE);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_MODE_EXTRA, mode);
	// The raw status code goes in as the priority, so the mode and priority extras both come from
	// the same value.
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_PRIORITY_EXTRA, status);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA, message);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_MANUAL_EXTRA, manual);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_NEW_STATUS_EXTRA, newText);
	context.startService(intent);
    }

    // ---- roster and chat notifications

    public void addContact(String uri, String name) {
	// Add and rename carry both the URI and the display name, so they build their own intent
	// instead of using send.
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_ADD_BUDDY);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, uri);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, name);
	context.startService(intent);
    }

    public void renameContact(String uri, String name) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_RENAME_BUDDY);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, uri);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, name);
	context.startService(intent);
    }

    public void removeContact(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_REMOVE_BUDDY, uri);
    }

    public void sendSubscribe(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_SUBSCRIBE_TO_BUDDY, uri);
    }

    public void sendSubscribeAccepted(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY, uri);
    }

    public void sendSubscribeRejected(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY, uri);
    }

    public void sendUnsubscribe(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY, uri);
    }

    /**
     * The message must not be null; only its packet id is sent, so the partner can match the
     * displayed event to its message.
     */
    public void sendDisplayedNotification(String uri, DBMessage message) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_SEND_DISPLAYED);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, uri);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_PACKAGE_ID_EXTRA,
		message.getPacketId());
	context.startService(intent);
    }

    public void sendComposingNotification(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_SEND_COMPOSING, uri);
    }

    public void sendCanceledNotification(String uri) {
	send(XMPPCommunicationService.XMPP_COMMAND_SEND_CANCELED, uri);
    }

    public void ping() {
	send(XMPPCommunicationService.XMPP_COMMAND_PING, null);
    }

    /**
     * The active chat whose participant has this bare JID.
     */
    public Chat getActiveChat(String participant) {
	// Null when the app state has no chat list yet, and then nothing matches.
	ArrayList<Chat> chats = appState.getActiveChats();
	if (chats != null) {
	    for (Chat chat : chats) {
		// Both sides are reduced to bare JIDs, so a@host/phone matches a@host; the first match in
		// list order wins.
		if (StringUtils.parseBareAddress(chat.getParticipant()).equals(
			StringUtils.parseBareAddress(participant))) {
		    return chat;
		}
	    }
	}
	return null;
    }

    // ---- rooms and vCard

    /**
     * An empty room id asks the server for a unique room name first.
     */
    public void createGroupChat(String roomId, ArrayList<String> participants) {
	// The participants travel as a string list extra; the room id is passed as given, whether
	// empty or not.
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_CREATE_GROUP_CHAT);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId);
	intent.putStringArrayListExtra(XMPPCommunicationService.XMPP_COMMAND_USER_LIST_EXTRA,
		participants);
	context.startService(intent);
    }

    public void joinGroupChat(String roomId) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_JOIN_GROUP_CHAT);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId);
	context.startService(intent);
    }

    public void declineGroupChat(String roomId, String inviter) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_DECLINE_GROUP_CHAT);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, inviter);
	context.startService(intent);
    }

    public void retrieveRoomsList() {
	send(XMPPCommunicationService.XMPP_COMMAND_RETRIEVE_ROOM_LIST, null);
    }

    public void updateRoomInfo(String roomId) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_ROOM_INFO);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId);
	context.startService(intent);
    }

    public void updateOwnSipUri(String sipUri) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_SIP_URI);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_SIP_URI_EXTRA, sipUri);
	context.startService(intent);
    }

    /**
     * @param avatar
     *            the image, Base64 encoded
     */
    public void updateOwnAvatar(String avatar) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_AVATAR);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_AVATAR_URI_EXTRA, avatar);
	context.startService(intent);
    }

    public void updateOwnMyRoomNumber(String number) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_NUMBER_EXTRA, number);
	context.startService(intent);
    }

    public void updateOwnMyRoomId(String id) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_MY_ROOM_ID);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_ID_EXTRA, id);
	context.startService(intent);
    }

    // ---- address book and call bridge

    public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
	// The whole book is uploaded as it stands, so the edit must already be applied to it.
	uploadAddressbook(addressbook);
    }

    public void editGroup(Group group, Addressbook addressbook) {
	// The book is changed locally first, because the upload serializes it right then.
	addressbook.setFavorites(group);
	uploadAddressbook(addressbook);
    }

    public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
	// Same order: the contact is removed from the book, and then the book is uploaded without it.
	addressbook.removeContact(contact);
	uploadAddressbook(addressbook);
    }

    /**
     * Sends the whole address book, stamped with the current time, to the server.
     */
    private void uploadAddressbook(Addressbook addressbook) {
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_UPDATE_ADDRESSBOOK);
	// The book goes as one XML string built by toXML now; later changes to the object are not
	// included.
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_ADDRESSBOOK_EXTRA,
		addressbook.toXML());
	// Milliseconds since the epoch, sent as decimal text.
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_TIMESTAMP_EXTRA,
		Long.toString(System.currentTimeMillis()));
	context.startService(intent);
    }

    /**
     * The listener gets the bridge once it has been read from the server.
     */
    public void getCallBridgePrivateStorageData(MyRoomCallBridgeChangeListener listener) {
	// Stored before the command is sent, so getCallBridgeListener already returns it when the
	// service asks.
	callBridgeListener = listener;
	send(XMPPCommunicationService.XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA, null);
    }

    public MyRoomCallBridgeChangeListener getCallBridgeListener() {
	return callBridgeListener;
    }

    public void setCallBridgePrivateStorageData(MyRoomCallBridge callBridge) {
	// The bridge travels as one XML string made by toXML at the time of the call.
	Intent intent = command(XMPPCommunicationService.XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA);
	intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA,
		callBridge.toXML());
	context.startService(intent);
    }

    // ---- chat database

    /**
     * The database of the configured account, reopened when the account changes.
     */
    private synchronized ChatDbAdapter db() {
	String owner = config.getOwnJid();
	// Opens when none is open yet or when the configured own JID changed since the last open;
	// synchronized so two threads never open two adapters.
	if (db == null || !owner.equals(dbOwner)) {
	    // The old adapter is closed before the new one replaces it, so at most one stays open.
	    if (db != null) {
		db.close();
	    }
	    // The adapter is created for the owner's JID, so each account reads and writes only its
	    // own data.
	    db = new ChatDbAdapter(context, owner);
	    dbOwner = owner;
	}
	return db;
    }

    /**
     * Stores the roster and drops the cached entries it no longer has; those are returned.
     */
    public ArrayList<DBContact> saveRooster(Roster roster) {
	// Entries are written first and the roster's user ids collected next; stored contacts missing
	// from that set are then deleted. Example: roster a and b, database a, b and c: a and b are
	// updated, and c is deleted and returned.
	addRosterEntries(new ArrayList<RosterEntry>(roster.getEntries()), roster);
	// Membership is by exact string match between the entry's user id and the stored user id.
	HashSet<String> users = new HashSet<String>();
	for (RosterEntry entry : roster.getEntries()) {
	    users.add(entry.getUser());
	}
	ArrayList<DBContact> removed = new ArrayList<DBContact>();
	for (DBContact contact : db().loadContacts()) {
	    if (!users.contains(contact.getUserId())) {
		db().deleteContact(contact.getUserId());
		removed.add(contact);
	    }
	}
	// The list is empty when the database held nothing beyond the roster.
	return removed;
    }

    public void addRosterEntries(List<RosterEntry> entries, Roster roster) {
	for (RosterEntry entry : entries) {
	    // Null entries are skipped; a null type is stored as null instead of as text.
	    if (entry != null) {
		db().putContact(entry.getUser(), entry.getName(),
			entry.getType() == null ? null : entry.getType().toString());
	    }
	}
    }

    public void deleteEntries(Collection<String> users) {
	for (String user : users) {
	    db().deleteContact(user);
	}
    }

    public void updateSubscribtionType(String user, ItemType type) {
	// A null type is stored as null, as with roster entries.
	db().updateSubscriptionType(user, type == null ? null : type.toString());
    }

    public void updateVCard(String user, XMPPVCard vCard, byte[] avatar) {
	db().updateVCard(user, vCard.getSipUri(), avatar);
    }

    public ArrayList<DBContact> loadDbContacts() {
	return db().loadContacts();
    }

    public DBContact getDbUser(String user) {
	return db().getContact(user);
    }

    public byte[] getAvatar(String user) {
	return db().getAvatar(user);
    }

    /**
     * A message of a one-to-one chat, stored now; the sender is the partner for an incoming and
     * the own JID for an outgoing message.
     */
    public DBMessage archiveMessage(Message message, String partner, boolean incoming) {
	// The archived time is now, since no time is passed to createDBMessage.
	DBMessage msg = createDBMessage(message, incoming ? partner : config.getOwnJid(),
		incoming, null);
	// Stored under the partner with no room JID; room messages use the opposite pair.
	db().insertMessage(partner, null, msg);
	return msg;
    }

    public List<DBMessage> loadMessagesForChat(String partner) {
	return db().loadMessages(partner, null);
    }

    public void clearHistory(String partner) {
	db().deleteMessages(partner);
    }

    /**
     * A room message, stored with its delay stamp or, without one, the current time.
     */
    public void archiveMessageForRoom(Message message, String participant, boolean received,
	    String roomJid, Date stamp) {
	// Room messages have a null partner and the room JID set, which is how loadMessages(null,
	// roomJid) finds them.
	db().insertMessage(null, roomJid, createDBMessage(message, participant, received, stamp));
    }

    /**
     * The message as the chat screens show it, not stored.
     */
    public DBMessage createDBMessage(Message message, String from, boolean incoming, Date time) {
	DBMessage msg = new DBMessage();
	msg.setMessage(message.getBody());
	msg.setUserId(from);
	msg.setReceived(incoming);
	msg.setPacketId(message.getPacketID());
	// Example: a delayed room message stamped ten minutes ago keeps that time; a null stamp gives
	// the current time.
	msg.setArchivedTime(time != null ? time.getTime() : System.currentTimeMillis());
	return msg;
    }

    public void deleteMessagesForRoom(String roomJid) {
	db().deleteRoomMessages(roomJid);
    }

    public void deleteRoom(String roomJid) {
	db().deleteRoom(roomJid);
    }

    public ArrayList<DBMessage> getLocalRoomHistory(String roomJid) {
	return db().loadMessages(null, roomJid);
    }

    public ArrayList<XmppRoom> getArchivedRooms() {
	return db().loadRooms(null);
    }

    public void updateRoom(String roomJid, String name, String type) {
	db().putRoom(roomJid, name, type);
    }

    public XmppRoom getRoom(String roomJid) {
	ArrayList<XmppRoom> rooms = db().loadRooms(roomJid);
	// Rooms are filtered by the JID and the first is returned, or null when there is none;
	// getArchivedRooms passes null to load every room.
	return rooms.isEmpty() ? null : rooms.get(0);
    }

    /**
     * The listeners of the library's events. Each getter returns a copy, so listeners may be
     * added or removed while one is notified.
     */
    public static class ListenerHolder {
	/**
	 * Each list is its own lock, so work on one list never waits on another.
	 */
	private final ArrayList<CoreEventsListener> coreEventsListeners = new ArrayList<CoreEventsListener>();
	private final ArrayList<RosterListener> rosterListeners = new ArrayList<RosterListener>();
	private final ArrayList<SubscribtionListener> subscriptionListeners = new ArrayList<SubscribtionListener>();
	private final ArrayList<ChatManagerListener> chatManagerListeners = new ArrayList<ChatManagerListener>();

	private static <T> void add(ArrayList<T> list, T listener) {
	    synchronized (list) {
		// Duplicates are found by equals and ignored, so a listener added twice is notified once.
		if (!list.contains(listener)) {
		    list.add(listener);
		}
	    }
	}

	/**
	 * Removing a listener that is not in the list does nothing.
	 */
	private static <T> void remove(ArrayList<T> list, T listener) {
	    synchronized (list) {
		list.remove(listener);
	    }
	}

	/**
	 * Copied under the lock, so a caller can iterate over the copy while others add or remove
	 * listeners.
	 */
	private static <T> ArrayList<T> copy(ArrayList<T> list) {
	    synchronized (list) {
		return new ArrayList<T>(list);
	    }
	}

	public void addCoreEventsListener(CoreEventsListener listener) {
	    add(coreEventsListeners, listener);
	}

	public ArrayList<CoreEventsListener> getCoreEventsListeners() {
	    return copy(coreEventsListeners);
	}

	public void addRosterListener(RosterListener listener) {
	    add(rosterListeners, listener);
	}

	public void removeRosterListener(RosterListener listener) {
	    remove(rosterListeners, listener);
	}

	public ArrayList<RosterListener> getRosterListeners() {
	    return copy(rosterListeners);
	}

	public void addSubscribtionListener(SubscribtionListener listener) {
	    add(subscriptionListeners, listener);
	}

	public ArrayList<SubscribtionListener> getSubscriptionListeners() {
	    return copy(subscriptionListeners);
	}

	public void addChatManagerListener(ChatManagerListener listener) {
	    add(chatManagerListeners, listener);
	}

	public void removeChatManagerListener(ChatManagerListener listener) {
	    remove(chatManagerListeners, listener);
	}

	public ArrayList<ChatManagerListener> getChatManagerListeners() {
	    return copy(chatManagerListeners);
	}
    }
}
