/*
 * Bridges a native SIP SIMPLE layer, reached through the native methods near the end of the class,
 * to the app's contact list, chats and own-presence handling, as a singleton. Contact data pushed
 * from the native side lands in tempdata; after each change contactsMap is rebuilt as a lookup
 * keyed by the stripped SIP URI, and the contact manager is notified. Chat messages are written to
 * SipSimpleDBAdapter and also kept per chat id in the in-memory history. Delivery and rejection
 * callbacks later find a message in history by its timestamp. Own status, message and server
 * settings live in the default SharedPreferences under keys prefixed with the configured SIP user
 * name. The monitor of contactsMap guards the contact state, and the monitor of mDbHelper guards
 * history and the database, because callbacks arrive on a worker pool, an ad hoc thread and
 * callers' threads.
 */
package com.belrito.android.sipsimple;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SipSimpleChatBean;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.StatusUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Screen callbacks turn presence subscriptions off and on, and the event-listener methods receive
 * contact, presence, avatar, chat and message events.
 */
public class SipSimpleManager implements ScreenStateListener, ISipSimpleEventsListener {

	/**
	 * Master list of contact data of every list type. Updates replace an entry by remove-then-add,
	 * which relies on SipSimpleContactData equality to match the old entry for the same contact.
	 * Guarded by the contactsMap monitor.
	 */
	private ArrayList<SipSimpleContactData> tempdata = new ArrayList<SipSimpleContactData>();

	/**
	 * Raw user ids deleted locally. Updates, presence and avatar events for them are ignored until
	 * addSipSimpleContact or a new subscription request takes the id out again. Ids are kept
	 * exactly as passed, not stripped.
	 */
	private ArrayList<String> removedContactsCache = new ArrayList<String>();

	/**
	 * Messages per chat id, where the chat id is the stripped SIP URI. A list is filled from the
	 * unread messages in the database the first time a contact arrives, and sends and receives
	 * append to it. Guarded by the mDbHelper monitor.
	 */
	private HashMap<String, ArrayList<SipSimpleMessage>> history = new HashMap<String, ArrayList<SipSimpleMessage>>();

	private static SipSimpleManager instance;

	/**
	 * Also serves as the lock for history. Each use opens the adapter, does one operation and
	 * closes it again.
	 */
	private SipSimpleDBAdapter mDbHelper;

	/**
	 * Created on connect when MSRP chat is configured, and cancelled and cleared on disconnect.
	 */
	private Timer timer;

	private MSRPTimeoutTimerTask idleTimerTask;
	
	/**
	 * Rebuilt from tempdata on every loadSipSimpleContacts call and holds contacts of both list
	 * types. Its monitor also guards tempdata and the writes to removedContactsCache.
	 */
	private HashMap<String, SipSimpleContactData> contactsMap;
	
	/**
	 * Decoded avatar per URI. It pairs with avatarByteHashmap, which keeps the Base64 string that
	 * produced the cached drawable.
	 */
	private HashMap<String, Drawable> avatarHashmap;
	
	private HashMap<String, String> avatarByteHashmap;
	
	/**
	 * Set only by the screen callbacks, and only while SIP SIMPLE is enabled. While it is true,
	 * added, updated, presence and avatar events are dropped.
	 */
	private boolean isScreenOff = false;
	
	/**
	 * Runs the chat-invite and message-state callbacks off the calling thread. It keeps 10 core
	 * threads and can grow to 30, with idle extra threads ending after 1 second, and it queues up
	 * to 10 tasks. For example, with 10 busy threads the next 10 tasks queue, and further tasks
	 * start extra threads up to 30. Beyond that, ThreadPoolExecutor's default policy makes execute
	 * throw RejectedExecutionException.
	 */
	private ThreadPoolExecutor callBacksPool;
	
	/**
	 * Settings key suffixes. The full key is "<sip user name>_<suffix>", for example
	 * "u100_key_etag", so each configured user keeps separate values.
	 */
	private static final String KEY_VERSION = "key_version";
	
	private static final String KEY_ETAG = "key_etag";
	
	private static final String KEY_XDMETAG = "key_xdmetag";
	
	private static final String KEY_PRESENCE_DOC = "key_presence_doc";
	
	/**
	 * Private, so instances come only from getInstance. It assigns instance itself as well.
	 */
	private SipSimpleManager() {
		mDbHelper = new SipSimpleDBAdapter();
		contactsMap = new HashMap<String, SipSimpleContactData>();
		avatarHashmap = new HashMap<String, Drawable>();
		avatarByteHashmap = new HashMap<String, String>();
		callBacksPool = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
		instance = this;
	}

	/**
	 * Double-checked creation under the class lock, so the first caller builds the singleton and
	 * every later call returns the same object.
	 */
	public static SipSimpleManager getInstance() {
		if (instance == null) {
			synchronized (SipSimpleManager.class) {
				if (instance == null) {
					instance = new SipSimpleManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reads the values stored by saveUserSettings for the current SIP user and hands them to the
	 * native layer. It falls back to -1 and empty strings when nothing is stored. The keys depend
	 * on the configured SIP user name, so this must run after that name is set.
	 */
	public void initSettings() {
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
		final int version = prefs.getInt(getCurrentUserVersionKey(), -1);
		final String etag = prefs.getString(getCurrentUserEtagKey(), "");
		final String xdmetag = prefs.getString(getCurrentUserXdmEtagKey(), "");
		final String presencedoc = prefs.getString(getCurrentUserPresenceDocKey(), "");
		Log.d("SipSimpleManager", "setUserSettings - etag: " + etag + ", xdmEtag: " + xdmetag);
		setUserSettings(version, etag, xdmetag, presencedoc);
	}

	/**
	 * List type 0 holds the normal contacts. Each call also rebuilds contactsMap.
	 */
	public ArrayList<AbstractContact> getSipSimpleContacts() {
		return loadSipSimpleContacts(0);
	}

	/**
	 * List type 1 is the one returned as the blocked contacts.
	 */
	public ArrayList<AbstractContact> getBlockedContacts() {
		return loadSipSimpleContacts(1);
	}

	/**
	 * Empties the contact lists and the in-memory history. The database, the removed-id cache and
	 * the avatar caches are left untouched.
	 */
	public void clearContacts() {
		synchronized (contactsMap) {
			tempdata.clear();
			contactsMap.clear();
		}
		synchronized (mDbHelper) {
			history.clear();
		}
	}

	/**
	 * Matches case-insensitively on the start of the display name or the start of any later word.
	 * It goes through getSipSimpleContacts, so it returns only list type 0 and rebuilds
	 * contactsMap on the way.
	 */
	public List<AbstractContact> search(String searchString) {

		List<AbstractContact> searchList = getSipSimpleContacts();
		List<AbstractContact> resultList = new ArrayList<AbstractContact>();
		
		searchString = searchString.toLowerCase();
		String searchStringFamitynName;
		// The leading space makes the query match a word after a space. For example, "smi" matches
		// "john smith" through " smi", though not "blacksmith".
		searchStringFamitynName = " "+searchString;
		for (AbstractContact resultContact : searchList) {
			String contactName = resultContact.getDisplayName();
			contactName = contactName.toLowerCase();
			if (!TextUtils.isEmpty(contactName)
					&& (contactName.startsWith(searchString) || contactName.contains(searchStringFamitynName))) {
				resultList.add(resultContact);
			}
		}
		
		return resultList;
	}

	/**
	 * The same timestamp goes to the database, the in-memory message and the native send. Delivery
	 * and rejection callbacks report that timestamp back, and notifyMessageState uses it to find
	 * the message. The message is stored before it is sent, so a fast callback can already find it
	 * in history.
	 */
	public DBMessage sendMessage(final String contactName,
			final String message) {

		final String chatId = SipSimpleUtils.stripSipUri(contactName);

		final long messageTimestamp = System.currentTimeMillis();
		SipSimpleMessage dbMessage = new SipSimpleMessage();
		dbMessage.setSending();
		dbMessage.setMessage(message);
		dbMessage.setArchivedTime(messageTimestamp);
		dbMessage.setReceived(false);
		dbMessage.setUserId(chatId);

		synchronized (mDbHelper) {
			mDbHelper.open();
			mDbHelper.createMessage(chatId, message, messageTimestamp, false, 0);
			mDbHelper.close();
		}

		synchronized (mDbHelper) {
			// The list is created on the first message to a chat id that has none yet.
			ArrayList<SipSimpleMessage> userHistory = history.get(chatId);
			if (userHistory == null) {
				userHistory = new ArrayList<SipSimpleMessage>();
			}
			userHistory.add(dbMessage);
			history.put(chatId, userHistory);
		}

		sendMessageNative(contactName, messageTimestamp, message);

		return dbMessage;
	}

	/**
	 * Every entry goes into contactsMap whatever its list type, but only entries of the requested
	 * type are wrapped and returned, sorted by SipSimpleContact's natural order. Callers use it
	 * after each change to tempdata to keep the map in step. The map is cleared first, so entries
	 * already gone from tempdata drop out of the map.
	 */
	public ArrayList<AbstractContact> loadSipSimpleContacts(int contactListType) {
		synchronized (contactsMap) {
			ArrayList<AbstractContact> temp = new ArrayList<AbstractContact>();

			contactsMap.clear();
			for (SipSimpleContactData contactDataItem : tempdata) {
				if (contactDataItem.getContactListType() == contactListType) {
					SipSimpleContact contactItem = new SipSimpleContact(contactDataItem);
					temp.add(contactItem);
				}
				// Entries with the same stripped id overwrite each other, so the last one in
				// tempdata wins.
				contactsMap.put(SipSimpleUtils.stripSipUri(contactDataItem.getUserId()), contactDataItem);
			}

			Collections.sort(temp);
			return temp;
		}
	}

	/**
	 * Returns a shallow copy, so later appends to history do not change a list the caller is
	 * iterating. An unknown chat yields an empty list.
	 */
	public ArrayList<DBMessage> getContactHistory(String contactName) {
		final String chatId = SipSimpleUtils.stripSipUri(contactName);
		ArrayList<SipSimpleMessage> temp = history.get(chatId);
		if (temp == null) {
			temp = new ArrayList<SipSimpleMessage>();
		}
		return (ArrayList<DBMessage>) temp.clone();
	}

	/**
	 * Builds a probe that holds only the user id and relies on SipSimpleContactData equality. The
	 * raw URI is compared as passed, without stripping.
	 */
	public boolean isExistingContact(String sipUri) {
		SipSimpleContactData sipData = new SipSimpleContactData();
		sipData.setUserId(sipUri);

		return tempdata.contains(sipData);
	}

	/**
	 * Never returns null. An unknown contact gets placeholder data that holds only the given name
	 * as its user id.
	 */
	public SipSimpleContact getSipSimpleContact(String contactName) {
		SipSimpleContactData data;
		synchronized (contactsMap) {
			data = contactsMap.get(SipSimpleUtils.stripSipUri(contactName));
		}
		if (data == null) {
			data = new SipSimpleContactData();
			data.setUserId(contactName);
		}
		SipSimpleContact contact = new SipSimpleContact(data);

		return contact;
	}

	@Override
	public void onSubscribeRequested(final String userName) {
		SipSimpleContactData data;
		synchronized (contactsMap) {
			removedContactsCache.remove(userName);
			data = contactsMap.get(SipSimpleUtils.stripSipUri(userName));
		}
		
		if (data == null) {
			// We have a new subscription. We need to create a local contact for
			// it

			new Thread("AddBudyThread") {

				@Override
				public void run() {
					String name = getContactName(userName);
					BackgroundEventManager manager = ClientCommonApplication.getInstance().getBackgroundEventManager();
					manager.createSipSimpleSubscribtionRequest(userName, name);
				}
			}.start();
		}
	}

	/**
	 * Strips phone-number separators from the user name, asks XSI for contacts with that number
	 * and returns the display name of the first enterprise contact. No data, an empty list or an
	 * XsiException all give an empty string.
	 */
	private String getContactName(final String userName) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		try {
			ContactsData contactData = app.createXsiRequestManager()
					.getContactInfoByNumber(PhoneNumberUtils.stripSeparators(userName));
			if (contactData != null) {
				ArrayList<ContactInfo> contactList = contactData.getEnterpriseContacts();
				if (contactList != null && !contactList.isEmpty()) {
					return contactData.getEnterpriseContacts().get(0).getDisplayName();
				}
			}
		}
		catch (XsiException e) {
		}
		return "";
	}

	/**
	 * Decodes the Base64 avatar once per distinct string for each URI. A null or empty avatar
	 * gives null, and a decode failure is logged and returns null without touching the caches.
	 */
	public Drawable createDrawableFromString(String avatar, String uri) {
		
		if (!TextUtils.isEmpty(avatar)) {
			// The same string as the last one decoded for this URI returns the cached drawable
			// without decoding again.
			if (avatar.equals(avatarByteHashmap.get(uri))) {
				Drawable avatarFormHashmap = avatarHashmap.get(uri);
				return avatarFormHashmap;
			} else {
				byte[] avatarbytes = StringUtils.decodeBase64(avatar);

				ByteArrayInputStream bytesStream = new ByteArrayInputStream(
						avatarbytes);
				Drawable avatarDrawable;
				try {
					avatarDrawable = Drawable.createFromStream(bytesStream,
							"avatar");
					// Both maps are updated together, so the string and the drawable cached for a
					// URI always belong to each other.
					avatarByteHashmap.put(uri, avatar);
					avatarHashmap.put(uri, avatarDrawable);
					return avatarDrawable;
				} catch (Exception e) {
					Log.e(Log.getTagClient(getClass()), "", e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The id is marked as removed before the native delete, so events that still arrive for the
	 * contact are ignored.
	 */
	public void deleteSipSimpleContact(String userId) {
		synchronized (contactsMap) {
			removedContactsCache.add(userId);
		}
		deleteContact(userId);
	}

	/**
	 * The id is taken out of the removed cache before the native add, so the events that follow
	 * are accepted.
	 */
	public void addSipSimpleContact(String sipURI, String displayName) {
		synchronized (contactsMap) {
			removedContactsCache.remove(sipURI);
		}
		addContact(sipURI, displayName);
	}

	/**
	 * Whether the uri is the user's own: its user part is the configured SIP user name, and so is
	 * its domain where that name has one.
	 */
	private static boolean isOwnUri(String uri) {
		// The own name is read from the configuration on every call, so a change in the
		// configuration takes effect at once.
		String own = SipSimpleUtils.partialStripSipUri(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName());
		return own.contains("@") ? own.equals(SipSimpleUtils.partialStripSipUri(uri)) : own.equals(SipSimpleUtils.stripSipUri(uri));
	}

	/**
	 * Entries whose user id is the own SIP user count as own presence and are skipped.
	 * So is everything while the screen is off, since subscriptions are dropped then.
	 */
	@Override
	public void entriesAdded(SipSimpleContactData data) {
		if (!isOwnUri(data.getUserId()) &&
				!isScreenOff) {
			Log.d("SipSimpleManager","userId: " + data.getUserId()+ ", userName: " + data.getUserName());
			// it means this is not own presence
			synchronized (contactsMap) {
				// Removing first replaces any earlier entry for this contact with the new data.
				tempdata.remove(data);
				tempdata.add(data);
			}

			// Rebuilds contactsMap so that getSipSimpleContact below sees the new data.
			loadSipSimpleContacts(0);

			final String chatId = SipSimpleUtils.stripSipUri(data.getUserId());
			// The first time a chat id appears, its unread messages are loaded from the database
			// into history. If there are any, a chat bean is created so the unread chat shows up.
			// The key then exists even for an empty list, so later events skip the database.
			synchronized (mDbHelper) {
				if (!history.containsKey(chatId)) {
					mDbHelper.open();
					final ArrayList<SipSimpleMessage> userHistory = mDbHelper.getAllUnreadMessagesForUser(chatId);
					history.put(chatId, userHistory);
					mDbHelper.close();
					if (!userHistory.isEmpty()) {
						MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
						chatManager.createSipSimpleChatBean(getSipSimpleContact(data.getUserId()));
					}
				}
			}

			// Notifies the list as a whole, and then the single contact with a wrapper built from
			// the refreshed map.
			ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
			SipSimpleContact contact = getSipSimpleContact(data.getUserId());
			if (contact != null) {
				ClientCommonApplication.getInstance().getXmppContactManager()
					.notifyContactChanged(contact);
			}
		}
	}

	@Override
	public void entriesDeleted(SipSimpleContactData data) {
		synchronized (contactsMap) {
			tempdata.remove(data);
		}

		loadSipSimpleContacts(0);

		ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
	}

	@Override
	public void entriesUpdated(SipSimpleContactData data) {
		String dataUserId = data.getUserId();
		if (!isOwnUri(dataUserId) &&
				!removedContactsCache.contains(dataUserId) &&
				!isScreenOff) {
			SipSimpleContactData contactData;
			synchronized (contactsMap) {
				contactData = contactsMap.get(SipSimpleUtils.stripSipUri(dataUserId));
			}
			// Only the user name is compared. An update with the same name but other changed
			// fields is dropped, while a stored entry with a null name always takes the update.
			if (contactData!=null
					&& contactData.getUserName()!=null
					&& contactData.getUserName().equals(data.getUserName())) {
				//if name is the same, we should skip this data
				return;
			}
		// it means this is not own presence
			Log.d("SipSimpleManager", data.getUserId());
			synchronized (contactsMap) {
				tempdata.remove(data);
				tempdata.add(data);
			}

			loadSipSimpleContacts(0);

			final String chatId = SipSimpleUtils.stripSipUri(data.getUserId());
			synchronized (mDbHelper) {
				if (!history.containsKey(chatId)) {
					mDbHelper.open();
					final ArrayList<SipSimpleMessage> userHistory = mDbHelper.getAllUnreadMessagesForUser(chatId);
					history.put(chatId, userHistory);
					mDbHelper.close();
					if (!userHistory.isEmpty()) {
						MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
						chatManager.createSipSimpleChatBean(getSipSimpleContact(data.getUserId()));
					}
				}
			}

			ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
			SipSimpleContact contact = getSipSimpleContact(data.getUserId());
			if (contact != null) {
				ClientCommonApplication.getInstance().getXmppContactManager()
					.notifyContactChanged(contact);
			}
		}
	}

	/**
	 * Unlike presenceChanged, this runs even while the screen is off. For the own URI it only
	 * tells the own-presence manager that a call is going on remotely. For any other URI it marks
	 * the contact as dnd with the in-call text, and creates the entry if no entry has exactly that
	 * user id.
	 */
	public void presenceBusyInCall(String localURI) {
		Log.d("SipSimplePresence", "[simplePresence] presenceBusyInCall userId: " + localURI);
		SipSimpleContact contact = null;

		if (!TextUtils.isEmpty(localURI) &&
				!removedContactsCache.contains(localURI)) {
			if (isOwnUri(localURI)) {
				ClientCommonApplication.getInstance().getOwnPresenceManager().notifyRemoteInCall();
			} else {
				String freeText = ClientCommonApplication.getInstance().getString(R.string.incall_status);
				final String presenceMode = "dnd";

				synchronized (contactsMap) {
					boolean isUpdated = false;
					for (SipSimpleContactData data : tempdata) {
						// Matches the raw user id exactly, unlike contactsMap, which is keyed by
						// the stripped id.
						if (localURI.equals(data.getUserId())) {
							data.setFreeText(freeText);
							data.setPresenceMode(presenceMode);
							isUpdated = true;
							contact = new SipSimpleContact(data);
							break;
						}
					}

					if (!isUpdated) {
						SipSimpleContactData data = new SipSimpleContactData();
						data.setUserId(localURI);
						data.setFreeText(freeText);
						data.setPresenceMode(presenceMode);
						tempdata.add(data);
						contact = new SipSimpleContact(data);
						// A new entry changes the list, so the map is rebuilt. The call takes the
						// contactsMap monitor again, which Java allows because the thread already
						// holds it.
						loadSipSimpleContacts(0);
					}
				}

				ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
				if (contact != null) {
					ClientCommonApplication.getInstance().getXmppContactManager().notifyContactChanged(contact);
				}
			} 
		}
	}

	/**
	 * Presence for the own user is handled apart from contacts. An in-call DND
	 * (CONTACT_STATUS_BUSY with the in-call text) or an away (CONTACT_STATUS_AWAY) while idle is not
	 * stored, because those are temporary states. Offline (CONTACT_STATUS_OFFLINE) restores the
	 * normal own presence. Any other status is saved as the user's status and message, and then
	 * republished.
	 */
	@Override
	public void presenceChanged(SipSimplePresence presence) {
		if (!isScreenOff) {
			String localURI = presence.getUserId();
			SipSimpleContact contact = null;

			if (!TextUtils.isEmpty(localURI) && !removedContactsCache.contains(localURI)) {

				String freeText = presence.getFreeText();
				String presenceMode = presence.getPresenceMode();

				// A null mode drops the whole update, including updates for the own user.
				if (presenceMode == null) {
					return;
				}
				Log.d("SipSimplePresence", "[simplePresence] presenceChanged userId: " + localURI + 
						" presenceMode: " + presenceMode + " freeText: " + freeText );

				if (isOwnUri(localURI)) {
					Log.d("SipSimplePresence", "[idlePublish] presenceChanged userId: " + localURI + 
							" presenceMode: " + presenceMode + " freeText: " + freeText );
					// The textual mode is turned into a status code before the checks below.
					int statusByteValue = StatusUtils.getSipSimpleContactStatus(presenceMode);
					boolean isInCall = false;
					// An in-call state is recognised only when the free text equals the in-call
					// string exactly and the status is busy.
					if (ClientCommonApplication.getInstance().getString(R.string.incall_status).equals(freeText) &&
							statusByteValue == ContactStatus.CONTACT_STATUS_BUSY) {
						isInCall = true;
					}
					
					boolean isIdle = false;
					if (ClientCommonApplication.getInstance().getIdleStateManager().isIdle() &&
							statusByteValue == ContactStatus.CONTACT_STATUS_AWAY) {
						isIdle = true;
					}
					
					if (!isInCall && !isIdle) {
						boolean isOffline = false;
						if (statusByteValue == ContactStatus.CONTACT_STATUS_OFFLINE) {
							isOffline = true;
						}

						if (isOffline) {
							ClientCommonApplication.getInstance().getOwnPresenceManager().notifyNormal();
						} else {
							// A status of CONTACT_STATUS_INVISIBLE is stored as CONTACT_STATUS_OFFLINE,
							// which setPresence publishes as offline.
							if (statusByteValue == ContactStatus.CONTACT_STATUS_INVISIBLE) {
								statusByteValue = ContactStatus.CONTACT_STATUS_OFFLINE;
							}
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString(getCurrentUserMessageKey(), freeText);
							edit.putInt(getCurrentUserStatusKey(), statusByteValue);
							// commit writes synchronously, so the new status and message are
							// stored before updateOwnPresence runs.
							edit.commit();
							
							ClientCommonApplication.getInstance().getOwnPresenceManager().updateOwnPresence();
						}
					}
				} else {

					synchronized (contactsMap) {
						boolean isUpdated = false;
						for (SipSimpleContactData data : tempdata) {
							if (localURI.equals(data.getUserId())) {
								data.setFreeText(freeText);
								if (presenceMode != null) {
									data.setPresenceMode(presenceMode);
								}
								isUpdated = true;
								contact = new SipSimpleContact(data);
								break;
							}
						}
	
						if (!isUpdated) {
							SipSimpleContactData data = new SipSimpleContactData();
							data.setUserId(localURI);
							data.setFreeText(freeText);
							data.setPresenceMode(presenceMode);
							tempdata.add(data);
							contact = new SipSimpleContact(data);
							loadSipSimpleContacts(0);
						}
					}
	
					ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
					if (contact != null) {
						ClientCommonApplication.getInstance().getXmppContactManager().notifyContactChanged(contact);
					}
				}
			}
		}
	}

	@Override
	public void onAvatarChanged(String avatar, String uri) {
		Log.d("SipSimpleManager", "[simplePresence] onAvatarChanged uri: " + uri + " avatar(size):" + avatar.length());
		if (!isScreenOff) {
			if (!removedContactsCache.contains(uri)) {
				if (!isOwnUri(uri)) {
					SipSimpleContact contact = null;
					synchronized (contactsMap) {
						boolean isUpdated = false;
						for (SipSimpleContactData data : tempdata) {
							if (uri.equals(data.getUserId())) {
								data.setAvatar(avatar);
								isUpdated = true;
								contact = new SipSimpleContact(data);
								break;
							}
						}

						if (!isUpdated) {
							SipSimpleContactData data = new SipSimpleContactData();
							data.setUserId(uri);
							data.setAvatar(avatar);
							tempdata.add(data);
							contact = new SipSimpleContact(data);
							loadSipSimpleContacts(0);
						}
					}

					ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
					if (contact != null) {
						ClientCommonApplication.getInstance().getXmppContactManager().notifyContactChanged(contact);
					}
				} else {
					ClientCommonApplication.getInstance().getOwnAvatarManager().setOwnAvatar(StringUtils.decodeBase64(avatar));
				}
			}
		}
	}

	/**
	 * A state of 1 starts the typing indication, and any other value cancels it. With no typing
	 * listener, the chat bean is not updated either.
	 */
	public void onTypingNotificationReceived(String userId, int state) {
		Log.d("SipSimpleManager", "onTypingNotificationReceived " + userId + " typing: " + state);
		SipSimpleContact contact = getSipSimpleContact(userId);
		INotificationListener listener = ClientCommonApplication.getInstance().getXmppManager().getTypingNotificationListener();
		SipSimpleChatBean chat = (SipSimpleChatBean)MockMSRPChatManager.getInstance().findChatBySipUri(userId);

		if (listener != null) {
			if (state == 1) {
				listener.onTypingNotification(contact.getUri());
				if (chat != null) {
					chat.startBuddyTyping();
				}
			} else {
				listener.onTypingNotificationCanceled(contact.getUri());
				if (chat != null) {
					chat.stopBuddyTyping();
				}
			}
		}
	}

	@Override
	public void onIncomingChat(String uri) {
		Log.d("SipSimpleManager", "onIncomingChat");
		if (!TextUtils.isEmpty(uri)) {
			if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
				uri = SipSimpleUtils.normalizeSipUri(uri);
				ChatBean currentBean = MockMSRPChatManager.getInstance().getCurrentChat();
				if (currentBean!=null && currentBean.getSessionId().equals(uri)) {
					acceptChat(uri);
				}
			}
		}
	}

	@Override
	public void onMessageReceived(String uri, String message) {
		if (!TextUtils.isEmpty(uri)) {
			if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
				uri = SipSimpleUtils.normalizeSipUri(uri);
				final String chatId = SipSimpleUtils.stripSipUri(uri);
				if (!TextUtils.isEmpty(message)) {
					SipSimpleChatBean chatBean = (SipSimpleChatBean) MockMSRPChatManager.getInstance().findChatBySipUri(uri);
					// No chat exists yet for this sender, so one is created for the contact, or
					// for a placeholder if the sender is unknown.
					if (chatBean == null) {
						SipSimpleContact contact = getSipSimpleContact(uri);
						chatBean = MockMSRPChatManager.getInstance().createSipSimpleChatBean(contact);
					}


					final long messageTimestamp = System.currentTimeMillis();
					SipSimpleMessage dbMessage = new SipSimpleMessage();
					dbMessage.setMessage(message);
					dbMessage.setArchivedTime(messageTimestamp);
					dbMessage.setReceived(true);
					dbMessage.setUserId(chatId);

					// Like sendMessage, the database write comes before the in-memory append, both
					// under the mDbHelper monitor.
					synchronized (mDbHelper) {
						mDbHelper.open();
						mDbHelper.createMessage(chatId, message, messageTimestamp, true, 1);
						mDbHelper.close();
					}

					synchronized (mDbHelper) {
						ArrayList<SipSimpleMessage> userHistory = history.get(chatId);
						if (userHistory == null) {
							userHistory = new ArrayList<SipSimpleMessage>();
						}
						userHistory.add(dbMessage);
						history.put(chatId, userHistory);
					}

					if (chatBean != null) {
						chatBean.setLastMessage(message);
						chatBean.setLastMessageTime(new Date());
						chatBean.onMessageReceived();
						// The new-message flag is set only when this bean is not the chat being
						// shown, as reported by isDifferentChat.
						if (chatBean.isDifferentChat()) {
							chatBean.setHaveNewMessage();
						}
						MockMSRPChatManager.getInstance().notifyChatChanged();
						MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, dbMessage);
						notifyChatMessage(chatBean.getSessionId());
					}
				}
			}
		}
	}

	/**
	 * Deletes the stored and in-memory history for the stripped id, then closes the native chat
	 * for the name as given.
	 */
	public void clearHistory(String contactName) {
		final String chatId = SipSimpleUtils.stripSipUri(contactName);
		synchronized (mDbHelper) {
			mDbHelper.open();
			mDbHelper.deleteMessages(chatId);
			mDbHelper.close();
			history.remove(chatId);
		}

		closeChat(contactName);
	}

	/**
	 * Sound plays only when the current chat is a SIP SIMPLE chat and the screen is off or the app
	 * is in the background. A notification is shown unless that current chat is this session. For
	 * example, with session A open, a message for B gets a notification, and a message for A only
	 * gets the sound.
	 */
	public void notifyChatMessage(String sessionId) {
		SipSimpleChatBean scb = null;
		if (MockMSRPChatManager.getInstance().getCurrentChat() instanceof SipSimpleChatBean) {
			scb = (SipSimpleChatBean) MockMSRPChatManager.getInstance().getCurrentChat();
			PowerManager powerManager = (PowerManager) ClientCommonApplication.getInstance().getSystemService(Context.POWER_SERVICE);
			if (!powerManager.isScreenOn() || (ClientCommonApplication.getInstance()).isAppRunAtBackground()) {
				(ClientCommonApplication.getInstance()).getAppNotificationManager().playXMPPMessageSoundNotification();
			}
		}
		if(scb == null || !scb.getSessionId().equals(sessionId))
			ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(sessionId);
	}

	public SipSimpleContactData getObjectContactData() {
		return new SipSimpleContactData();
	}

	public SipSimplePresence getObjectSipSimplePresense() {
		return new SipSimplePresence();
	}

	/**
	 * Stores the status and message for the current user, then sends them.
	 */
	public void publishPresence(int presence, String message) {
		saveNewPresence(presence, message);
	}

	/**
	 * Resends the stored status and message, using 0 and an empty message when nothing is stored.
	 */
	public void publishPresence() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
		int status = prefs.getInt(getCurrentUserStatusKey(), 0);
		String message = prefs.getString(getCurrentUserMessageKey(), "");
		setPresence(status, message);
	}

	public void updateOwnAvatar(String avatarString){
		changeOwnAvatar(avatarString);
	}

	/**
	 * Stores the values before sending them, so publishPresence() can resend them later.
	 */
	private void saveNewPresence(int presence, String message) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(getCurrentUserMessageKey(), message);
		edit.putInt(getCurrentUserStatusKey(), presence);
		edit.commit();

		setPresence(presence, message);
	}
	
	/**
	 * Key for the settings version. It ties the value to the configured SIP user name, like the
	 * other key methods.
	 */
	public String getCurrentUserVersionKey() {
		return ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName() + "_" +  KEY_VERSION;
	}
	
	public String getCurrentUserEtagKey() {
		return ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName() + "_" +  KEY_ETAG;
	}
	
	public String getCurrentUserXdmEtagKey() {
		return ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName() + "_" +  KEY_XDMETAG;
	}
	
	public String getCurrentUserPresenceDocKey() {
		return ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName() + "_" +  KEY_PRESENCE_DOC;
	}
	
	/**
	 * Counterpart of initSettings: it stores the four values under the current user's keys.
	 */
	public void saveUserSettings(int version, String etag, String xdmEtag, String presenceDoc) {
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(getCurrentUserVersionKey(), version);
		edit.putString(getCurrentUserEtagKey(), etag);
		edit.putString(getCurrentUserXdmEtagKey(), xdmEtag);
		edit.putString(getCurrentUserPresenceDocKey(), presenceDoc);
		edit.commit();
	}

	/**
	 * Status codes: CONTACT_STATUS_BUSY is DND, CONTACT_STATUS_ONLINE online, CONTACT_STATUS_AWAY
	 * away and CONTACT_STATUS_OFFLINE offline. Any other value leaves the presence mode unset. The
	 * avatar is always sent empty.
	 */
	private void setPresence(int presence, String message) {
		SipSimplePresence ownPresence = new SipSimplePresence();
		ownPresence.setFreeText(message);

		switch (presence) {
		case ContactStatus.CONTACT_STATUS_BUSY:
			ownPresence.setPresenceMode(SipSimpleUserPresenceState.DND
					.getAssociatedText());
			break;
		case ContactStatus.CONTACT_STATUS_ONLINE:
			ownPresence.setPresenceMode(SipSimpleUserPresenceState.ONLINE
					.getAssociatedText());
			break;
		case ContactStatus.CONTACT_STATUS_AWAY:
			ownPresence.setPresenceMode(SipSimpleUserPresenceState.AWAY
					.getAssociatedText());
			break;
		case ContactStatus.CONTACT_STATUS_OFFLINE:
			ownPresence.setPresenceMode(SipSimpleUserPresenceState.OFFLINE
					.getAssociatedText());
			break;
		default:
			break;
		}

		ownPresence.setAvatar("");
		Log.d("SipSimplePresence",
				"[idlePublish] sendPresence " + ownPresence.getPresenceMode());
		sendPresence(ownPresence);
	}
	
	/**
	 * Reverse of setPresence. IDLE is folded into away (CONTACT_STATUS_AWAY), and any unlisted state
	 * maps to offline (CONTACT_STATUS_OFFLINE).
	 */
	private int getPresence(SipSimpleUserPresenceState state) {
		if (state == SipSimpleUserPresenceState.AWAY || state == SipSimpleUserPresenceState.IDLE){
			return ContactStatus.CONTACT_STATUS_AWAY;
		} else if (state == SipSimpleUserPresenceState.DND) {
			return ContactStatus.CONTACT_STATUS_BUSY;
		} else if (state == SipSimpleUserPresenceState.ONLINE) {
			return ContactStatus.CONTACT_STATUS_ONLINE;
		} else {
			return ContactStatus.CONTACT_STATUS_OFFLINE;
		}
	}


	/**
	 * Key shared by saveNewPresence, presenceChanged and the status getters.
	 */
	private String getCurrentUserStatusKey() {
		return ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName() + "_" +  "key_status";
	}

	public String getCurrentUserMessageKey() {
		return ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName() + "_" +  "key_message";
	}

	@Override
	public void onScreenOff() {
		if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			Log.d("SipSimplePresence", "[idlePublish] unSubscribe ");
			isScreenOff = true;
			unSubscribe();
			Log.d("SipSimplePresence", "[idlePublish] unSubscribe finished");
		}
	}

	@Override
	public void onScreenOn() {
		// The flag is cleared before subscribing, so the presence that arrives after the new
		// subscription is accepted.
		if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			Log.d("SipSimplePresence", "[idlePublish] subscribe ");
			isScreenOff = false;
			subscribe();
			Log.d("SipSimplePresence", "[idlePublish] subscribe finished");
		}
	}

	/**
	 * Returns 0 when no status has been stored for the current user.
	 */
	public int getCurrentUserStatus() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
		return prefs.getInt(getCurrentUserStatusKey(), 0);
		}

	public String getCurrentUserMessage() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
		return prefs.getString(getCurrentUserMessageKey(), "");
	}

	/**
	 * Marks every contact offline while keeping the entries, then rebuilds the map and notifies
	 * the list.
	 */
	public void clearPresnceInformation() {
		synchronized (contactsMap) {
			for (SipSimpleContactData contactDataItem : tempdata) {
				contactDataItem.setPresenceMode(SipSimpleUserPresenceState.OFFLINE.getAssociatedText());
			}
			loadSipSimpleContacts(0);
			ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
		}
	}
	
	/**
	 * Sends the given own presence without storing it in the preferences.
	 * @param newStatus new own status
	 * @param newMessage new own message
	 */
	public void publishTempPresence(int newStatus, String newMessage) {
		setPresence(newStatus, newMessage);
	}

	/**
	 * Takes the blocked entry out of tempdata through entriesDeleted, then hides the progress
	 * dialog. An unknown user only hides the dialog.
	 */
	public void onUnblockContactSuccess(String userName) {
		final SipSimpleContactData data;
		synchronized (contactsMap) {
			data = contactsMap.get(SipSimpleUtils.stripSipUri(userName));
		}
		if (data != null) {
			entriesDeleted(data);
		}
		ProgressActivity.hideProgressDialog(ClientCommonApplication.getInstance());
		Log.d("SipSimpleManager", "onUnblockContactSuccess");
	}

	public void onUnblockContactFailed() {
		ProgressActivity.hideProgressDialog(ClientCommonApplication.getInstance());
		Log.d("SipSimpleManager", "onUnblockContactFailed");
	}
	
	/**
	 * The methods below are implemented in native code and called from the Java side.
	 */
	public native void sendSubscribe(String userName);

	public native void replySubscribed(String userName);

	public native void replyUnsubscribed(String userName);

	public native void sendUnsubscribe(String userName);

	public native void sendMessageNative(String to, long messageTimestamp, String bodyContent);

	public native void sendPresence(SipSimplePresence ownPresence);

	public native void addContact(String userName, String displayname);

	public native void editContact(String userName, String displayname);

	public native void deleteContact(String userName);

	public native void blockContact(String userName);

	public native void unblockContact(String userName);

	public native void sendTypingNotification(String userId, boolean typing);

	public native void acceptChat(String userName);

	public native void closeChat(String userName);

	public native void changeOwnAvatar(String avatarString);

	public native void setUserSettings(int version, String etag, String xdmEtag, String presenceDoc);

	public native void subscribe();

	public native void unSubscribe();

	/**
	 * The timeout task runs every 5000 ms from the start, and only when MSRP chat is configured.
	 * An existing timer or task is reused, so repeated connects do not schedule the task twice.
	 */
	public void onConnected(){
		ClientCommonApplication app = ClientCommonApplication.getInstance(); 
		if (app.getUCConfiguration().isMSRPChat()) {
			if (timer == null) {
				timer = new Timer();
			}
			if (idleTimerTask == null) {
				idleTimerTask = new MSRPTimeoutTimerTask();
				timer.schedule(idleTimerTask, 0, 5000L);
			}
		}
		app.getOwnPresenceManager().onConnectionRestored();
		app.getIdleStateManager().onConnectionRestored();
	}

	/**
	 * Contacts are marked offline and the managers are told before the timers stop. Both
	 * references are cleared because java.util.Timer cannot schedule again once cancelled, nor can
	 * a cancelled TimerTask be scheduled again, so the next onConnected must build new ones.
	 */
	public void onDisconnected() {
		ClientCommonApplication app = ClientCommonApplication.getInstance(); 
		ClientCommonApplication.getInstance().getSipSimpleManager().clearPresnceInformation();
		ClientCommonApplication.getInstance().getOwnPresenceManager().onConnectionLost();
		app.getIdleStateManager().onConnectionLost();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (idleTimerTask != null) {
			idleTimerTask.cancel();
			idleTimerTask = null;
		}
	}

	/**
	 * Runs on the callback pool. The session URI is normalised so it matches the key used when the
	 * chat bean was looked up elsewhere.
	 */
	public void onChatInviteSend(final String chatSession) {

		callBacksPool.execute(new Runnable() {
			
			@Override
			public void run() {
				final String sessionId = SipSimpleUtils.normalizeSipUri(chatSession);
				SipSimpleChatBean chatSessionBean = (SipSimpleChatBean) MockMSRPChatManager
				.getInstance().findChatBySipUri(sessionId);
				
				if (chatSessionBean != null) {
					chatSessionBean.onInviteSend();
					MockMSRPChatManager.getInstance().onChatInviteStatusChanged();
				}
			}
		});

	}

	/**
	 * Success and failure go through the same handler.
	 */
	public void onChatInviteSuccess(String chatSession) {
		onChatInviteAnswered(chatSession);
	}

	public void onChatInviteFailed(String chatSession) {
		onChatInviteAnswered(chatSession);
	}
	
	private void onChatInviteAnswered(final String chatSession) {
		callBacksPool.execute(new Runnable() {
			
			@Override
			public void run() {
				final String sessionId = SipSimpleUtils.normalizeSipUri(chatSession);
				SipSimpleChatBean chatSessionBean = (SipSimpleChatBean) MockMSRPChatManager
				.getInstance().findChatBySipUri(sessionId);
				
				if (chatSessionBean != null) {
					chatSessionBean.onInviteAnswered();
					MockMSRPChatManager.getInstance().onChatInviteStatusChanged();
				}
			}
		});
	}
	
	/**
	 * Records state 3 for the message with this timestamp.
	 */
	public void onMessageRejectedFromServer(String userId, long timestamp) {
		notifyMessageState(userId, timestamp, 3);
	}
	
	/**
	 * Records state 4 for the message with this timestamp.
	 */
	public void onMessageRejectedFromUser(String userId, long timestamp) {
		notifyMessageState(userId, timestamp, 4);
	}
	
	/**
	 * Records state 1 for the message with this timestamp.
	 */
	public void onMessageDelivered(String userId, long timestamp) {
		notifyMessageState(userId, timestamp, 1);
	}
	
	/**
	 * On the pool, finds the first history message whose archived time equals the timestamp
	 * exactly, updates its state in memory and in the database, and then notifies the chat
	 * history. For example, a message sent with timestamp 5000 and reported back with 5000 is
	 * updated. If history for that chat was cleared or never loaded, nothing changes.
	 */
	private void notifyMessageState(final String chatSession, final long timeStamp,  final int newState){
		callBacksPool.execute(new Runnable() {
			
			@Override
			public void run() {
				final String sessionId = SipSimpleUtils.normalizeSipUri(chatSession);
				final String contactId = SipSimpleUtils.stripSipUri(sessionId);
				SipSimpleMessage messageBean = null;
				synchronized (mDbHelper) {
					ArrayList<SipSimpleMessage> historyList = history.get(contactId);
					if (historyList != null && !historyList.isEmpty() ) {
						int count = historyList.size();
						for (int i = 0; i < count; i++) {
							messageBean = historyList.get(i);
							if (messageBean != null) {
								if (timeStamp == messageBean.getArchivedTime()) {
									messageBean.setState(newState);
									MockMSRPChatManager.getInstance().notifyChatChanged();
									// Java monitors are reentrant, so this inner block on the
									// already held lock does not block.
									synchronized (mDbHelper) {
										mDbHelper.open();
										mDbHelper.updateMessageState(contactId, timeStamp, newState);
										mDbHelper.close();
									}
									
									break;
								}
								// Reset after each miss, so when the loop ends without a match no
								// history notification is sent below.
								messageBean = null;
							}
						}
					}
				}
				
				SipSimpleChatBean sipSimpleChatBean = (SipSimpleChatBean) MockMSRPChatManager.getInstance().findChatBySipUri(sessionId);
				if (sipSimpleChatBean != null && messageBean != null) {
					MockMSRPChatManager.getInstance().notifyChatHistoryChanged(sipSimpleChatBean, messageBean);
				}
			}
		});
		
	}

}
