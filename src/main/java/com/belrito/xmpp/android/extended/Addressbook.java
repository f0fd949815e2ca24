/*
 * Holds the address book in memory, maps it to and from the contact_storage XML document, and
 * tracks whether it may be uploaded. parse turns a DOM element into a book and sets its download
 * state, toXML writes contacts and the favourites group back out, and the lookup and update
 * methods edit the list in between. Contact ids link the two halves of the XML: group members
 * refer to contacts by id. Favourite membership is kept in a separate Group that updateContact and
 * removeContact keep in step with each contact's flag.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.PrivateStorageElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The user's address book, kept on the server as a contact_storage document (schema
 * contact_store.xsd). Until a download has finished (or when the stored document does not
 * match the schema) it must not be uploaded, since that would overwrite the server copy.
 */
public class Addressbook implements PrivateStorageElements {

    /**
     * A new book starts in INITIAL_DOWNLOAD_STATE; only parse moves it to DOWNLOADED_STATE or
     * SCHEMA_ERROR_STATE, and only DOWNLOADED_STATE permits upload.
     */
    public static final int INITIAL_DOWNLOAD_STATE = 0;
    public static final int DOWNLOADED_STATE = 1;
    public static final int SCHEMA_ERROR_STATE = 2;

    private static final String SCHEMA_VERSION = "1.0";

    /**
     * Every method casts the entries to ExtendedContact, so any other AbstractContact in this list
     * would make them throw.
     */
    private ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
    private Group favorites = new Group();
    private int downloadState = INITIAL_DOWNLOAD_STATE;

    public ArrayList<AbstractContact> getContactList() {
	return contacts;
    }

    /**
     * The entries holding this JID, or null when there is none.
     */
    public ArrayList<ExtendedContact> getContactsByJid(String jid) {
	ArrayList<ExtendedContact> result = new ArrayList<ExtendedContact>();
	for (AbstractContact c : contacts) {
	    // One JID may appear in several entries, which is why a list is returned.
	    if (((ExtendedContact) c).getJidList().contains(jid)) {
		result.add((ExtendedContact) c);
	    }
	}
	return result.isEmpty() ? null : result;
    }

    public ExtendedContact getContactById(int id) {
	for (AbstractContact c : contacts) {
	    // Ids are assumed unique; the first match is returned.
	    if (((ExtendedContact) c).getId() == id) {
		return (ExtendedContact) c;
	    }
	}
	return null;
    }

    /**
     * An entry without a JID that has this number.
     */
    public ExtendedContact getNonXmppContactByNumber(String number) {
	for (AbstractContact c : contacts) {
	    ExtendedContact ext = (ExtendedContact) c;
	    // Entries with at least one JID are skipped, and a null number matches nothing.
	    if (ext.getJidList().isEmpty()) {
		for (Communication comm : ext.getAllNumbers()) {
		    if (number != null && number.equals(comm.getNumber())) {
			return ext;
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Replaces the entry with the same id, or adds the contact with a new id when its id is 0
     * or unknown. Its favourite flag decides its membership of the favourites.
     */
    public void updateContact(ExtendedContact contact) {
	// An id of 0 is never looked up, so it always takes the adding branch.
	ExtendedContact old = contact.getId() == 0 ? null : getContactById(contact.getId());
	if (old != null) {
	    // The replacement keeps the old entry's position; the list is not resorted here.
	    contacts.set(contacts.indexOf(old), contact);
	} else {
	    if (contact.getId() == 0) {
		// The new id is one above the highest in use: with ids 3 and 7 it becomes 8, and in an
		// empty book 1. A nonzero unknown id is kept as it is.
		int max = 0;
		for (AbstractContact c : contacts) {
		    max = Math.max(max, ((ExtendedContact) c).getId());
		}
		contact.setId(max + 1);
	    }
	    contacts.add(contact);
	}
	// Membership follows the flag on every call, so clearing the flag and updating removes the
	// contact from the favourites.
	if (contact.isFavorite()) {
	    favorites.addContact(contact);
	} else {
	    favorites.removeContact(contact);
	}
    }

    public void removeContact(ExtendedContact contact) {
	ExtendedContact old = getContactById(contact.getId());
	// The stored object with the same id is removed; when none exists, the argument itself is
	// removed by equality.
	contacts.remove(old != null ? old : contact);
	favorites.removeContact(contact);
    }

    public Group getFavorites() {
	return favorites;
    }

    public void setFavorites(Group favorites) {
	this.favorites = favorites;
    }

    public boolean canUploadAddressBook() {
	return downloadState == DOWNLOADED_STATE;
    }

    public int getDownloadState() {
	return downloadState;
    }

    @SuppressWarnings("unchecked")
    public void sortContacts() {
	// The raw cast lets Collections.sort use the elements' natural ordering.
	Collections.sort((ArrayList) contacts);
    }

    public String toXML() {
	StringBuilder b = new StringBuilder();
	// The root carries the namespace, the XSI schema location and the schema version that a
	// download expects.
	b.append("<" + TAG_CONTACT_STORAGE + " " + ATTRIBUTE_XMLNS + "=\"" + NAMESPACE + "\" "
		+ ATTRIBUTE_XMLNS_XSI + "=\"" + VALUE_XMLNS_XSI + "\" "
		+ ATTRIBUTE_XSI_NONAMESPACESCHEMALOCATION + "=\""
		+ VALUE_XSI_NONAMESPACESCHEMALOCATION + "\" " + ATTRIBUTE_SCHEMA_VERSION + "=\""
		+ SCHEMA_VERSION + "\"><" + TAG_CONTACTS + ">");
	for (AbstractContact c : contacts) {
	    ExtendedContact e = (ExtendedContact) c;
	    b.append("<" + TAG_CONTACT + " " + ATTRIBUTE_ID + "=\"" + e.getId() + "\"");
	    if (e.getType() != null) {
		b.append(" " + ATTRIBUTE_TYPE + "=\"" + StringUtils.escapeForXML(e.getType())
			+ "\"");
	    }
	    b.append(">");
	    // tag omits null or empty values, so absent names write no element.
	    tag(b, TAG_DISPLAY_NAME, e.getName());
	    tag(b, TAG_FIRST_NAME, e.getFirstName());
	    tag(b, TAG_LAST_NAME, e.getLastName());
	    // JIDs are written as communication elements of type VALUE_JID, the form parse reads back
	    // into the JID list.
	    for (String jid : e.getJidList()) {
		b.append("<" + TAG_COMMUNICATION + " " + ATTRIBUTE_TYPE + "=\"" + VALUE_JID + "\">"
			+ StringUtils.escapeForXML(jid) + "</" + TAG_COMMUNICATION + ">");
	    }
	    for (Communication comm : e.getAllNumbers()) {
		b.append("<" + TAG_COMMUNICATION + " " + ATTRIBUTE_TYPE + "=\""
			+ StringUtils.escapeForXML(comm.getType()) + "\"");
		// Every number equal to the default number is flagged, so two entries with the same number
		// would both carry default="true".
		if (comm.getNumber() != null && comm.getNumber().equals(e.getDefaultNumber())) {
		    b.append(" " + ATTRIBUTE_DEFAULT + "=\"true\"");
		}
		if (comm.getPinOne() != null) {
		    b.append(" " + ATTRIBUTE_PIN_ONE + "=\""
			    + StringUtils.escapeForXML(comm.getPinOne()) + "\"");
		}
		if (comm.getPinTwo() != null) {
		    b.append(" " + ATTRIBUTE_PIN_TWO + "=\""
			    + StringUtils.escapeForXML(comm.getPinTwo()) + "\"");
		}
		b.append(">" + StringUtils.escapeForXML(comm.getNumber()) + "</" + TAG_COMMUNICATION
			+ ">");
	    }
	    tag(b, TAG_EMAIL, e.getEmail());
	    tag(b, TAG_WEB, e.getWeb());
	    tag(b, TAG_STREET, e.getAddress());
	    b.append("</" + TAG_CONTACT + ">");
	}
	// The favourites group is always written, even with no members, and its members are referenced
	// only by id.
	b.append("</" + TAG_CONTACTS + "><" + TAG_GROUPS + "><" + TAG_GROUP + " " + ATTRIBUTE_TYPE
		+ "=\"" + TAG_FAVOURITE + "\" " + ATTRIBUTE_DISPLAY_NAME + "=\""
		+ StringUtils.escapeForXML(favorites.getName()) + "\">");
	for (ExtendedContact e : favorites.getContacts()) {
	    b.append("<" + TAG_MEMBER + " " + ATTRIBUTE_ID + "=\"" + e.getId() + "\"/>");
	}
	b.append("</" + TAG_GROUP + "></" + TAG_GROUPS + "></" + TAG_CONTACT_STORAGE + ">");
	return b.toString();
    }

    /**
     * Reads a contact_storage element. One that does not match the schema gives an empty
     * address book in SCHEMA_ERROR_STATE; null (nothing stored yet) an empty one.
     */
    static Addressbook parse(Element root) {
	Addressbook book = new Addressbook();
	// The state is set before the null check, so a missing document gives an empty book that may
	// be uploaded.
	book.downloadState = DOWNLOADED_STATE;
	if (root == null) {
	    return book;
	}
	try {
	    // A wrong root name or namespace throws into the catch below and yields the schema error
	    // state.
	    if (!TAG_CONTACT_STORAGE.equals(root.getLocalName())
		    || !NAMESPACE.equals(root.getNamespaceURI())) {
		throw new IllegalArgumentException(root.getTagName());
	    }
	    HashMap<String, ExtendedContact> byId = new HashMap<String, ExtendedContact>();
	    // Contact elements are matched at any depth, in document order.
	    NodeList list = root.getElementsByTagNameNS(NAMESPACE, TAG_CONTACT);
	    for (int i = 0; i < list.getLength(); i++) {
		Element el = (Element) list.item(i);
		ExtendedContact c = new ExtendedContact();
		// A missing or non-numeric id throws NumberFormatException, which rejects the whole
		// document.
		c.setId(Integer.parseInt(el.getAttribute(ATTRIBUTE_ID)));
		if (el.hasAttribute(ATTRIBUTE_TYPE)) {
		    c.setType(el.getAttribute(ATTRIBUTE_TYPE));
		}
		// Only direct children are read; text and whitespace nodes are skipped.
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
		    if (!(n instanceof Element)) {
			continue;
		    }
		    Element child = (Element) n;
		    String tag = child.getLocalName(), text = child.getTextContent();
		    if (TAG_DISPLAY_NAME.equals(tag)) {
			c.setName(text);
		    } else if (TAG_FIRST_NAME.equals(tag)) {
			c.setFirstName(text);
		    } else if (TAG_LAST_NAME.equals(tag)) {
			c.setLastName(text);
		    } else if (TAG_EMAIL.equals(tag)) {
			c.setEmail(text);
		    } else if (TAG_WEB.equals(tag)) {
			c.setWeb(text);
		    } else if (TAG_STREET.equals(tag)) {
			c.setAddress(text);
		    } else if (TAG_COMMUNICATION.equals(tag)) {
			String type = child.getAttribute(ATTRIBUTE_TYPE);
			if (VALUE_JID.equals(type)) {
			    c.addJid(text);
			} else {
			    c.addCommunication(new Communication(type, text,
				    attr(child, ATTRIBUTE_PIN_ONE), attr(child, ATTRIBUTE_PIN_TWO)));
			    if ("true".equals(child.getAttribute(ATTRIBUTE_DEFAULT))) {
				c.setDefaultNumber(text);
			    }
			}
		    } else {
			// Any unknown child element rejects the whole document, so an upload cannot drop data
			// this code does not understand.
			throw new IllegalArgumentException(tag);
		    }
		}
		// With duplicate ids, both contacts are listed but the later one wins in the map used for
		// group members.
		byId.put(Integer.toString(c.getId()), c);
		book.contacts.add(c);
	    }
	    NodeList members = root.getElementsByTagNameNS(NAMESPACE, TAG_MEMBER);
	    for (int i = 0; i < members.getLength(); i++) {
		// Member ids that match no contact are ignored.
		ExtendedContact c = byId.get(((Element) members.item(i)).getAttribute(ATTRIBUTE_ID));
		if (c != null) {
		    c.setFavorite(true);
		    book.favorites.addContact(c);
		}
	    }
	    book.sortContacts();
	} catch (Exception e) {
	    // Any failure discards what was already parsed and returns an empty book that must not be
	    // uploaded.
	    book = new Addressbook();
	    book.downloadState = SCHEMA_ERROR_STATE;
	}
	return book;
    }

    private static String attr(Element el, String name) {
	// DOM getAttribute returns an empty string for a missing attribute, so presence is checked to
	// get null instead.
	return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    private static void tag(StringBuilder b, String tag, String value) {
	if (!TextUtils.isEmpty(value)) {
	    b.append("<" + tag + ">" + StringUtils.escapeForXML(value) + "</" + tag + ">");
	}
    }
}
