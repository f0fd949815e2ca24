/*
 * Contact model built from a SipSimpleContactData entry or from a bare user id. It holds uri,
 * presence, numeric status, note, list type and an avatar drawable. updatePresence replaces the
 * presence and recomputes status through StatusUtils, so status follows presence mode. Identity is
 * the uri alone: equals, hashCode and the zero case of compareTo all rely on it. Otherwise
 * ordering puts higher status first, then sorts by name or uri.
 */
package com.belrito.android.sipsimple;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.util.StatusUtils;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;

/**
 * Represents a sip simple contact.
 * 
 *
 */
public class SipSimpleContact extends AbstractContact {
	/**
	 * The userId constructor assigns UNKNOWN; the data constructor copies the subscription string
	 * unchanged.
	 */
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_UNKNOWN = "unknown";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_NONE = "none";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_FROM = "from";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_TO = "to";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_BOTH = "both";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_REMOVE = "remove";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_BLOCKED = "blocked";
	public static final String CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_FAILED = "failed";
	
	protected String uri;
	protected String sipUri;
	protected String subscriptionType;
	protected SipSimplePresence sipSimplePresence;
	protected String note;
	/**
	 * Numeric status mapped from presence mode; compareTo orders by it and isOffline tests it.
	 */
	protected int status; 
	protected int contactListType;
	private Drawable avatarDrawable;

	/**
	 * Constructor
	 */
	public SipSimpleContact() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param data
	 */
	public SipSimpleContact(SipSimpleContactData data) {
		// uri and sipUri both come from the user id. The avatar drawable is built from the avatar
		// string, keyed by sipUri.
		uri = data.getUserId();
		sipUri = data.getUserId();	
		subscriptionType = data.getSubscriptionType();
		name = data.getUserName();
		sipSimplePresence = new SipSimplePresence(data);
		note = data.getFreeText();
		contactListType = data.getContactListType();
		setStatus(StatusUtils.getSipSimpleContactStatus(sipSimplePresence.getPresenceMode()));
		avatarDrawable = ClientCommonApplication.getInstance().getSipSimpleManager().createDrawableFromString(data.getAvatar(), sipUri);
	}

	/**
	 * Constructor
	 * 
	 * @param userId
	 */
	public SipSimpleContact(String userId) {
		// Presence and avatar stay null here, so getPresence returns null for such a contact.
		uri = userId;
		sipUri = userId;
		subscriptionType = CONTACT_SIP_SIMPLE_SUBSCRIPTIONTYPE_UNKNOWN;
	}
	
	@Override
	public String getDisplayName() {
		// An empty or null name falls back to the uri as partially stripped by SipSimpleUtils.
		return TextUtils.isEmpty(name) ? SipSimpleUtils.partialStripSipUri(uri) : name;
	}

	/**
	 * Updates the presence status of the contact
	 * @param sipSimplePresence
	 */
	public void updatePresence(SipSimplePresence sipSimplePresence) {
		this.sipSimplePresence = sipSimplePresence;
		setStatus(StatusUtils.getSipSimpleContactStatus(sipSimplePresence.getPresenceMode()));
	}

	/**
	 * Returns the presence status of the contact.
	 * @return
	 */
	public SipSimplePresence getPresence() {
		return sipSimplePresence;
	}
	
	/**
	 * Returns the avatar of the contact.
	 * @return
	 */
	public Drawable getAvatarDrawable() {
	    return avatarDrawable;
	}
	
	/**
	 * Sets the status of the contacts.
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns the uri of the contact.
	 * 
	 * @return
	 */
	public String getUri() {
		return uri;
	}
	
	@Override
	public int compareTo(Object o) {
		// Stays 1 for a non-SipSimpleContact, and also when this status is lower; a higher status
		// returns -1 so it sorts first.
		int result = 1;
		if (o instanceof SipSimpleContact) {
			 SipSimpleContact c = (SipSimpleContact) o;
			 if (uri != null && uri.equals(c.uri)) {
				 result = 0; 
			 } else if (status == c.status) {
				 String name1 = name != null ? name : uri;
				 String name2 = c.name != null ? c.name : c.uri;
				 result = name1.compareToIgnoreCase(name2);
				 
				 // Names that differ only by case, such as "Bob" and "bob", are ordered
				 // case-sensitively so they do not tie.
				 if (result == 0) {
					 result = name1.compareTo(name2);
				 }
			 } else if (status > c.status) {
				 result = -1;
			 }
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (this == o) {
			result = true;
		} else if (!(o instanceof SipSimpleContact)) {
			result = false;
		} else {
			SipSimpleContact other = (SipSimpleContact)o;
			result = isFieldEqual(uri, other.uri);
		}
		return result;
	}
	
	@Override
    public int hashCode() {
		final int prime = 31;
		int result = 71;
		// Hashes uri alone, matching equals; null hashes like an empty uri.
		result = prime * result + (TextUtils.isEmpty(uri) ? 0 : uri.hashCode());
		
		return result;
    }

	@Override
	public String getSipUri() {
		return sipUri;
	}
	
	public boolean isOffline() {
		// Offline only when status is exactly CONTACT_STATUS_OFFLINE.
		return status == ContactStatus.CONTACT_STATUS_OFFLINE;
	}
	
	/**
	 * Null and "" count as equal to each other; a non-empty value must match exactly, so "a"
	 * versus null is false.
	 */
	private boolean isFieldEqual(final String thisField, final String otherField) {
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) || (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}

	@Override
	public boolean hasSipUri() {
		// False for both null and empty sipUri.
		return TextUtils.isEmpty(sipUri) ? false : true;
	}

	public int getContactListType() {
		return contactListType;
	}

	public void setContactListType(int contactListType) {
		this.contactListType = contactListType;
	}
}
