package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.common.listener.ChatInviteListener;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MockMSRPChatManager implements ChatInviteListener {

	private static final String TAG = Log.getTagClient(MockMSRPChatManager.class);

	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long ROOM_RETRIEVE_TIMEOUT = 5 * 60 * 1000;

	private static volatile MockMSRPChatManager instance;

	/**
	 * Static, so it is shared by every caller. It holds the ids of chats with unseen messages;
	 * closeChat() removes entries by session id.
	 */
	private static final Set<String> newMessageChats = new HashSet<String>();

	private List<ChatBean> chatList = Collections.synchronizedList(new ArrayList<ChatBean>());
	private ChatBean currentChatBean = null;
	private ArrayList<GroupChatBean> pendingChatBeans = new ArrayList<GroupChatBean>();

	private List<OnChatBeanDataChangedEventListener> chatDataModificationListeners = Collections.synchronizedList(new ArrayList<OnChatBeanDataChangedEventListener>());
	private List<OnChatHistoryChangedEventListener> chatHistoryDataChangedListeners = Collections.synchronizedList(new ArrayList<OnChatHistoryChangedEventListener>());

	private List<OnRoomListRetrievedListener> mOnRoomsRetrievedListeners = Collections.synchronizedList(new ArrayList<OnRoomListRetrievedListener>());
	private List<ChatInviteListener> chatInviteListeners = Collections.synchronizedList(new ArrayList<ChatInviteListener>());

	private Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();

	private String ownRoomId = "";
	private String ownCallId = "";

	/**
	 * Starts one full timeout in the past, so shouldDownloadRooms() is true on the very first
	 * call: now - (-300000) is always at least 300000 for any non-negative clock.
	 */
	private long lastRetrieveTime = -ROOM_RETRIEVE_TIMEOUT;

	private MockMSRPChatManager() {
	}

	public int getNotificationUrisSize() {
		synchronized (MockMSRPChatManager.class) {
			return newMessageChats.size();
		}
	}

	public String getNextNotificationUri() {
		synchronized (MockMSRPChatManager.class) {
			// A HashSet has no order, so any pending entry may come back. Returns null when the
			// set is empty.
			return (!newMessageChats.isEmpty()) ? newMessageChats.iterator().next() : null;
		}
	}

	public boolean addNotificationUri(String uri) {
		synchronized (MockMSRPChatManager.class) {
			// True only when the uri was not yet present; a duplicate leaves the set unchanged and
			// returns false.
			return !newMessageChats.contains(uri) && newMessageChats.add(uri);
		}
	}

	public boolean removeNotificationUri(String uri) {
		synchronized (MockMSRPChatManager.class) {
			return newMessageChats.contains(uri) && newMessageChats.remove(uri);
		}
	}

	public synchronized void markAllChatsAsRead() {
		synchronized (MockMSRPChatManager.class) {
			newMessageChats.clear();
		}
		for (ChatBean chat : chatList) {
			chat.clearNewMessageCount();
		}
	}

	public synchronized ChatBean getCurrentChat() {
		return currentChatBean;
	}

	public synchronized void releaseChat() {
		Log.started(TAG, "releaseChat()#started");
		currentChatBean = null;
	}

	public synchronized void setCurrentChat(ChatBean chatBean) {
		Log.started(TAG, "setCurrentChat()#started   chatBean=" + chatBean);
		// A null bean clears the current chat, and listeners are told about the chat that was
		// open. Passing the bean that is already current does nothing and sends no notification.
		if (chatBean == null) {
			ChatBean currentChat = currentChatBean;
			currentChatBean = null;
			if (currentChat != null) {
				notifyChatHistoryChanged(currentChat, null);
			}
			Log.finished(TAG, "setCurrentChat()#finished1");
		}
		else if (currentChatBean != null && chatBean == currentChatBean) {
			Log.finished(TAG, "setCurrentChat()#finished2");
		}
		else {
			currentChatBean = chatBean;
			notifyChatHistoryChanged(chatBean, null);
			Log.finished(TAG, "setCurrentChat()#finished3");
		}
	}

	public synchronized List<DBMessage> getChatHistory(ChatBean chatBean) {
		Log.started(TAG, "getChatHistory()#started   chatBean=" + chatBean);
		List<DBMessage> chatList = new ArrayList<DBMessage>();
		try {
			// Any failure is swallowed and an empty list is returned.
			chatList = ClientCommonApplication.getInstance().getXmppManager().loadMessages(chatBean.getSessionId());
		}
		catch (Exception e) {
		}
		Log.finished(TAG, "getChatHistory()#finished   chatList=" + Arrays.toString(chatList.toArray(new DBMessage[0])));
		return chatList;
	}

	public synchronized List<DBMessage> getChatRoomHistory(ChatBean chatBean) {
		Log.started(TAG, "getChatHistory()#started   chatBean=" + chatBean);
		List<DBMessage> chatList = new ArrayList<DBMessage>();
		try {
			// Any failure is swallowed and an empty list is returned.
			chatList = ClientCommonApplication.getInstance().getXmppManager().getLocalRoomHistory(chatBean.getSessionId());
		}
		catch (Exception e) {
		}
		Log.finished(TAG, "getChatHistory()#finished   chatList=" + Arrays.toString(chatList.toArray(new DBMessage[0])));
		return chatList;
	}

	public synchronized ChatBean closeChat(ChatBean chatbean) {
		Log.started(TAG, "closeChat()#started   chatbean=" + chatbean);
		if (chatList.contains(chatbean)) {
			chatList.remove(chatbean);
		}
		removeNotificationUri(chatbean.getSessionId());
		notifyChatChanged((ChatBean) null);
		ChatBean res = null;
		// Returns the first remaining chat, or null when the list is now empty.
		if (chatList.size() > 0) {
			res = chatList.get(0);
		}
		// The closed bean was already removed from chatList, so haveMsgNotRead() looks only at the
		// remaining chats; the notification is cleared only when none of them has unread messages.
		if (chatbean.getNewMessageCount() > 0 && !haveMsgNotRead()) {
			chatbean.clearNewMessageCount();
			ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
			Log.i(TAG, "closeChat()#notification cancelled");
		}
		Log.finished(TAG, "closeChat()#res=" + res);
		return res;
	}

	public synchronized ChatBean removeGroupChat(ChatBean chatbean) {
		Log.started(TAG, "closeGroupChat()#started   chatbean=" + chatbean);
		if (chatList.contains(chatbean)) {
			chatList.remove(chatbean);
		}
		removeNotificationUri(chatbean.getSessionId());
		// The argument must be a GroupChatBean, or this cast throws. The room is left only while
		// it is still joined.
		MultiUserChat chat = ((GroupChatBean) chatbean).getXmppRoom().getChat();
		if (chat != null && chat.isJoined()) {
			((GroupChatBean) chatbean).leaveRoom();
		}
		notifyChatChanged((ChatBean) null);
		ChatBean res = null;
		if (chatList.size() > 0) {
			res = chatList.get(0);
		}
		// Same rule as closeChat(): the removed bean no longer counts towards haveMsgNotRead().
		if (chatbean.getNewMessageCount() > 0 && !haveMsgNotRead()) {
			chatbean.clearNewMessageCount();
			ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
			Log.i(TAG, "closeChat()#notification cancelled");
		}
		// The stored room is deleted even when it was not joined, as long as its room object
		// exists.
		if (chat != null) {
			ClientCommonApplication.getInstance().getXmppManager().deleteRoom(chat.getRoom());
		}
		Log.finished(TAG, "closeGroupChat()#res=" + res);
		return res;
	}

	public synchronized void closeContactChat(String uri) {
		Log.started(TAG, "clearHistory()#started");
		ChatBean chatBean = findChatByUri(uri);
		// Does nothing when no chat matches the uri.
		if (chatBean != null) {
			closeChat(chatBean);
		}
		Log.finished(TAG, "clearHistory()#finished");
	}

	public List<ChatBean> getChatList() {
		// Returns the live synchronized list. Callers that iterate over it must synchronize on it;
		// getChatListInstance() gives a copy instead.
		return chatList;
	}

	public List<ChatBean> getChatListInstance() {
		return (new ArrayList<ChatBean>(chatList));
	}

	public void initChatList() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XMPPContactManager xmppContactManager = app.getXmppContactManager();
		List<AbstractContact> xmppContacts = xmppContactManager.getXMPPContacts();
		XmppManager manager = app.getXmppManager();
		for (AbstractContact contact : xmppContacts) {
			// Every contact from the contact manager is cast to XMPPContact; only contacts with
			// stored messages get a chat.
			List<DBMessage> messages = manager.loadMessages(((XMPPContact) contact).getUri());
			if (messages != null && !messages.isEmpty()) {
				createChatBean((XMPPContact) contact, messages);
			}
		}
		List<XmppRoom> rooms = manager.getArchivedRooms();
		// Rooms with no local history are collected here and deleted from the store after the
		// walk.
		List<String> emptyRooms = new ArrayList<String>();
		for (final XmppRoom room : rooms) {
			List<DBMessage> messages = manager.getLocalRoomHistory(room.getRoomJid());
			if (messages != null && !messages.isEmpty()) {
				createGroupChatBean(messages, room);
			}
			else {
				emptyRooms.add(room.getRoomJid());
			}
		}
		for (String room : emptyRooms) {
			manager.deleteRoom(room);
		}
	}

	public synchronized SipSimpleChatBean createSipSimpleChatBean(SipSimpleContact contact) {
		Log.started(TAG, "createSipSimpleChatBean()#started    contact=" + contact.getSipUri());
		List<DBMessage> list = ClientCommonApplication.getInstance().getSipSimpleManager().getContactHistory(contact.getUri());
		SipSimpleChatBean chatBean = new SipSimpleChatBean(contact.getSipUri(), contact);
		if (!chatList.contains(chatBean)) {
			chatList.add(chatBean);
		}
		else {
			// An equal bean already exists: it is kept, the new one is discarded, and the kept one
			// is moved to the end of the list.
			SipSimpleChatBean oldBean = (SipSimpleChatBean) chatList.get(chatList.indexOf(chatBean));
			chatList.remove(oldBean);
			chatBean = oldBean;
			chatList.add(chatBean);
		}
		if (list != null && list.size() > 0) {
			DBMessage lastHistory = list.get(list.size() - 1);
			chatBean.setLastMessage(lastHistory.getMessage());
			chatBean.setLastMessageTime(new Date(lastHistory.getArchivedTime()));
		}
		notifyChatChanged(chatBean);
		Log.finished(TAG, "createSipSimpleChatBean()#finished   chatBean=" + chatBean);
		return chatBean;
	}

	private synchronized void createChatBean(XMPPContact contact, List<DBMessage> list) {
		Log.started(TAG, "createChatBean()#started contact=" + contact);
		ChatBean chatBean = new SingleChatBean(contact.getUri(), contact);
		chatBean.setChat(null);
		if (!chatList.contains(chatBean)) {
			chatList.add(chatBean);
		}
		else {
			ChatBean oldBean = chatList.get(chatList.indexOf(chatBean));
			chatList.remove(oldBean);
			chatBean = oldBean;
			chatList.add(chatBean);
		}
		if (list != null && list.size() > 0) {
			DBMessage lastHistory = list.get(list.size() - 1);
			chatBean.setLastMessage(lastHistory.getMessage());
			chatBean.setLastMessageTime(new Date(lastHistory.getArchivedTime()));
		}
		notifyChatChanged(chatBean);
		Log.finished(TAG, "createChatBean()#finished   chatBean=" + chatBean);
	}

	public synchronized ChatBean createChatBean(XMPPContact contact, Chat xmppChat) {
		Log.started(TAG, "createChatBean()#started contact=" + contact);
		ChatBean chatBean = new SingleChatBean(contact.getUri(), contact);
		chatBean.setChat(xmppChat);
		List<DBMessage> list = ClientCommonApplication.getInstance().getXmppManager().loadMessages(contact.getUri());
		if (list != null && list.size() > 0) {
			DBMessage lastHistory = list.get(list.size() - 1);
			chatBean.setLastMessage(lastHistory.getMessage());
			chatBean.setLastMessageTime(new Date(lastHistory.getArchivedTime()));
		}
		// Added without a duplicate check, unlike the other create methods.
		chatList.add(chatBean);
		notifyChatChanged(chatBean);
		Log.finished(TAG, "createChatBean()#finished   chatBean=" + chatBean);
		return chatBean;
	}

	public synchronized GroupChatBean createGroupChatBean(final XmppRoom room) {
		Log.started(TAG, "createGroupChatBean()#started    room=" + room.getRoomJid());
		List<DBMessage> list = ClientCommonApplication.getInstance().getXmppManager().getLocalRoomHistory(room.getRoomJid());
		GroupChatBean chatBean = new GroupChatBean(room);
		if (!chatList.contains(chatBean)) {
			chatBean.initListeners();
			chatList.add(chatBean);
		}
		else {
			// The existing bean is kept and takes over the listener made by the throwaway new
			// bean; initListeners() runs only for a bean that is not yet in the list.
			GroupChatBean oldBean = (GroupChatBean) chatList.get(chatList.indexOf(chatBean));
			oldBean.updateRoom(room, chatBean.getMessageListener());
			chatList.remove(oldBean);
			chatBean = oldBean;
			chatList.add(chatBean);
		}
		if (list != null && list.size() > 0) {
			DBMessage lastHistory = list.get(list.size() - 1);
			chatBean.setLastMessage(lastHistory.getMessage());
			chatBean.setLastMessageTime(new Date(lastHistory.getArchivedTime()));
			chatBean.setLastChatMessageTime(new Date(lastHistory.getArchivedTime()));
		}
		final GroupChatBean lastRoomChatBean = chatBean;

		// Drains queued room messages and forwards the delayed ones to the chat's listener
		Thread thread = new Thread() {
			public void run() {
				do {
					Message pendingMessage = room.getChat().nextMessage(5000);
					if (pendingMessage == null) {
						break;
					}
					if (pendingMessage.getExtension("jabber:x:delay") != null) {
						lastRoomChatBean.getMessageListener().processPacket(pendingMessage);
					}
				}
				while (true);
			}
		};
		thread.start();
		notifyChatChanged(chatBean);
		Log.finished(TAG, "createGroupChatBean()#finished   chatBean=" + chatBean);
		return chatBean;
	}

	public synchronized GroupChatBean createGroupChatBean(List<DBMessage> list, XmppRoom room) {
		Log.started(TAG, "createGroupChatBean()#started   jid=" + room.getRoomJid());
		Date lastMessageDate = null;

		if (list != null && !list.isEmpty()) {
			DBMessage lastMessage = list.get(list.size() - 1);
			lastMessageDate = new Date(lastMessage.getArchivedTime());
		}

		GroupChatBean chatBean = new GroupChatBean(room, lastMessageDate);
		if (!chatList.contains(chatBean)) {
			chatList.add(chatBean);
		}
		else {
			// On a repeat, the existing bean is kept, its room info is cleared, and it is moved to
			// the end of the list.
			GroupChatBean oldBean = (GroupChatBean) chatList.get(chatList.indexOf(chatBean));
			oldBean.clearRoomInfo();
			chatList.remove(oldBean);
			chatBean = oldBean;
			chatList.add(chatBean);
		}
		if (list != null && list.size() > 0) {
			DBMessage lastHistory = list.get(list.size() - 1);
			chatBean.setLastMessage(lastHistory.getMessage());
			chatBean.setLastMessageTime(new Date(lastHistory.getArchivedTime()));
			chatBean.setLastChatMessageTime(new Date(lastHistory.getArchivedTime()));
		}
		notifyChatChanged(chatBean);
		Log.finished(TAG, "createGroupChatBean()#finished   chatBean=" + chatBean);
		return chatBean;
	}

	public static MockMSRPChatManager getInstance() {
		// Created lazily on the first call; the class lock keeps the check-and-create step to one
		// thread at a time.
		if (instance == null) {
			synchronized (MockMSRPChatManager.class) {
				if (instance == null) {
					instance = new MockMSRPChatManager();
				}
			}
		}
		return instance;
	}

	public DBMessage addChatRecord(String toUserUri, boolean received, String message) {
		DBMessage history = addChatRecordNoNotify(toUserUri, received, message);
		// Listeners are notified only when an XMPP chat already exists for this uri; the record is
		// stored either way.
		ChatBean chatbean = findChatByXmppUri(toUserUri);
		if (chatbean != null) {
			notifyChatHistoryChanged(chatbean, history);
		}
		return history;
	}

	public DBMessage addChatRecordNoNotify(String toUserUri, boolean received, String message) {
		Log.started(TAG, "addChatRecordNoNotify()#finished toUserUri=" + toUserUri + "   received=" + received);
		Message m = new Message(toUserUri, Message.Type.chat);
		m.setBody(message);
		DBMessage dBMessage = ClientCommonApplication.getInstance().getXmppManager().createMessage(m, toUserUri, received);
		MessageEventManager.addNotificationsRequests(m, true, true, true, false);
		return dBMessage;
	}

	public synchronized void clear() {
		Log.started(TAG, "clear()#started");
		chatList.clear();
		// Listeners hear about the emptied list before they are removed themselves; swapping these
		// steps would leave them unaware of it.
		notifyChatChanged();
		chatDataModificationListeners.clear();
		chatHistoryDataChangedListeners.clear();
		currentChatBean = null;
		Log.finished(TAG, "clear()#finished");
	}

	public void addChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
		if (listener != null && !chatHistoryDataChangedListeners.contains(listener)) {
			chatHistoryDataChangedListeners.add(listener);
		}
	}

	public void removeChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
		if (listener != null) {
			chatHistoryDataChangedListeners.remove(listener);
		}
	}

	public void notifyChatHistoryChanged(ChatBean chatBean, DBMessage chatHistory) {
		Log.started(TAG, "notifyChatHistoryChanged()#started   chatBean=" + chatBean + "   chatHistory=" + chatHistory);
		// Iterates over a copy, so a listener may add or remove listeners from inside its
		// callback.
		for (OnChatHistoryChangedEventListener listener : new ArrayList<OnChatHistoryChangedEventListener>(chatHistoryDataChangedListeners)) {
			listener.onChatHistoryChanged(chatBean, chatHistory);
		}
		Log.finished(TAG, "notifyChatHistoryChanged()#finished");
	}

	public void addChatInviteListener(ChatInviteListener listener) {
		if (listener != null && !chatInviteListeners.contains(listener)) {
			chatInviteListeners.add(listener);
		}
	}

	public void removeChatInviteListener(ChatInviteListener listener) {
		if (listener != null) {
			chatInviteListeners.remove(listener);
		}
	}

	@Override
	public void onChatInviteStatusChanged() {
		for (ChatInviteListener listener : new ArrayList<ChatInviteListener>(chatInviteListeners)) {
			listener.onChatInviteStatusChanged();
		}
	}

	public void addRoomListRetrievedListener(OnRoomListRetrievedListener listener) {
		if (listener != null && !mOnRoomsRetrievedListeners.contains(listener)) {
			mOnRoomsRetrievedListeners.add(listener);
		}

	}

	public void removeRoomsListRetrievedListener(OnRoomListRetrievedListener listener) {
		if (listener != null) {
			mOnRoomsRetrievedListeners.remove(listener);
		}
	}

	public void onRoomListRetrieved() {
		for (OnRoomListRetrievedListener listener : new ArrayList<OnRoomListRetrievedListener>(mOnRoomsRetrievedListeners)) {
			listener.onRoomListRetrieved();
		}
	}

	public void onOwnRoomIdRetrieved() {
		for (OnRoomListRetrievedListener listener : new ArrayList<OnRoomListRetrievedListener>(mOnRoomsRetrievedListeners)) {
			listener.onOwnRoomIdRetrieved();
		}
	}

	public void addChatModificationListener(OnChatBeanDataChangedEventListener listener) {
		if (listener != null && !chatDataModificationListeners.contains(listener)) {
			chatDataModificationListeners.add(listener);
		}
	}

	public void removeChatModificationListener(OnChatBeanDataChangedEventListener listener) {
		if (listener != null) {
			chatDataModificationListeners.remove(listener);
		}
	}

	public void notifyChatChanged() {
		notifyChatChanged((ChatBean) null);
	}

	public void notifyChatChanged(ChatBean newChatbean) {
		for (OnChatBeanDataChangedEventListener listener : new ArrayList<OnChatBeanDataChangedEventListener>(chatDataModificationListeners)) {
			listener.onChatBeanDataChanged(newChatbean);
		}
	}

	public synchronized ChatBean findChatBySipUri(String uri) {
		Log.started(TAG, "findChatBySipUri()#started   uri=" + uri);
		ChatBean currentChat = currentChatBean;
		if (currentChat != null) {

			if (currentChat instanceof SingleChatBean && ((SingleChatBean) currentChat).getContact() != null && ((SingleChatBean) currentChat).getContact().getSipUri()
					.equals(uri)) {
				Log.finished(TAG, "findChatBySipUri()#finished   currentChat=" + currentChat);
				return currentChat;
			}
			else if (currentChat instanceof SipSimpleChatBean && ((SipSimpleChatBean) currentChat).getContact() != null && ((SipSimpleChatBean) currentChat).getContact().getSipUri()
					.contains(uri)) {
				Log.finished(TAG, "findChatBySipUri()#finished   currentChat=" + currentChat);
				return currentChat;
			}

		}
		Iterator<ChatBean> iterator = chatList.iterator();
		ChatBean chat;
		while (iterator.hasNext()) {
			chat = iterator.next();
			if (chat instanceof SingleChatBean && ((SingleChatBean) chat).getContact() != null && ((SingleChatBean) chat).getContact().getSipUri().equals(uri)) {
				Log.finished(TAG, "findChatBySipUri()#finished2   currentChat=" + currentChat);
				return chat;
			}
			else if (chat instanceof SipSimpleChatBean && ((SipSimpleChatBean) chat).getContact() != null && ((SipSimpleChatBean) chat).getContact().getSipUri().contains(uri)) {
				Log.finished(TAG, "findChatBySipUri()#finished2   currentChat=" + currentChat);
				return chat;
			}
		}
		Log.finished(TAG, "findChatBySipUri()#finished3   NULL");
		return null;
	}

	public void checkMSRPInactivity() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (app.isSipSimpleConnected() && app.getUCConfiguration().isMSRPChat()) {
			long currentTime = System.currentTimeMillis();
			long timeout = app.getUCConfiguration().getMSRPTimeout();
			Object[] chatListArray = chatList.toArray();
			SipSimpleChatBean chatBean;
			boolean isInactive;
			for (int i = 0, length = chatListArray.length; i < length; i++) {
				// Only SipSimpleChatBean entries are checked; other chats are skipped. Works on a
				// snapshot array of the list.
				if (!(chatListArray[i] instanceof SipSimpleChatBean)) {
					continue;
				}
				chatBean = (SipSimpleChatBean) chatListArray[i];
				isInactive = chatBean.isInactive(currentTime, timeout);
				if (isInactive) {
					app.getSipSimpleManager().closeChat(chatBean.getSessionId());
				}
			}
		}
	}

	public ChatBean findChatByUri(String uri) {
		// The lookup type depends on whether SIP SIMPLE is enabled, not on the form of the uri.
		return (ClientCommonApplication.getInstance().isSipSimpleEnabled()) ? findChatBySipUri(uri) : findChatByXmppUri(uri);
	}

	public synchronized ChatBean findChatByXmppUri(String uri) {
		Log.started(TAG, "findChatByXmppUri()#started   uri=" + uri);
		ChatBean currentChat = currentChatBean;
		if (currentChat != null && currentChat instanceof SingleChatBean && ((SingleChatBean) currentChat).getContact() != null && ((SingleChatBean) currentChat).getContact().getUri()
				.equals(uri)) {
			Log.finished(TAG, "findChatByXmppUri()#finished   currentChat=" + currentChat);
			return currentChat;
		}
		if (chatList.size() > 0) {
			// Single chats match by contact uri and group chats by room JID. The snapshot array
			// lets the list change while the search runs.
			ChatBean[] chats = chatList.toArray(new ChatBean[chatList.size()]);
			for (int i = 0; i < chats.length; i++) {
				currentChat = chats[i];
				if (currentChat instanceof SingleChatBean) {
					SingleChatBean sc = (SingleChatBean) currentChat;
					if (sc.getContact() != null && sc.getContact().getUri().equals(uri)) {
						Log.finished(TAG, "findChatByXmppUri()#finished");
						return currentChat;
					}
				}
				else if (currentChat instanceof GroupChatBean) {
					GroupChatBean gc = (GroupChatBean) currentChat;
					if (gc.getXmppRoom().getRoomJid() != null && gc.getXmppRoom().getRoomJid().equals(uri)) {
						Log.finished(TAG, "findChatByXmppUri()#finished");
						return currentChat;
					}
				}
			}
		}
		Log.finished(TAG, "findChatByXmppUri()#finished   NULL");
		return null;
	}

	public synchronized boolean haveMsgNotRead() {
		boolean ret = false;
		for (ChatBean chat : chatList) {
			if (chat.getNewMessageCount() > 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public ChatBean retrieveContactChat(XMPPContact contact, Chat xmppChat) {
		ChatBean bean = null;
		// Returns null when neither XMPP nor SIP SIMPLE is connected. An existing bean gets
		// xmppChat only if it has no chat yet.
		if (ClientCommonApplication.getInstance().isXmppConnected() || ClientCommonApplication.getInstance().isSipSimpleConnected()) {
			bean = findChatByUri(contact.getUri());
			if (bean == null) {
				bean = createChatBean(contact, xmppChat);
			}
			if (bean != null && bean.getChat() == null) {
				bean.setChat(xmppChat);
			}
		}
		return bean;
	}

	public synchronized void clearChats() {
		for (ChatBean chat : chatList) {
			chat.setChat(null);
			if (chat instanceof GroupChatBean) {
				((GroupChatBean) chat).clearRoomInfo();
			}
		}
	}

	public synchronized void sortChats() {
		// Contacts are refreshed before the sort runs.
		updateList();
		Collections.sort(chatList);
	}

	private void updateList() {
		for (ChatBean chat : chatList) {
			// Type 1 entries are treated as SingleChatBean and type 3 as SipSimpleChatBean;
			// contacts are reloaded by session id and kept as they are when the lookup finds
			// nothing.
			if (chat != null && chat.getChatType() == 1) {
				AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chat.getSessionId());
				if (contact != null) {
					SingleChatBean singleChat = (SingleChatBean) chat;
					singleChat.setContact((XMPPContact) contact);
				}
			}
			else if (chat != null && chat.getChatType() == 3) {
				SipSimpleContact contact = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(chat.getSessionId());
				if (contact != null) {
					SipSimpleChatBean sipSimpleChat = (SipSimpleChatBean) chat;
					sipSimpleChat.setContact(contact);
				}
			}
		}
	}

	public void setLatestRooms(Collection<HostedRoom> rooms) {
		this.rooms = rooms;
		lastRetrieveTime = System.currentTimeMillis();
		onRoomListRetrieved();
	}

	public boolean shouldDownloadRooms() {
		// True once 300000 ms or more have passed since the last setLatestRooms() call, e.g. a
		// list stored at t=1000 is stale from t=301000 on.
		return (System.currentTimeMillis() - lastRetrieveTime) >= ROOM_RETRIEVE_TIMEOUT;
	}

	public ArrayList<HostedRoom> search(String searchString) {
		// Matches without regard to case, either as a prefix of the whole name or of any
		// space-separated word: "alp" finds "Team Alpha". Rooms with empty names are skipped, and
		// the break adds each room at most once. searchString must not be null.
		searchString = searchString.toLowerCase();
		ArrayList<HostedRoom> result = new ArrayList<HostedRoom>();
		for (HostedRoom room : rooms) {
			String name = room.getName();
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			else if (name.toLowerCase().startsWith(searchString)) {
				result.add(room);
			}
			else {
				String[] parts = name.split(" ");
				for (int i = 0; i < parts.length; i++) {
					if (parts[i].toLowerCase().startsWith(searchString)) {
						result.add(room);
						break;
					}
				}
			}
		}
		return result;
	}

	public String getOwnRoomId() {
		return ownRoomId;
	}

	public void setOwnRoomId(String ownRoomId) {
		this.ownRoomId = ownRoomId;
	}

	public String getOwnCallId() {
		return ownCallId;
	}

	public void setOwnCallId(String ownCallId) {
		this.ownCallId = ownCallId;
	}

	public ArrayList<GroupChatBean> getPendingChatBeans() {
		return pendingChatBeans;
	}

	public void addPendingChatBean(GroupChatBean pendingChatBean) {
		if (!pendingChatBeans.contains(pendingChatBean)) {
			pendingChatBeans.add(pendingChatBean);
		}
	}

	public void removePendingChatBean(GroupChatBean pendingChatBean) {
		pendingChatBeans.remove(pendingChatBean);
	}

	public void storePendingChatBeans() {
		for (ChatBean chat : chatList) {
			// Joined rooms are left and queued so restorePendingChatBeans() can rejoin them by
			// session id. The queue stays filled until clearPendingChatBeans() is called.
			if (isJoinedGroupChat(chat)) {
				((GroupChatBean) chat).leaveRoom();
				pendingChatBeans.add((GroupChatBean) chat);
			}
		}
	}

	public void restorePendingChatBeans() {
		for (GroupChatBean chatBean : pendingChatBeans) {
			ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(chatBean.getSessionId());
		}
	}

	public void clearPendingChatBeans() {
		pendingChatBeans.clear();
	}

	public boolean isJoinedGroupChat(ChatBean existingChatBean) {
		// True only for a group chat whose room object exists and is currently joined; null is
		// false.
		return existingChatBean != null && existingChatBean instanceof GroupChatBean && ((GroupChatBean) existingChatBean).getXmppRoom().getChat() != null && ((GroupChatBean) existingChatBean)
				.getXmppRoom().getChat().isJoined();
	}
}
