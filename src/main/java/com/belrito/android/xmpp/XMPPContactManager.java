/*
 * Keeps the in-memory XMPP roster (a sorted contact list plus a map by bare JID and a map by
 * MyRoom id) in step with the local contact database, incoming presence packets and the extended
 * address book. Roster changes flow from the database rows through createContactFromListEntry and
 * initVCard, which merges vCard and MyRoom data, and any contact lacking an address-book entry is
 * pushed into the address book and, on a background thread, to the server. Compound updates to the
 * list, maps and address book are guarded by contactMutex. Listeners are told after the lock is
 * released, except in clearPresenceInformation and notifyVCardsUpdated.
 */
package com.belrito.android.xmpp;

import static com.belrito.xmpp.android.extended.Addressbook.INITIAL_DOWNLOAD_STATE;
import static org.belrito.common.application.ClientCommonApplication.getInstance;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StatusUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class XMPPContactManager {
	private static final String TAG = Log.getTagClient(XMPPContactManager.class);

	/**
	 * Roster contacts keyed by bare JID (no resource part); lookups in findContactByXmppUri strip
	 * the resource before reading this map.
	 */
	protected final Map<String, XMPPContact> contactsMap = Collections.synchronizedMap(new HashMap<String, XMPPContact>());
	/**
	 * Filled only by handleMyRoomData, mapping a MyRoom id from a contact's vCard to that contact.
	 */
	protected final Map<String, XMPPContact> roomMap = Collections.synchronizedMap(new HashMap<String, XMPPContact>());
	/**
	 * Same contacts as contactsMap, kept sorted after each change so the UI and searches see a
	 * stable order.
	 */
	protected final List<AbstractContact> contacts = Collections.synchronizedList(new ArrayList<AbstractContact>());
	protected final List<OnContactDataChangedEventListener> modificationListeners = Collections
			.synchronizedList(new ArrayList<OnContactDataChangedEventListener>());
	protected final List<OnContactChangedEventListener> contactChangedListeners = Collections
			.synchronizedList(new ArrayList<OnContactChangedEventListener>());



	/**
	 * Guards multi-step changes that must stay consistent across contacts, contactsMap and
	 * addressbook.
	 */
	private Object contactMutex = new Object();

	private XmppManager xmppManager;

	private Addressbook addressbook;

	public XMPPContactManager() {
		xmppManager = getInstance().getXmppManager();
		addressbook = new Addressbook();


		Log.started(TAG, "XMPPContactManager()#");
	}

	/**
	 * loadContacts returns null when the XMPP session is not connected, and in that case the
	 * current list is kept and no listeners are told. A connected session with no database rows
	 * yields an empty list and clears the roster.
	 */
	public void loadCachedContactList(Context context) {
		Log.started(TAG, "loadCashedContactList()#started");
		synchronized (contactMutex) {

			List<XMPPContact> listEntries = loadContacts(context);

			if (listEntries == null) {
				return ;
			}
			contacts.clear();
			contacts.addAll(listEntries);

			Collections.sort(contacts);

			MockMSRPChatManager.getInstance().initChatList();

		}

		notifyContactDataChanged();
		Log.finished(TAG, "loadCashedContactList()#finished");



	}


	/**
	 * Names with no database row are skipped; each other name is merged in place or added, then
	 * the list is re-sorted once for the whole batch.
	 */
	public void updateContactsList(Context context,Collection<String> updatedContacts) {
		synchronized (contactMutex) {
			for(String entryStr: updatedContacts) {
				DBContact listEntry = xmppManager.getContact(entryStr);
				if (listEntry != null) {
					updateOrAddContact(listEntry, entryStr);
				}
			}
			Collections.sort(contacts);
		}
		notifyContactDataChanged();

	}

	public void updateAllContacts() {
		// The database read happens before taking contactMutex so that the query does not hold the
		// lock.
		List<DBContact> listEntries = xmppManager.getAllContacts();
		synchronized (contactMutex) {
			for(DBContact listEntry: listEntries) {
				String uri = listEntry.getUserId();
				updateOrAddContact(listEntry, uri);
			}
			Collections.sort(contacts);
		}
		notifyContactDataChanged();
	}

	public XMPPContact getContactForRoom(String roomId) {
		return roomMap.get(roomId);
	}

	private void updateOrAddContact(DBContact listEntry, String uri) {
		Log.d(TAG,"updateOrAddContact");
		// createAddressBook starts true only when the address book is empty and stays true only in
		// the two first-contact cases below. In those cases the whole address book is seeded from
		// the roster once the new contact is in place.
		XMPPContact oldContact = contactsMap.get(uri);
		boolean createAddressBook = addressbook.getContactList().isEmpty();
		if (oldContact == null) {
			// For a new contact this stays true only if the roster was empty too, i.e. this is the
			// very first contact.
			createAddressBook &= (createAddressBook && contacts.isEmpty());
			XMPPContact contact = createContactFromListEntry(listEntry);
			contacts.add(contact);
			contactsMap.put(uri, contact);
		} else {
			// For an existing contact this stays true only when it is the sole roster entry and
			// was a temporary one created by presence.
			createAddressBook &= (contacts.size() == 1 && oldContact.isTemp());
			oldContact.setName(listEntry.getUserName());
			oldContact.setSubscriptionType(listEntry.getType());
			oldContact.setSipUri(listEntry.getSipUri());
			initVCard(oldContact);
			// A temp contact came from presence before its roster row existed; now that the row
			// exists it becomes permanent and is added to a non-empty address book if no entry has
			// its JID.
			if (oldContact.isTemp()) {
				oldContact.setTemp(false);
				ArrayList<ExtendedContact> contactsByJid = addressbook.getContactsByJid(uri);
				if (!addressbook.getContactList().isEmpty()&&(contactsByJid == null || contactsByJid.size() == 0) && addressbook.canUploadAddressBook()
						&& ClientCommonApplication.getInstance().isXmppConnected()) {
					addXmppContactToAdressBook(oldContact, uri, true);
				}
			}
		}
		if (addressbook.getContactList().isEmpty()&&createAddressBook && addressbook.canUploadAddressBook()
				&& getInstance().isXmppConnected()) {
			initializeAddressBookFromXMPPContacts();
		}
	}


	/**
	 * Builds entries for every roster contact without pushing each to the server (edit is false),
	 * then installs the address book through loadAddressbook with an empty favorites group. That
	 * second step pushes only contacts missing from both books.
	 */
	public void initializeAddressBookFromXMPPContacts() {
		synchronized (contactMutex) {
			for (AbstractContact contact : contacts) {
				addXmppContactToAdressBook((XMPPContact)contact, ((XMPPContact)contact).getUri(), false);
			}
		}
		addressbook.setFavorites(new Group());
		loadAddressbook(addressbook);

	}



	/**
	 * The name is copied only when it says more than the JID itself. For "user@host", a name of
	 * "user@host" or "user" is dropped, leaving the address book to fall back to the JID. The SIP
	 * URI comes from the contact and otherwise from its vCard.
	 */
	public void addXmppContactToAdressBook(XMPPContact contact, String uri, boolean edit) {
		final ExtendedContact newContact = new ExtendedContact();
		newContact.addJid(uri);
		String name = contact.getName();
		if (!TextUtils.isEmpty(name) && !name.equals(uri) && !name.equals(StringUtils.parseName(uri)))
			newContact.setName(name);
		String sipPhone = contact.getSipUri();
		ClientCommonApplication app = getInstance();
		if (TextUtils.isEmpty(sipPhone)) {
			XMPPVCard vcard = app.getXmppManager().getEntryCard(uri);
			if (vcard != null) {
				sipPhone = vcard.getSipUri();
			}
		}



		if (!TextUtils.isEmpty(sipPhone))
			newContact.createSipPhone(sipPhone);
		XsiRequestManager xsiRequestManager = app.createXsiRequestManager();
		// An XSI lookup by the JID as an email address can add more fields; an XsiException only
		// skips that step, so the entry is still added.
		try {
			ContactsData contactData = xsiRequestManager.getContactInfoByEmail(uri);
			ContactUtils.populateContactInformation(newContact, contactData);
		} catch (XsiException e) {
			// ignore
		}

		synchronized (contactMutex) {
			addressbook.updateContact(newContact);
		}
		// When edit is true the server update runs on a new thread, so this call returns before
		// the server is updated.
		if (edit) {
			new Thread() {

				@Override
				public void run() {
					xmppManager.editExtendedContact(newContact, addressbook);
				}
			}.start();
		}
	}

	/**
	 * All chats are marked read before the roster is emptied. Listeners then get
	 * onAddressBookLoaded so they can redraw against the fresh empty address book, and only
	 * afterwards are they optionally dropped.
	 */
	public void clearAll(boolean clearListeners) {
		Log.i(TAG, "clearAll()#started");
		MockMSRPChatManager.getInstance().markAllChatsAsRead();
		synchronized (contactMutex) {
			contactsMap.clear();
			contacts.clear();
			addressbook = new Addressbook();
		}

		for (OnContactDataChangedEventListener listener : modificationListeners) {
			listener.onAddressBookLoaded();
		}
		if (clearListeners) {
			modificationListeners.clear();
			contactChangedListeners.clear();
		}

		Log.i(TAG, "clearAll()#finished");
	}

	public List<AbstractContact> getContacts() {

		// While the address book is still in its initial download state the roster is returned as
		// a copy; otherwise the address book's own contact list is returned.
		return (INITIAL_DOWNLOAD_STATE == addressbook.getDownloadState()) ? new ArrayList<AbstractContact>(
				contacts) : addressbook.getContactList();
	}

        /**
         * Case-insensitive prefix match on the whole name or on any word after a space. Example:
         * "smi" matches "John Smith" through " smi".
         */
        public ArrayList<ParticipantData> searchParticipants(String searchString, List<ParticipantData> list) {
                ArrayList<ParticipantData> resultList = new ArrayList<ParticipantData>();
                searchString = searchString.toLowerCase();
                for (ParticipantData participant : list) {
                        String name = participant.getContactName();

                        name = name.toLowerCase();
                        if (!TextUtils.isEmpty(name) && (name.startsWith(searchString) || name.contains(" " + searchString))) {
                                resultList.add(participant);
                        }
                }

                return resultList;
        }

	/**
	 * Applies the same word-prefix rule as searchParticipants to the display names of whatever
	 * getContacts returns.
	 */
	public List<AbstractContact> search(String searchString) {
		List<AbstractContact> searchList = Collections.unmodifiableList(getContacts());

		return search(searchList, searchString);
	}

	private List<AbstractContact> search(List<AbstractContact> searchList, String searchString) {
		List<AbstractContact> resultList = new ArrayList<AbstractContact>();
		searchString = searchString.toLowerCase();
		for (AbstractContact contact : searchList) {
			String name = contact.getDisplayName();

			name = name.toLowerCase();
			if (!TextUtils.isEmpty(name) && (name.startsWith(searchString) || name.contains(" " + searchString))) {
				resultList.add(contact);
			}
		}

		return resultList;
	}

	public List<AbstractContact> getXMPPContacts() {
		return Collections.unmodifiableList(contacts);
	}

	/**
	 * Roster contacts with a matching SIP URI win; only when none match is the address book asked
	 * for a non-XMPP contact with that number. Each roster entry is cast to XMPPContact.
	 */
	public AbstractContact findContactBySipUri(String sipUri) {
		AbstractContact sipContact = null;
		synchronized (contactMutex) {
		if (contacts.size() > 0) {
			List<AbstractContact> list = Collections.unmodifiableList(contacts);
			for (AbstractContact contact : list) {
				if (!TextUtils.isEmpty(((XMPPContact) contact).getSipUri())
						&& sipUri.equals(((XMPPContact) contact).getSipUri())) {
					sipContact = contact;
					break;
				}
			}
		}
		}

		if (sipContact == null) {
			sipContact = addressbook.getNonXmppContactByNumber(sipUri);
		}
		return sipContact;
	}

	/**
	 * The resource part after the first slash is cut off, so "user@host/phone" becomes "user@host"
	 * before the map lookup. Non-XMPPContact values yield null.
	 */
	public XMPPContact findContactByXmppUri(String xmppUri) {
		String uri = xmppUri;
		if (uri.indexOf('/') != -1) {
			uri = uri.substring(0, uri.indexOf('/') == -1 ? uri.length() : uri.indexOf('/'));
		}

		AbstractContact abstractContact = contactsMap.get(uri);
		XMPPContact xmppContact = null;
		if (abstractContact != null && abstractContact instanceof XMPPContact) {
			xmppContact = (XMPPContact) abstractContact;
		}

		return xmppContact;
	}

	/**
	 * The list removal uses the resource-stripped lookup, while the map removal uses uri exactly
	 * as given.
	 */
	public void deleteContact(String uri) {
		synchronized (contactMutex) {
			contacts.remove(findContactByXmppUri(uri));
			contactsMap.remove(uri);
			Collections.sort(contacts);
		}
		notifyContactDataChanged();
	}

	/**
	 * Only the server call is made here; the local roster is changed separately through
	 * deleteContact. Any exception is logged and reported as false.
	 */
	public boolean deleteContactFromServer(Context context, String uri) {
		boolean result;
		try {
			xmppManager.removeContact(uri);

			result = true;
		} catch (Exception e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			result = false;
		}
		return result;
	}



	/**
	 * Returns null when not connected, and each created contact is put into contactsMap as it is
	 * built, under contactMutex.
	 */
	private List<XMPPContact> loadContacts(Context context) {
		Log.started(TAG, "xmppconnect loadContacts()#started");
		ArrayList<DBContact> listEntries = xmppManager.getAllContacts();
		List<XMPPContact> list = null;
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Log.i(TAG, "xmppconnect loadContacts()#    USER hasn't been authenticated");
		} else {
			list = new ArrayList<XMPPContact>();
			if (listEntries != null) {
				for (DBContact listEntry : listEntries) {
					synchronized (contactMutex) {
						XMPPContact contact = createContactFromListEntry(listEntry);
						contactsMap.put(contact.getUri(), contact);
						list.add(contact);
					}

				}
			}
		}

		return list;
	}

	/**
	 * Locks on this manager instance, which is separate from contactMutex. Presence state, status
	 * and note are copied from any existing contact with the same URI so that rebuilding from the
	 * database does not reset what presence already set.
	 */
	public synchronized XMPPContact createContactFromListEntry(DBContact listEntry) {
		Log.d(TAG,"createContactFromListEntry ");
		String displayName = listEntry.getUserName();
		String uri = listEntry.getUserId();
		XMPPContact contact = createContact(uri, displayName);
		contact.setSubscriptionType(listEntry.getType());
		contact.setSipUri(listEntry.getSipUri());
		initVCard(contact);
		XMPPContact oldContact = contactsMap.get(uri);
		if (oldContact != null) {

			contact.setXmppPresenceState(oldContact.getXmppPresenceState());
			contact.setStatus(oldContact.getStatus());
			contact.setNote(oldContact.getNote());

		}
		// A roster contact with no address-book entry for its JID is added and pushed to the
		// server, but only when the book accepts uploads and the session is connected.
		ArrayList<ExtendedContact> contactsByJid = addressbook.getContactsByJid(uri);
		if ((contactsByJid == null || contactsByJid.size() == 0) && addressbook.canUploadAddressBook()
				&& getInstance().isXmppConnected()) {
			addXmppContactToAdressBook(contact, uri, true);
		}

		return contact;
	}

	/**
	 * Runs only when MyRoom is enabled. A call id ending in a digit gets '#' appended, e.g. "1234"
	 * becomes "1234#"; an empty call id is stored unchanged.
	 */
	private void handleMyRoomData(XMPPVCard listEntryCard, XMPPContact contact) {
		Log.d(TAG,"handleMyRoomData");
		if (getInstance().getUCConfiguration().isMyRoomEnabled()){

			String myRoomCallId = listEntryCard.getCallId();
			if (!TextUtils.isEmpty(myRoomCallId) && Character.isDigit(myRoomCallId.charAt(myRoomCallId.length() - 1))) {
				myRoomCallId += '#';
			}
			contact.setMyRoomCallId(myRoomCallId);
			String roomId = listEntryCard.getRoomId();
			contact.setMyRoomId(roomId);
			if (!TextUtils.isEmpty(roomId)){
				roomMap.put(roomId, contact);
			}
		}
	}

	/**
	 * The vCard SIP URI overrides whatever SIP URI the caller set, and a missing vCard leaves the
	 * contact untouched.
	 */
	private void initVCard(XMPPContact contact) {
		if (contact != null) {
			Log.d(TAG,"initVCard "+ contact.getUri());
			XMPPVCard listEntryCard = xmppManager.getEntryCard(contact.getUri());
			if (listEntryCard != null){
				contact.setSipUri(listEntryCard.getSipUri());
				contact.setvCard(listEntryCard);
				handleMyRoomData(listEntryCard,contact);
			}
		}
	}

	private XMPPContact createContact(String uri, String displayName) {
		return ContactUtils.createXMPPContact(uri, displayName);
	}

	/**
	 * Uses the URI as display name because a bare participant has nothing else to show.
	 */
	public XMPPContact createContactFromParticipant(String uri) {
		return createContact(uri, uri);
	}

	public void notifyContactDataChanged() {
		Log.i(TAG, "notifyContactDataChanged()#started");
		for (OnContactDataChangedEventListener listener : modificationListeners) {
			listener.onContactDataChanged();
		}
		Log.i(TAG, "notifyContactDataChanged()#finished");
	}

	public void notifyContactChanged(AbstractContact contact){
		for (OnContactChangedEventListener listener : contactChangedListeners) {
			listener.onContactChanged(contact);
		}
	}

	/**
	 * Null and duplicate listeners are ignored, so each listener is called once per notification.
	 */
	public void addContactModificationListener(OnContactDataChangedEventListener listener) {
		if (listener != null && !modificationListeners.contains(listener)) {
			modificationListeners.add(listener);
		}
	}

	public void removeContactModificationListener(OnContactDataChangedEventListener listener) {
		if (listener != null) {
			modificationListeners.remove(listener);
		}
	}

	public void addContactChangedEventListener(OnContactChangedEventListener listener) {
		Log.i(TAG, "addContactChangedEventListener()#started listener=" + listener);
		if (listener != null && !contactChangedListeners.contains(listener)) {
			contactChangedListeners.add((OnContactChangedEventListener) listener);
		}
		Log.i(TAG, "addContactChangedEventListener()#finished");
	}

	public void removeContactChangedEventListener(OnContactChangedEventListener listener) {
		if (listener != null) {
			contactChangedListeners.remove((OnContactChangedEventListener) listener);
		}
	}

	public void sort() {
		synchronized (contactMutex) {
			Collections.sort(contacts);
		}
		notifyContactDataChanged();
	}

	/**
	 * Packets carrying an error are ignored. An unknown sender gets a new temp contact, which is
	 * added to the roster only after its presence is filled in, keyed by custFrom as given.
	 */
	public void presenceChanged(String custFrom,Presence packet,boolean isMUCSuported) {

		if (packet.getError() == null) {

			XMPPContact temp = new XMPPContact();
			synchronized (contactMutex) {
				XMPPContact contact = contactsMap.get(custFrom);
				if (contact != null) {
					temp = contact;
				}
				else {
					temp.setTemp(true);
				}
				int presenceMode;
				// A missing mode counts as available, and a missing type stays null; both feed
				// getXmppUserPresenceState only when the priority is not one StatusUtils supports.
				if (packet.getMode() == null) {
					presenceMode = Presence.Mode.available.ordinal();
				} else {
					presenceMode = packet.getMode().ordinal();
				}

				String presenceType;
				if (packet.getType() == null) {
					presenceType = null;
				} else {
					presenceType = packet.getType().name();
				}


				temp.setNote(packet.getStatus());
				if (packet.getType() == Presence.Type.unavailable) {
					// CONTACT_STATUS_OFFLINE marks offline; clearPresenceInformation uses the same value.
					temp.setXmppPresenceState(ContactStatus.CONTACT_STATUS_OFFLINE);
				}
				else if (StatusUtils.isSupportedPriority(packet.getPriority())) {
					temp.setXmppPresenceState(packet.getPriority());
				} else {
					temp.setXmppPresenceState(StatusUtils.getXmppUserPresenceState(presenceType, presenceMode));
				}
				// Only the first extension named "geoloc" is used; it is cast to
				// DefaultPacketExtension to build the location.
				Iterator<PacketExtension> iter = packet.getExtensions().iterator();

				while (iter.hasNext())
				{
				    PacketExtension object = iter.next();
				    if (object.getElementName().equals("geoloc")){

				    	GeoLocation geolocation = new GeoLocation((DefaultPacketExtension) object);
						temp.setGeolocation(geolocation);
						break;

				    }
				}
				Log.d(TAG,"presenceChanged for "+custFrom+" to "+ presenceType +" "+ presenceMode);
				// An empty URI means temp is the new object made above, not an existing roster
				// entry.
				if (TextUtils.isEmpty(temp.getUri())) {
					temp.setUri(custFrom);
					contactsMap.put(custFrom, temp);
					contacts.add(temp);
				}
				Collections.sort(contacts);
				// This local list shadows the contacts field; it holds address-book entries for
				// the sender, each marked active only when subscribed and online.
				ArrayList<ExtendedContact> contacts = addressbook.getContactsByJid(custFrom);
				if (contacts != null) {

					for (Iterator<ExtendedContact> iterator = contacts.iterator(); iterator.hasNext();) {
						ExtendedContact extendedContact = iterator.next();
						extendedContact.setActive(temp.isSubscribed() && !temp.isOffline());

					}
				}
				addressbook.sortContacts();
			}

			notifyContactDataChanged();
			notifyContactChanged(temp);

		}
	}

	/**
	 * Listeners hear of the data change before the vCard is re-read, and the per-contact event
	 * follows once the contact holds the new vCard.
	 */
	public void notifyVCardsUpdated(String userId) {
		Log.d(TAG, "notifyVCardsUpdated "+userId);
		notifyContactDataChanged();
		synchronized (contactMutex) {

			XMPPContact contact = contactsMap.get(userId);
			if (contact != null) {
				initVCard(contact);
				notifyContactChanged(contact);

			}
		}
	}

	/**
	 * Requires a non-empty JID list and uses its first JID; the name falls back to that JID when
	 * the display name is empty.
	 */
	public XMPPContact createTempXmppContact(ExtendedContact contact) {
		XMPPContact xmppContact = new XMPPContact();
		xmppContact.setUri(contact.getJidList().get(0));
		if (TextUtils.isEmpty(contact.getDisplayName())) {
			xmppContact.setName(xmppContact.getUri());
		} else {
			xmppContact.setName(contact.getDisplayName());
		}


		return xmppContact;
	}

	/**
	 * First, if the new book accepts uploads, its active flags are synced from the roster and the
	 * server roster is renamed wherever the book's display name differs. The book is then swapped
	 * in.
	 */
	public void loadAddressbook(final Addressbook addressbook) {
		synchronized (contactMutex) {
			if (addressbook.canUploadAddressBook()) {
				for (AbstractContact contact : addressbook.getContactList()) {
					ExtendedContact extContact = (ExtendedContact) contact;
					if(!extContact.getJidList().isEmpty()){
						String jid = extContact.getJidList().get(0);
						XMPPContact xmppContact = contactsMap.get(jid);
						if (xmppContact != null) {
							extContact.setActive(xmppContact.isSubscribed() && !xmppContact.isOffline());
							if (!extContact.getDisplayName().equals(xmppContact.getName())) {
								xmppManager.renameContact(xmppContact.getUri(), extContact.getDisplayName());
							}
						}
					}
				}
			}
			Addressbook oldAddressbook = this.addressbook;
			this.addressbook = addressbook;
			// Roster contacts found in neither the new nor the previous book, that are not temp
			// and with a live session, are added and pushed to the server. Checking the old book
			// stops a contact already added during the download from being pushed twice.
			if (this.addressbook.canUploadAddressBook()) {
				for (AbstractContact contact : contacts) {
					String uri = ((XMPPContact) contact).getUri();
					if (this.addressbook.getContactsByJid(uri) == null
							&& getInstance().isXmppConnected() && !contact.isTemp() && oldAddressbook.getContactsByJid(uri) == null) {
						addXmppContactToAdressBook((XMPPContact) contact, uri, true);

					}
				}
			}
			addressbook.sortContacts();
		}

		for (OnContactDataChangedEventListener listener : modificationListeners) {
			listener.onAddressBookLoaded();
		}

		// A book that cannot be uploaded is still installed, but the user is shown a schema error
		// toast.
		if (!addressbook.canUploadAddressBook()) {
			BackgroundToast.show(getInstance(), getInstance().getString(R.string.address_book_schema_error));
		}
	}

	/**
	 * Every contact is set offline with an empty note, and each gets its own changed event while
	 * contactMutex is held, followed by one data-changed event.
	 */
	public void clearPresenceInformation() {
		synchronized (contactMutex) {
			for (AbstractContact contact : contacts) {
				((XMPPContact) contact).setXmppPresenceState(ContactStatus.CONTACT_STATUS_OFFLINE);
				((XMPPContact) contact).setNote("");
				notifyContactChanged(contact);
			}
			notifyContactDataChanged();
		}
	}

	public Addressbook getAddressbook() {
		return addressbook;
	}

}
