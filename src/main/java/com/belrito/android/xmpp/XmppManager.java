/*
 * Connects the app's UI and account settings to a shared XMPP connector. Outgoing, it copies
 * account settings into the connector's UserConfiguration and asks it to start, and it forwards
 * chat, roster, presence, subscription, vCard and group-chat requests. Incoming, it registers
 * itself with the connector's holder as a core-events, roster and subscription listener. It turns
 * those callbacks into calls on the application's contact, avatar, presence and background-event
 * managers, and on an optional connection listener and chat-management listener. Joined room chats
 * are cached by room JID, and a status the user picks is kept in default shared preferences so it
 * can be read back later.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.RosterListenerEx;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.logger.Logger;
import com.welmelin.android.common.tab.ChatManagementListener;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public class XmppManager implements CoreEventsListener, RosterListenerEx, SubscribtionListener {

    /**
     * Application singleton taken when the object is built; it serves as the Android Context for
     * preferences and string resources and as the way to reach the other managers.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Set and cleared by the two methods below; every callback that uses it checks for null first.
     */
    private ChatManagementListener chatManagementListener;
    /**
     * Only stored and handed back here; this class never notifies it itself.
     */
    private INotificationListener typingNotificationListener;
    /**
     * Replaced on each loginXmpp call and null until the first one, so connection callbacks that
     * arrive before any login are dropped by the null checks.
     */
    private XMPPConnectionListener connectionListener;

    /**
     * Room chats keyed by the JID reported by XmppRoom.getRoomJid. This class only puts entries
     * (in onGroupChatRoomCreated, where a repeated JID overwrites the older chat) and reads them
     * (in getRoom).
     */
    private HashMap<String, MultiUserChat> roomMap = new HashMap<String, MultiUserChat>();

    private XMPPConnector xmppConnector;

    /**
     * Registration happens here, not at login, so the listener callbacks can reach this object as
     * soon as it exists, even while connectionListener is still null.
     */
    public XmppManager() {

        xmppConnector = XMPPConnector.getInstance(app);
        xmppConnector.getHolder().addSubscribtionListener(this);
        xmppConnector.getHolder().addCoreEventsListener(this);
        xmppConnector.getHolder().addRosterListener(this);

    }

    /**
     * Synchronized so two logins cannot interleave their writes to the connector's shared
     * UserConfiguration. The timeout comes from the caller, while every other setting is read from
     * the UC configuration.
     */
    public synchronized void loginXmpp(XMPPConnectionListener connectionListener, int connectionTimeout) {
        this.connectionListener = connectionListener;
        Log.d(Log.getTagClient(XmppManager.class), "starting xmpp");

        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        String xmppUserName = config.getXmppUserName();
        String password = config.getXmppPassword();
        String host = config.getXmppDomain();
        int port = config.getXmppRegisterPort();
        String resource = config.getResource();

        boolean saslEnabled = config.isXmppSASLEnabled();
        boolean sslEnabled = config.isXmppSSLEnabled();
        boolean srvEnabled = config.isXmppSrvEnabled();

        // With Smack's StringUtils, "user@server" splits into user "user" and service "server". A
        // name with no '@' gives an empty user part and the whole string as the server.
        String user = StringUtils.parseName(xmppUserName);
        String service = StringUtils.parseServer(xmppUserName);
        // Handles the bare-name case above: "alice" ends up as user "alice" with an empty service,
        // instead of an empty user.
        if (TextUtils.isEmpty(user)) {
            user = service;
            service = "";
        }
        // Host and service fill in for each other. An empty domain setting means connecting to the
        // server part of the user name, and an empty service (bare user name) takes the configured
        // domain. If both are empty, both stay empty.
        if (TextUtils.isEmpty(host)) {
            host = service;
        } else if (TextUtils.isEmpty(service)) {
            service = host;
        }

        // The connector's configuration object is changed in place. Every field is written before
        // sendXmppStart, so the start is issued with the values just set.
        UserConfiguration configuration = xmppConnector.getConfig();
        configuration.setHost(host);
        configuration.setPassword(password);
        configuration.setPort(port);
        configuration.setService(service);
        configuration.setResource(resource);
        configuration.setUser(user);
        configuration.setSaslEnabled(saslEnabled);
        configuration.setSslEnabled(sslEnabled);
        configuration.setSrvEnabled(srvEnabled);
        configuration.setTimeout(connectionTimeout);
        configuration.setMyRoomEnabled(config.isMyRoomEnabled());
        configuration.setRoomHistorySize(config.getRoomHistorySize());
        configuration.setGroupChatEnabled(config.areRoomsEnabled());
        configuration.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
        configuration.setUseDomainForSSLValidation(config.isUseDomainForSSLValidation());

        // The outcome comes back through the CoreEventsListener callbacks further down, which pass
        // it on to connectionListener.
        xmppConnector.sendXmppStart();
    }

    public boolean hasConfirmedParams() {
        return xmppConnector.getConfig().isComplete();
    }


    public boolean isConnected() {
        return xmppConnector.getAppState().isConnected();
    }

    /**
     * Swaps in a new empty UserConfiguration rather than clearing fields, so the next loginXmpp
     * fills a blank object.
     */
    public void clearCredentials() {
        xmppConnector.setConfig(new UserConfiguration());
    }

    public void closeXmpp() {
        Log.d(Log.getTagClient(XmppManager.class), "closing xmpp");
        xmppConnector.sendXmppStop();
    }


    /**
     * Intended for user manual change of presence
     * @param xmppPresence
     * @param message
     */
    public void publishPresence(int xmppPresence, String message) {
        // CONTACT_STATUS_OFFLINE requests an XMPP-only logout instead of a presence change
        if (xmppPresence == ContactStatus.CONTACT_STATUS_OFFLINE) {
            ClientCommonApplication.getInstance().getConnectionManager().logoutXMPPOnly();
        } else {
            // Any other status is first saved to preferences and then sent as a manual change.
            saveNewPresence(xmppPresence, message);
        }
    }

    /**
     * Skips the preference store and sends with userManual false, so getCurrentUserStatus keeps
     * returning the last status the user chose.
     */
    public void publishTempPresence(int xmppPresence, String message) {
        setPresence(xmppPresence, message, false);
    }

    /**
     * The message and status go under keys supplied by the connector. commit writes synchronously,
     * so both are stored before setPresence runs.
     */
    private void saveNewPresence(int xmppPresence, String message) {
        Context context = app;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(xmppConnector.getCurrentUserMessageKey(), message);
        edit.putInt(xmppConnector.getCurrentUserStatusKey(), xmppPresence);
        edit.commit();

        setPresence(xmppPresence, message, true);
    }

    private void setPresence(int xmppPresence, String message, boolean userManual) {
        //if there is no connection - connectionManager.loginXMPPOnly will be called
        if (isConnected()) {
            // Compares against the connector's last free text, so sending the same message again
            // reports no change. A null message always counts as changed, because equals(null) is
            // false.
            boolean messageChanged = !xmppConnector.getConfig().getLatestFreeText().equals(message);
            xmppConnector.sendPresence(xmppPresence, message, userManual, messageChanged);
        } else {
            ClientCommonApplication.getInstance().getConnectionManager().loginXMPPOnly();
        }
    }

    public int getNewChatSize() {
        return xmppConnector.getAppState().getNewChatsSize();
    }

    /**
     * Looks for an active chat whose participant, with its resource stripped, equals xmppUri
     * exactly. For example "bob@server/phone" matches "bob@server", so xmppUri must be a bare JID.
     * On a match the listener is added next to any existing ones; otherwise the ChatManager
     * creates a new chat with it.
     */
    public Chat getChat(String xmppUri, MessageListener listener) {

        ArrayList<Chat> chats = xmppConnector.getAppState().getActiveChats();

        for (Chat chat : chats) {
            String entryBareJid = StringUtils.parseBareAddress(chat.getParticipant());
            if (entryBareJid.equals(xmppUri)) {
                chat.addMessageListener(listener);
                return chat;
            }
        }
        ChatManager chatManager = xmppConnector.getAppState().getChatManager();
        return chatManager.createChat(xmppUri, listener);
    }

    public void setChatManagementListener(ChatManagementListener listener) {
        this.chatManagementListener = listener;
    }

    public void removeChatManagementListener() {
        chatManagementListener = null;
    }

    /**
     * Replaces the chat's listeners instead of adding to them: removeOldListeners strips every
     * registered one before this listener is attached.
     */
    public void addListener(Chat xmppChat, MessageListener listener) {

        removeOldListeners(xmppChat);
        xmppChat.addMessageListener(listener);
    }

    /**
     * Unlike the Chat overload, this adds without removing, so repeated calls stack listeners on
     * the room.
     */
    public void addListener(MultiUserChat chat, PacketListener listener) {
        chat.addMessageListener(listener);

    }

    /**
     * removes all previously registered
     * {@link MessageListener}s from <code>chat</code>.
     *
     * @param chat to remove listeners from.
     */
    private void removeOldListeners(Chat chat) {
        // Takes a snapshot of the listeners first, so the removal loop below does not iterate over
        // the collection it is shrinking.
        ArrayList<MessageListener> old = new ArrayList<MessageListener>();
        for (MessageListener listener : chat.getListeners()) {
            old.add(listener);
        }
        Iterator<MessageListener> iter = old.iterator();

        MessageListener currentListener;

        while (iter.hasNext()) {
            currentListener = iter.next();
            chat.removeMessageListener(currentListener);
        }

    }

    public void renameContact(String xmppUri, String name) {
        xmppConnector.renameContact(xmppUri, name);
    }


    /**
     * Only the entry's URI and display name are passed to the connector.
     */
    public void addEntryFromAddressbook(XMPPContact entry) {

        xmppConnector.addContact(entry.getUri(), entry.getName());
    }

    public void removeContact(String xmppUri) {
        xmppConnector.removeContact(xmppUri);
    }

    public ArrayList<DBContact> getAllContacts() {

        return xmppConnector.loadDbContacts();

    }

    public DBContact getContact(String xmppUri) {

        return xmppConnector.getDbUser(xmppUri);
    }

    public byte[] getAvatar(String xmppUri) {
        return xmppConnector.getAvatar(xmppUri);
    }

    public ChatManager getChatManager() {
        return xmppConnector.getAppState().getChatManager();
    }

    /**
     * Always makes a new chat, whereas getChat reuses an active chat with the same bare JID.
     */
    public Chat createChat(String xmppUri, MessageListener listener) {
        return getChatManager().createChat(xmppUri, listener);
    }

    public void sendSubscribe(String entry) {

        xmppConnector.sendSubscribe(entry);

    }

    public void sendSubscribeAccepted(String entry) {
        xmppConnector.sendSubscribeAccepted(entry);
    }

    public void sendSubscribeRejected(String entry) {
        xmppConnector.sendSubscribeRejected(entry);
    }

    public void sendUnSubscribe(String xmppUri) {
        xmppConnector.sendUnsubscribe(xmppUri);
    }

    public XMPPVCard getEntryCard(String toXmppUri) {

        return xmppConnector.getAppState().getVCard(toXmppUri);

    }

    public void updateOwnSipUri(String SipUri) {
        xmppConnector.updateOwnSipUri(SipUri);
    }

    public void updateOwnAvatar(String avatar) {
        xmppConnector.updateOwnAvatar(avatar);
    }

    /**
     * Pushes the number only when it differs from the previous one, with null treated as empty.
     * Previous null and new "" means no update; previous null and new "123" sends "123".
     */
    public void updateOwnMyRoomNumber(String previousNumber, String newNumber) {
        if (shouldUpdateOwnMyRoomNumber(previousNumber, newNumber)) {
            xmppConnector.updateOwnMyRoomNumber(newNumber);
        }
    }

    /**
     * Same comparison as the number: a null previous id counts as "", and any other difference
     * triggers the update.
     */
    public void updateOwnMyRoomId(String previousId, String newId) {
        if (shouldUpdateOwnMyRoomId(previousId, newId)) {
            xmppConnector.updateOwnMyRoomId(newId);
        }
    }

    public void addRosterListener(RosterListener rosterListener) {
        xmppConnector.getHolder().addRosterListener(rosterListener);

    }

    public void removeRosterListener(RosterListener rosterListener) {
        xmppConnector.getHolder().removeRosterListener(rosterListener);

    }

    /**
     * The incomming flag tells the connector which direction the archived message went.
     */
    public DBMessage createMessage(Message xmppMessage, String chatPartnerId, boolean incomming) {
        return xmppConnector.archiveMessage(xmppMessage, chatPartnerId, incomming);
    }

    public List<DBMessage> loadMessages(String xmppUri) {
        return xmppConnector.loadMessagesForChat(xmppUri);
    }

    public void clearHistory(String xmppUri) {
        xmppConnector.clearHistory(xmppUri);
    }

    public void addChatListener(ChatManagerListener chatManagerListener) {
        xmppConnector.getHolder().addChatManagerListener(chatManagerListener);

    }

    public void unregisterChatListener(ChatManagerListener chatManagerListener) {
        xmppConnector.getHolder().removeChatManagerListener(chatManagerListener);
    }

    /**
     * Compares full participant strings, resource included (unlike getChat's bare comparison). It
     * returns true at the first active chat that matches, and false when none match or the list is
     * empty.
     */
    public boolean isClosedChat(Chat xmppChat) {
        boolean isClosed = false;
        List<Chat> activeChats = xmppConnector.getAppState().getActiveChats();
        for (Chat activeChat : activeChats) {
            if (xmppChat.getParticipant().equals(activeChat.getParticipant())) {
                //chat does not need to be removed
                isClosed = true;
                break;
            }
        }
        return isClosed;
    }

    /**
     * Holds the listener list's monitor for the whole loop, so every chatCreated callback runs on
     * the caller's thread while that lock is held.
     */
    public void notifyNewChat(Chat xmppChat, boolean createdLocally) {
        ArrayList<ChatManagerListener> chatManagerListeners = xmppConnector.getHolder().getChatManagerListeners();
        synchronized (chatManagerListeners) {
            for (ChatManagerListener listener : chatManagerListeners) {
                listener.chatCreated(xmppChat, createdLocally);
            }
        }

    }

    public void sendDisplayedNotification(String xmppUri, DBMessage message) {
        xmppConnector.sendDisplayedNotification(xmppUri, message);
    }

    public void sendComposingNotification(String xmppUri) {
        xmppConnector.sendComposingNotification(xmppUri);
    }

    public void sendCanceledNotification(String xmppUri) {
        xmppConnector.sendCanceledNotification(xmppUri);

    }

    /**
     * Wraps the single contact in a one-element list and uses the list overload.
     */
    public void createGroupChat(String roomId, String xmppUri) {

        ArrayList<String> contactUris = new ArrayList<String>();
        contactUris.add(xmppUri);
        createGroupChat(roomId, contactUris);
    }

    /**
     * The progress dialog is shown before the request goes out; this class does not dismiss it.
     */
    public void createGroupChat(String roomId, ArrayList<String> contactUris) {

        showJoinGroupChatProgressDialog();
        xmppConnector.createGroupChat(roomId, contactUris);
    }

    /**
     * When the chat manager already counts this chat as a joined room, no new join is sent. Its
     * existing room goes through onGroupChatRoomCreated, the same path as a fresh creation, so
     * roomMap is refreshed and the listener still gets onGroupChatCreated.
     */
    public void joinGroupChat(String xmppUri) {
        showJoinGroupChatProgressDialog();
        ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(xmppUri);
        if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chat)) {
            //already an active room
            onGroupChatRoomCreated(((GroupChatBean)chat).getXmppRoom());
        } else {
            xmppConnector.joinGroupChat(xmppUri);
        }

    }

    public void declineGroupChat(String xmppUri, String inviter) {
        xmppConnector.declineGroupChat(xmppUri, inviter);
    }

    @Override
    public void onSubscribeRequested(String xmppUri) {

        // The name comes from getContactName and is empty when the directory lookup finds nothing
        // or fails.
        String name = getContactName(xmppUri);
        BackgroundEventManager manager = ClientCommonApplication.getInstance().getBackgroundEventManager();
        manager.createSubscribtionRequest(xmppUri, name);

    }

    @Override
    public void onSubscribeHandledElsewhere(String xmppUri) {
        BackgroundEventManager manager = ClientCommonApplication.getInstance().getBackgroundEventManager();
        manager.createSubscribtionHandledRequest(xmppUri);
    }

    /**
     * Uses the JID as an email address for the directory lookup and takes the display name of the
     * first enterprise contact. It returns "" when the list is null or empty, or when the request
     * throws XsiException.
     */
    private String getContactName(String xmppUri) {
        String result = "";
        try {
            ContactsData data = app.createXsiRequestManager().getContactInfoByEmail(xmppUri);
            ArrayList<ContactInfo> contacts = data.getEnterpriseContacts();
            if (contacts != null && !contacts.isEmpty()) {
                result = contacts.get(0).getDisplayName();
            }
        } catch (XsiException e) {
            // not critical, name will just not be displayed
        }

        return result;
    }

    private void showJoinGroupChatProgressDialog() {
        // Uses the application as context, so the dialog is started without an activity reference.
        ProgressActivity.showProgressDialog(app);
    }

    @Override
    public void onSubscribeFailed(String xmppUri) {

    }


    @Override
    public void onUnSubscribeRequested(String xmppUri) {

    }


    @Override
    public void onUnSubscribeFailed(String xmppUri) {

    }


    /**
     * A reconnect only notifies the listener. A first login also registers the UI chat listener
     * and loads the cached contact list before onXMPPConnected, so both steps have been started by
     * the time the listener hears of the connection.
     */
    @Override
    public void onLoginSuccsessfull(boolean reconnect) {

        if (reconnect) {
            if (connectionListener != null) {
                connectionListener.onXMPPReconnected();
            }
        } else {
            // adding messages listener
            ClientCommonApplication.getInstance().getXmppManager().addChatListener(
                    XMPPChatManagerUIListener.getInstance(app));

            // loading archived contacts after login
            app.getXmppContactManager().loadCachedContactList(app);

            if (connectionListener != null) {
                connectionListener.onXMPPConnected();
            }
        }
    }


    @Override
    public void onNewChat() {
    }

    /**
     * The reason, exception and reconnect flag are ignored; every login failure is reported the
     * same way.
     */
    @Override
    public void onLoginFailed(String reason, Throwable e, boolean reconnect) {
        if (connectionListener != null) {
            connectionListener.onXMPPConnectionFailed();
        }

    }


    /**
     * A CertificateException is reported as unauthorised, so the UI can tell certificate rejection
     * apart from other failures; any other exception, or null, is reported as a plain connection
     * failure.
     */
    @Override
    public void onConnectionUnauthorised(Exception e) {
        if (connectionListener != null) {
            if (e != null && e instanceof CertificateException) {
                connectionListener.onXMPPConnectionUnauthorised();
            } else {
                connectionListener.onXMPPConnectionFailed();
            }
        }
    }

    @Override
    public void onConnectionLost() {

        // Rooms are left only when a chat-management listener is registered and group chat is
        // licensed, and this happens before the connection listener hears of the loss.
        if (chatManagementListener != null && LicenseManager.getInstance().isGroupChatLicensed()) {
            chatManagementListener.onLeaveAllGroupChatRooms();
        }

        if (connectionListener != null) {
            connectionListener.onXMPPConnectionLost();
        }

    }


    @Override
    public void onDisconnect() {
        if (connectionListener != null) {
            connectionListener.onXMPPDisconnected();
        }
    }


    @Override
    public void entriesAdded(final Collection<String> entries) {
        // Each roster callback starts its own thread, so the contact manager's update runs off the
        // thread that delivered the event.
        new Thread() {
            @Override
            public void run() {
                app.getXmppContactManager().updateContactsList(
                    app, entries);
            }
        }.start();
    }


    @Override
    public void entriesDeleted(final Collection<String> entries) {
        new Thread() {
            @Override
            public void run() {
                // Deletes contacts one at a time by the owner names given in the roster event.
                for (String ownerName : entries) {
                    app.getXmppContactManager().deleteContact(ownerName);
                }
            }
        } .start();
    }

    @Override
    public void entriesUpdated(final Collection<String> entries) {
        new Thread() {
            @Override
            public void run() {
                app.getXmppContactManager().updateContactsList(
                        app, entries);
            }
        }.start();
    }


    @Override
    public void presenceChanged(Presence presence) {
        // The single-argument callback assumes the contact does not support group chat.
        presenceChanged(presence, false);
    }

    @Override
    public void onRosterRetrieved(ArrayList<DBContact> removedContacts) {
        // Runs on the calling thread, unlike the entries callbacks. Contacts dropped from the
        // roster are deleted first, and then every remaining contact is refreshed.
        for (DBContact contact: removedContacts) {
            app.getXmppContactManager().deleteContact(contact.getUserId());
        }

        app.getXmppContactManager().updateAllContacts();
    }


    /**
     * Splits the sender at the first '/', for example "bob@server/phone" into owner "bob@server"
     * and resource "phone". With no '/' at all, or one at index 0, the owner stays whole and
     * resource stays null, so only the contact manager is updated.
     */
    @Override
    public void presenceChanged(Presence presence, boolean groupChatIsSupported) {

        // Obtain the ownername and its resource
        String owner = presence.getFrom();
        String resource = null;
        if (!TextUtils.isEmpty(owner)) {
            int index = owner.indexOf("/");
            if (index > 0) {
                resource = owner.substring(index + 1);
                owner = owner.substring(0, index);
            }
        }

        // The own account is recognised by a case-insensitive match with the configured user name,
        // and its presence goes to the own-presence manager instead of the contact list.
        if (owner.equalsIgnoreCase(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
            ClientCommonApplication.getInstance().getOwnPresenceManager().onOwnPresenceChanged(presence);
        } else {
            app.getXmppContactManager().presenceChanged(
                    owner, presence,groupChatIsSupported);

            if (!TextUtils.isEmpty(resource)) {
                // An available resource is recorded with its group-chat flag and location; an
                // unavailable one is removed from the owner's resource set.
                if (presence.isAvailable()) {
                    FullJIDInfo info = new FullJIDInfo();
                    info.setFullJID(resource);
                    info.setGroupChatSupported(groupChatIsSupported);
                    Collection<PacketExtension> list = presence.getExtensions();
                    // Only the first extension named "geoloc" is used; the loop stops once it has
                    // been wrapped.
                    for (PacketExtension extension : list) {
                        if (extension.getElementName().equals("geoloc")) {
                            GeoLocation geolocation = new GeoLocation((DefaultPacketExtension) extension);
                            info.setGeolocation(geolocation);
                            break;
                        }
                    }
                    app.addResource(owner, info);
                } else {
                    app.removeResource(owner, resource);
                }
            }
        }
    }

    @Override
    public void onVCardRetrieved(String owner) {
        Logger.logTrace("com.belrito.xmpp.android.core", "onVCardsRetrieved " + owner);
        // The cached avatar is dropped before listeners are notified, so a listener reading it
        // does not get the image from the old vCard.
        app.getXmppAvatarManager().removeAvatar(owner);
        app.getXmppContactManager().notifyVCardsUpdated(owner);
    }

    @Override
    public void onOwnVCardRetrieved(String ownSipUri, byte[] avatar, String myRoomId,
                                    String callbridgeId) {

        // A null avatar leaves the current own avatar untouched, while the room data below is
        // populated every time.
        if (avatar != null) {
            app.getOwnAvatarManager().setOwnAvatar(avatar);
        }

        app.getMyRoomDataManager().populateMyRoomData(myRoomId, callbridgeId);

        // The SIP URI check runs only when a phone number is set and SIP credentials exist. The
        // expected URI is built from the sipuri string resource with that number and the account
        // domain.
        if (ClientCommonApplication.getInstance().getUCConfiguration().getPhoneNumber() != null
                && ClientCommonApplication.getInstance().getUCConfiguration().hasSipCredentials()) {
            //means that there should be a number

            //if users's sip uri in vcard is different than the one from phoneNumber and domain
            //(from account properties) then vcard should be updated
            String sipUri = app.getString(R.string.sipuri,
                    app.getUCConfiguration().getPhoneNumber(),
                    app.getUCConfiguration().getDomain());

            if (shouldUpdateOwnVCard(ownSipUri, sipUri)) {
                updateOwnSipUri(sipUri);
            }
        }

    }

    @Override
    public void onGroupChatRoomCreated(XmppRoom xmppRoom) {
        // The room's chat is cached under its JID before the listener is told, so getRoom already
        // finds it when onGroupChatCreated runs.
        roomMap.put(xmppRoom.getRoomJid(), xmppRoom.getChat());
        if (chatManagementListener != null) {
            chatManagementListener.onGroupChatCreated(xmppRoom);
        }
    }

    @Override
    public void onGroupChatInvitationReceived(String xmppUri, String from, String password) {
        // The inviter's name is looked up the same way as for subscription requests, and is empty
        // if the lookup fails.
        String contactName = getContactName(from);
        BackgroundEventManager backgroundEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
        backgroundEventManager.createRoomInviteRequest(from, contactName, xmppUri, password);
    }

    @Override
    public void onAddressbookLoaded(Addressbook addressbook) {
        app.getXmppContactManager().loadAddressbook(addressbook);
    }

    @Override
    public void onRoomsRetrieved(Collection<HostedRoom> hostedRooms) {
        MockMSRPChatManager.getInstance().setLatestRooms(hostedRooms);
    }

    public void archiveMessageForRoom(final Message message,
                                      final String participantId,
                                      final boolean isReceivedMessage,
                                      final String roomJID) {
        xmppConnector.archiveMessageForRoom(message, participantId,
                isReceivedMessage, roomJID, null);
    }

    /**
     * Without delay information this falls back to the four-argument form, which passes a null
     * stamp. Otherwise the delay stamp is passed on, so a message replayed from room history is
     * archived with the time it was first sent.
     */
    public void archiveMessageForRoom(final Message message,
                                      final String participantId,
                                      final boolean isReceivedMessage,
                                      final String roomJID,
                                      final DelayInformation delayInformation) {

        if (delayInformation == null) {
            archiveMessageForRoom(message, participantId, isReceivedMessage, roomJID);
        } else {
            xmppConnector.archiveMessageForRoom(message, participantId, isReceivedMessage,
                    roomJID, delayInformation.getStamp());
        }
    }

    public void deleteMessagesForRoom(String roomJID) {
        xmppConnector.deleteMessagesForRoom(roomJID);
    }


    public void deleteRoom(String xmppUri) {
        xmppConnector.deleteRoom(xmppUri);

    }

    public ArrayList<DBMessage> getLocalRoomHistory(String xmppUri) {
        return xmppConnector.getLocalRoomHistory(xmppUri);
    }

    public ArrayList<XmppRoom> getArchivedRooms() {
        return xmppConnector.getArchivedRooms();
    }

    /**
     * Returns true when both values are empty, or when the expected URI is non-empty and differs
     * from the vCard one (for example the vCard holds number 100 but the account now has 101). An
     * empty expected URI next to a filled vCard, or equal values, gives false.
     */
    private boolean shouldUpdateOwnVCard(String vcardSipUri, String sipUri) {

        if ((TextUtils.isEmpty(sipUri)) && (TextUtils.isEmpty(vcardSipUri))) {
            return true;
        }

        if (!TextUtils.isEmpty(sipUri) && !sipUri.equals(vcardSipUri)) {
            return true; //user's phone number has been edited
        }

        return false;
    }

    private boolean shouldUpdateOwnMyRoomNumber(String previousNumber, String newNumber) {
        // Only the previous value is normalised, so a null newNumber against "" still counts as a
        // change.
        previousNumber = previousNumber == null ? "" : previousNumber;
        if (!previousNumber.equals(newNumber)) {
            return true;
        }
        return false;
    }

    private boolean shouldUpdateOwnMyRoomId(String previousId, String newId) {
        // Same rule as the number check: a null previous id becomes "", and newId is compared as
        // given.
        previousId = previousId == null ? "" : previousId;
        if (!previousId.equals(newId)) {
            return true;
        }
        return false;
    }

    public void setTypingNotificationListener(INotificationListener notificationListener) {
        this.typingNotificationListener = notificationListener;
    }

    public INotificationListener getTypingNotificationListener() {
        return typingNotificationListener;
    }

    public Chat getActiveChat(String participant) {
        return xmppConnector.getActiveChat(participant);
    }

    public MultiUserChat getRoom(String participant) {
        // Returns null for any room not yet reported through onGroupChatRoomCreated on this
        // instance.
        return roomMap.get(participant);
    }

    public void editExtendedContact(ExtendedContact extendedContact, Addressbook addressbook) {
        xmppConnector.editExtendedContact(extendedContact, addressbook);

    }

    public void editGroup(Group group, Addressbook addressbook) {
        xmppConnector.editGroup(group, addressbook);
    }

    public int getCurrentUserStatus() {

        Context context = app;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // -10 is returned when no status has been stored
        int result = preferences.getInt(xmppConnector.getCurrentUserStatusKey(),
                -10);

        // Only statuses stored by saveNewPresence are seen here; temporary presences are never
        // written.
        return result;
    }

    /**
     * Reads the connector's last free text, not the message saved to preferences, and returns ""
     * when the connector has no configuration.
     */
    public String getCurrentUserMessage() {

        String result = "";
        UserConfiguration config = xmppConnector.getConfig();

        if (config != null) {
            result = config.getLatestFreeText();
        }

        return result;
    }

    public void ping() {
        xmppConnector.ping();
    }

    public void retrieveRoomsList() {
        xmppConnector.retrieveRoomsList();
    }

    public void updateRoomInfo(String roomId) {
        xmppConnector.updateRoomInfo(roomId);
    }

    @Override
    public void onRoomInfoUpdated(XmppRoom room) {
        // Finds the room's chat bean by room JID, updates it in place, then tells the chat manager
        // the chat changed so observers pick up the new room info.
        GroupChatBean chatbean = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoomJid());

        chatbean.updateRoomInfo(room);

        MockMSRPChatManager.getInstance().notifyChatChanged(chatbean);
    }

    @Override
    public void onGroupChatRoomJoinFailed(String id, boolean roomIsClosed) {
        // If the failed room matches a group chat bean, that bean leaves the room first; the
        // listener is then told whether the room was closed.
        ChatBean chat = MockMSRPChatManager.getInstance().findChatByUri(id);

        if (chat != null && chat instanceof GroupChatBean) {
            ((GroupChatBean) chat).leaveRoom();
        }

        if (chatManagementListener != null) {
            chatManagementListener.onGroupChatJoinFailed(roomIsClosed);
        }
    }

    public void getCallBridgePrivateStorageData(MyRoomCallBridgeChangeListener listener) {
        // The data is handed to the given listener rather than returned.
        xmppConnector.getCallBridgePrivateStorageData(listener);
    }

    public void setCallBridgePrivateStorageData(MyRoomCallBridge callBridgeData) {
        xmppConnector.setCallBridgePrivateStorageData(callBridgeData);
    }

}
