/*
 * Wraps one XMPP multi-user chat room as a chat entry. It tracks the room's occupants and their
 * roles, builds a display title, and turns join and leave presence events into system messages
 * that are stored through XMPPConnector and announced through MockMSRPChatManager. initListeners,
 * which updateRoom calls, attaches this bean and a RoomPacketListener to the room's chat.
 * updateRoom, clearRoomInfo, leaveRoom and left (when the own user departs) detach them again.
 * Presence packets pass from processPacket to onNewPresence, which records roles and dispatches to
 * joined or left; these two keep the occupant list and the cached participant text in step.
 * Messages queued with addPendingMessage are sent again by resumeSession.
 */
package com.belrito.android.common.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.RoomPacketListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.IGroupChatListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCUser;

public class GroupChatBean extends ChatBean implements IGroupChatListener {

    /**
     * Every listener and occupant call goes through this room's getChat(). Both constructors
     * replace this empty XmppRoom.
     */
    protected XmppRoom xmppRoom = new XmppRoom();
    /**
     * Only read and written through its own getter and setter here. It is separate from the
     * inherited lastMessageTime, which joined and left update.
     */
    protected Date lastChatMessageTime;
    private RoomPacketListener messageListener;
    /**
     * Comma-separated display names of the occupants other than the own user, rebuilt by
     * updateParticipantsInfo and null while there are no occupants. getRoomName falls back to it
     * when the room has no real title.
     */
    private String lastKnownParticipants;
    /**
     * Keyed by the id that extractFrom produces. The value is "owner" for owner affiliation,
     * otherwise the MUC role, or "unknown" when the role is empty.
     */
    private HashMap<String, String> occupantRoles = new HashMap<String, String>();

    /**
     * Type 2 marks a group chat, and the room JID becomes the session id. The message listener is
     * attached only when the room already has a chat; the other listeners wait for initListeners.
     */
    public GroupChatBean(XmppRoom xmppRoom) {
        super();
        this.type = 2;
        this.xmppRoom = xmppRoom;
        this.title = xmppRoom.getRoomName();
        this.sessionId = xmppRoom.getRoomJid();
        if (xmppRoom.getChat() != null) {
            if (messageListener == null) {
                messageListener = new RoomPacketListener(xmppRoom.getChat());
            }
            xmppRoom.getChat().removeMessageListener(messageListener);
            xmppRoom.getChat().addMessageListener(messageListener);
        }
    }

    /**
     * Attaches no listeners and leaves messageListener null, so updateRoom must supply one before
     * the room is used. A null date keeps the inherited lastMessageTime.
     */
    public GroupChatBean(XmppRoom xmppRoom, Date lastMessageDate) {
        super();
        this.type = 2;
        this.title = xmppRoom.getRoomName();
        this.xmppRoom = xmppRoom;
        this.sessionId = xmppRoom.getRoomJid();
        if (lastMessageDate != null) {
            this.lastMessageTime = lastMessageDate;
        }
    }

    /**
     * Requires a non-null chat and message listener. Seeding calls addOccupant before
     * onNewPresence, so when the available presence reaches joined, the occupant is already known
     * and no "joined" system message is posted for people who were in the room before.
     */
    public void initListeners() {
        xmppRoom.getChat().removeMessageListener(messageListener);
        xmppRoom.getChat().addMessageListener(messageListener);

        xmppRoom.getChat().addInvitationRejectionListener(this);
        xmppRoom.getChat().addParticipantStatusListener(this);
        xmppRoom.getChat().addSubjectUpdatedListener(this);
        xmppRoom.getChat().addParticipantListener(this);
        Iterator<String> iterator = xmppRoom.getChat().getOccupants();
        while (iterator.hasNext()) {
            String occupant = iterator.next();
            Presence occupantPresence = xmppRoom.getChat().getOccupantPresence(occupant);
            addOccupant(extractFrom(occupant));
            onNewPresence(occupantPresence);
        }
    }

    @Override
    public String toString() {
        return "GroupChatBean{" + "parent=" + super.toString() + '}';
    }

    public RoomPacketListener getMessageListener() {
        return messageListener;
    }

    /**
     * occupants is cleared but occupantRoles is not. Old listeners are removed from the previous
     * chat only when both that chat and a listener exist, because a bean built by the second
     * constructor has neither. Then the new room and listener are attached, so room.getChat() must
     * be non-null.
     */
    public void updateRoom(XmppRoom room, RoomPacketListener messageListener) {
        occupants.clear();
        if (xmppRoom.getChat() != null && this.messageListener != null) {
            xmppRoom.getChat().removeMessageListener(this.messageListener);
            xmppRoom.getChat().removeInvitationRejectionListener(this);
            xmppRoom.getChat().removeParticipantStatusListener(this);
            xmppRoom.getChat().removeSubjectUpdatedListener(this);
            xmppRoom.getChat().removeParticipantListener(this);
        }
        this.xmppRoom = room;
        this.messageListener = messageListener;
        this.initListeners();
    }

    /**
     * Moves the current chat onto the new room object so that the attached listeners keep serving
     * it. The title rule matches the first branches of getRoomName: a room owned by a contact gets
     * users_room formatted with the owner's name, or the unformatted string if formatting throws;
     * the own room gets my_room; any other room gets its room name.
     */
    public void updateRoomInfo(XmppRoom xmppRoom) {
        xmppRoom.setChat(this.xmppRoom.getChat());
        this.xmppRoom = xmppRoom;

        ClientCommonApplication application = ClientCommonApplication.getInstance();
        XMPPContactManager xmppContactManager = application.getXmppContactManager();
        XMPPContact roomOwner = xmppContactManager.getContactForRoom(xmppRoom.getRoomJid());
        String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();
        this.title = xmppRoom.getRoomName();
        if (roomOwner != null) {
            try {
                this.title = application.getString(R.string.users_room, new Object[]{roomOwner.getDisplayName()});
            } catch (Exception e) {
                this.title = application.getString(R.string.users_room);
            }
        } else if (xmppRoom.getRoomJid().equals(ownChatId)) {
            this.title = application.getString(R.string.my_room);
        }
    }

    /**
     * After this the room has no chat and no listener. Methods that dereference getChat(), such as
     * initListeners, extractFrom, onNewPresence and isDifferentChat, must not run until updateRoom
     * supplies a new room.
     */
    public void clearRoomInfo() {
        occupants.clear();
        if (xmppRoom.getChat() != null && this.messageListener != null) {
            xmppRoom.getChat().removeMessageListener(this.messageListener);
            xmppRoom.getChat().removeInvitationRejectionListener(this);
            xmppRoom.getChat().removeParticipantStatusListener(this);
            xmppRoom.getChat().removeSubjectUpdatedListener(this);
            xmppRoom.getChat().removeParticipantListener(this);
        }
        xmppRoom.setChat(null);
        this.messageListener = null;
    }

    /**
     * All three type checks compare case-insensitively against fixed strings, so a null room type
     * gives false for each.
     */
    public boolean isRoomMembersOnly() {
        return "members_only_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
    }

    public boolean isRoomPersistant() {
        return "persistent_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
    }

    public boolean isRoomAdHoc() {
        return "add_hoc_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
    }

    /**
     * True for exactly the two cases that get special titles in getRoomName and updateRoomInfo:
     * the own room, or a room tied to a known contact.
     */
    public boolean isRoomUser() {
        String chatId = this.getSessionId();
        String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        XMPPContactManager xmppContactManager = application.getXmppContactManager();
        XMPPContact contact = xmppContactManager.getContactForRoom(chatId);
        if (chatId.equals(ownChatId) || contact != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike clearRoomInfo, this keeps the chat object on the room. Any exception from leave() is
     * swallowed, so the local state is reset even if leaving fails.
     */
    public void leaveRoom() {
        occupants.clear();

        if (xmppRoom.getChat() != null) {
            xmppRoom.getChat().removeMessageListener(messageListener);
            xmppRoom.getChat().removeInvitationRejectionListener(this);
            xmppRoom.getChat().removeParticipantStatusListener(this);
            xmppRoom.getChat().removeSubjectUpdatedListener(this);
            xmppRoom.getChat().removeParticipantListener(this);
            try {
                xmppRoom.getChat().leave();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Duplicates are ignored, and the participant text is rebuilt only when the list actually
     * changes.
     */
    public void addOccupant(String jid) {
        if (!isOccupant(jid)) {
            occupants.add(jid);
            updateParticipantsInfo();
        }
    }

    /**
     * Always rebuilds the participant text, even when the jid was not present.
     */
    public void removeOccupant(String jid) {
        occupants.remove(jid);
        occupantRoles.remove(jid);
        updateParticipantsInfo();
    }

    public boolean isOccupant(String jid) {
        return occupants.contains(jid);
    }

    /**
     * Returns the live list, so changes a caller makes are seen by this bean.
     */
    public ArrayList<String> getOccupants() {
        return occupants;
    }

    public String getOccupantRole(String jid) {
        return occupantRoles.get(jid);
    }

    /**
     * A jid with no recorded role gives null here, which compares as false.
     */
    public boolean isOwner(String jid) {
        return OWNER.equalsIgnoreCase(occupantRoles.get(jid));
    }

    public static boolean isRoleOwner(String role) {
        return OWNER.equalsIgnoreCase(role);
    }

    public boolean isModerator(String jid) {
        return MODERATOR.equalsIgnoreCase(occupantRoles.get(jid));
    }

    public static boolean isRoleModerator(String role) {
        return MODERATOR.equalsIgnoreCase(role);
    }

    public XmppRoom getXmppRoom() {
        return xmppRoom;
    }

    /**
     * Chooses the first match in this order: owner contact, own room, explicit title, participant
     * list, then a generic string. A title counts as explicit only when it is non-empty and
     * differs from the session id. Example: the title equals the room JID and the occupants are
     * the own user and bob, known as "Bob"; lastKnownParticipants is "Bob", so "Bob" is returned.
     * The ad-hoc check here is case-sensitive, unlike isRoomAdHoc.
     */
    public String getRoomName(Context context) {

        ClientCommonApplication application = ClientCommonApplication.getInstance();
        String ret = null;
        XMPPContactManager xmppContactManager = application.getXmppContactManager();
        XMPPContact roomOwner = xmppContactManager.getContactForRoom(xmppRoom.getRoomJid());
        String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();
        if (roomOwner != null) {
            try {
                ret = application.getString(R.string.users_room, new Object[]{roomOwner.getDisplayName()});
            } catch (Exception e) {
                ret = application.getString(R.string.users_room);
            }
        } else if (xmppRoom.getRoomJid().equals(ownChatId)) {
            ret = application.getString(R.string.my_room);
        } else {
            if (TextUtils.isEmpty(title) || title.equals(sessionId)) {
                if (!TextUtils.isEmpty(lastKnownParticipants) && !lastKnownParticipants.contentEquals(
                        application.getUCConfiguration().getXmppUserName())) {
                    ret = lastKnownParticipants;
                } else {
                    if ("add_hoc_room_type".equals(xmppRoom.getRoomType())) {
                        ret = context.getString(R.string.group_chat_title);
                    } else {
                        ret = context.getString(R.string.room_value);
                    }
                }
            } else {
                ret = title;
            }
        }
        return ret;
    }

    /**
     * Prefers the contact manager's display name and falls back to the raw id. Example: occupants
     * [own user, bob, carol], where only bob is a known contact named "Bob", gives "Bob, carol".
     */
    private void updateParticipantsInfo() {
        if (!occupants.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < occupants.size(); i++) {
                String jid = occupants.get(i);
                if (!jid.equals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
                    XMPPContact xmppContact =
                            ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
                    String displayName = xmppContact != null ? xmppContact.getDisplayName() : jid;
                    // separator goes before each name after the first, so skipping the own user leaves no stray comma
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(displayName);
                }
            }
            lastKnownParticipants = sb.toString();
        } else {
            lastKnownParticipants = null;
        }
    }

    @Override
    public void invitationDeclined(String invitee, String reason) {

    }

    /**
     * Only presence packets are handled; any other packet is ignored.
     */
    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            onNewPresence(presence);
        }
    }

    /**
     * An unavailable presence is treated as a departure, except when it comes from the room
     * address itself. For an available presence, the role comes from the muc#user item: owner
     * affiliation wins over the role. It is stored even for the room's own presence, but joined is
     * skipped for that presence.
     */
    private void onNewPresence(Presence presence) {
        if (!presence.isAvailable() && !presence.getFrom().equals(xmppRoom.getChat().getRoom())) {
            left(presence.getFrom());
        } else if (presence.isAvailable()) {
            MUCUser mucUser = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
            if (mucUser != null && mucUser.getItem() != null) {
                String role = "unknown";
                if (OWNER.equals(mucUser.getItem().getAffiliation())) {
                    role = OWNER;
                } else if (!TextUtils.isEmpty(mucUser.getItem().getRole())) {
                    role = mucUser.getItem().getRole();
                }
                occupantRoles.put(extractFrom(presence.getFrom()), role);
            }
            if (!presence.getFrom().equals(xmppRoom.getChat().getRoom())) {
                joined(presence.getFrom());
            }
        }
    }

    @Override
    public void adminGranted(String participant) {

    }

    @Override
    public void adminRevoked(String participant) {

    }

    @Override
    public void banned(String participant, String actor, String reason) {

    }

    /**
     * Only the first join of an id posts a message. The display name is taken from the first
     * address-book match, then from the contact manager, then the raw id. It is HTML-encoded
     * before being wrapped in bold tags. The stored message's archived time becomes the last
     * message time. Chat-list change notification fires only when this room is not the current
     * chat, while history notification always fires.
     */
    @Override
    public void joined(String participant) {
        Message m = new Message();
        String from = extractFrom(participant);
        if (!isOccupant(from)) {
            addOccupant(from);
            XMPPContactManager xmppContactManager =
                    ClientCommonApplication.getInstance().getXmppContactManager();
            XMPPContact xmppContact = xmppContactManager.findContactByXmppUri(from);
            String displayName = from;
            ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().getContactsByJid(from);
            if (!(contacts == null || contacts.isEmpty())) {
                displayName = contacts.get(0).getDisplayName();
            } else if (xmppContact != null) {
                displayName = xmppContact.getDisplayName();
            }
            ClientCommonApplication application = ClientCommonApplication.getInstance();
            m.setBody("<b>" + TextUtils.htmlEncode(displayName) + "</b>" + " " + application.getString(R.string.joined_chat));
            m.setFrom("system_messages_user_id");
            XMPPConnector connector = XMPPConnector.getInstance(application);
            DBMessage dbMessage = connector.createDBMessage(m, "system_messages_user_id", true, null);

            setLastMessageTime(new Date(dbMessage.getArchivedTime()));
            if (isDifferentChat()) {
                MockMSRPChatManager.getInstance().notifyChatChanged();
            }
            MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this,
                    dbMessage);
        }
    }

    /**
     * Strips the room address and one separator character. Example: room "r@c" and participant
     * "r@c/alice" give index 0 + 3 + 1 = 4, so the result is "alice". A participant equal to the
     * room, or not containing it, is returned unchanged.
     */
    private String extractFrom(String participant) {
        String from;
        if (participant.contains(xmppRoom.getChat().getRoom())
                && !participant.equals(xmppRoom.getChat().getRoom())) {
            from = participant.substring(
                    participant.indexOf(xmppRoom.getChat().getRoom()) + xmppRoom.getChat().getRoom().length() + 1);
        } else {
            from = participant;
        }
        return from;
    }

    /**
     * The extracted id is compared with the configured own JID to detect the user's own removal.
     * Unknown ids return early, so a repeated leave posts nothing.
     */
    @Override
    public void left(String participant) {
        Message m = new Message();
        String from = extractFrom(participant);
        String ownNick = XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getConfig().getOwnJid();
        if (!isOccupant(from)) {
            return;
        }
        removeOccupant(from);

        // The user's own departure means they were removed from the room.
        // In that case all listeners are detached.
        if (from.equals(ownNick)) {
            occupants.clear();

            if (xmppRoom.getChat() != null) {
                xmppRoom.getChat().removeMessageListener(messageListener);
                xmppRoom.getChat().removeInvitationRejectionListener(this);
                xmppRoom.getChat().removeParticipantStatusListener(this);
                xmppRoom.getChat().removeSubjectUpdatedListener(this);
                xmppRoom.getChat().removeParticipantListener(this);
            }
        }
        XMPPContactManager xmppContactManager =
                ClientCommonApplication.getInstance().getXmppContactManager();
        XMPPContact xmppContact = xmppContactManager.findContactByXmppUri(from);
        String displayName = from;
        ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager()
                .getAddressbook().getContactsByJid(from);
        if (!(contacts == null || contacts.isEmpty())) {
            displayName = contacts.get(0).getDisplayName();
        } else if (xmppContact != null) {
            displayName = xmppContact.getDisplayName();
        }
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        m.setBody("<b>" + TextUtils.htmlEncode(displayName) + "</b>" + " " + application.getString(R.string.left_chat));
        m.setFrom("system_messages_user_id");
        XMPPConnector connector = XMPPConnector.getInstance(application);
        DBMessage dbMessage = connector.createDBMessage(m, "system_messages_user_id", true, null);

        setLastMessageTime(new Date(dbMessage.getArchivedTime()));
        // When the room is not the open chat and the own user left, the last message is cleared,
        // the room is left and a toast is shown; other departures only refresh the chat list. The
        // open chat gets only the history notification below.
        if (isDifferentChat()) {
            if (from.equals(ownNick)) {
                setLastMessage(null);
                leaveRoom();
                BackgroundToast.show(ClientCommonApplication.getInstance(),
                        ClientCommonApplication.getInstance().getString(R.string.group_chat_participant_kicked_message));
            } else {
                MockMSRPChatManager.getInstance().notifyChatChanged();
            }
        }
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this,
                dbMessage);
    }

    @Override
    public void kicked(String participant, String actor, String reason) {

    }

    @Override
    public void membershipGranted(String participant) {

    }

    @Override
    public void membershipRevoked(String participant) {

    }

    @Override
    public void moderatorGranted(String participant) {

    }

    @Override
    public void moderatorRevoked(String participant) {

    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {

    }

    @Override
    public void ownershipGranted(String participant) {

    }

    @Override
    public void ownershipRevoked(String participant) {

    }

    @Override
    public void voiceGranted(String participant) {

    }

    @Override
    public void voiceRevoked(String participant) {

    }

    @Override
    public void subjectUpdated(String subject, String from) {

    }

    /**
     * Chats are compared by their chat objects, not by JID, and this bean's chat must be non-null.
     * Any current chat that is not a group chat counts as different.
     */
    public boolean isDifferentChat() {
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        return !(chatBean != null && chatBean instanceof GroupChatBean
                && xmppRoom.getChat().equals(((GroupChatBean) chatBean).getXmppRoom().getChat()));
    }

    private static final String OWNER = "owner";
    private static final String MODERATOR = "moderator";

    /**
     * Holds ids as produced by extractFrom, which for room participants are the parts after the
     * room address.
     */
    private ArrayList<String> occupants = new ArrayList<String>();
    /**
     * Queued message bodies that resumeSession sends again; duplicates are allowed.
     */
    private ArrayList<String> pendingMessages = new ArrayList<String>();

    public void addPendingMessage(String message) {
        pendingMessages.add(message);
    }

    public void removePendingMessage(String message) {
        // Removes only the first equal entry.
        pendingMessages.remove(message);
    }

    /**
     * Each pending body is sent as a groupchat message to the room address, with the configured
     * user as sender. A failure on one message is swallowed and the loop continues. Nothing is
     * removed here, so bodies stay queued until removePendingMessage.
     */
    public synchronized void resumeSession() {
        if (xmppRoom != null) {
            for (String message: pendingMessages) {
                try {
                    Message m = new Message(xmppRoom.getChat().getRoom(), Message.Type.groupchat);
                    m.setBody(message);
                    XMPPConnector connector =
                            XMPPConnector.getInstance(ClientCommonApplication.getInstance());
                    String user = connector.getConfig().getUser();
                    m.setFrom(user);
                    xmppRoom.getChat().sendMessage(m);
                } catch (Exception e) {
                }
            }
        }
    }

    public Date getLastChatMessageTime() {
        return lastChatMessageTime;
    }

    public void setLastChatMessageTime(Date lastChatMessageTime) {
        this.lastChatMessageTime = lastChatMessageTime;
    }
}
