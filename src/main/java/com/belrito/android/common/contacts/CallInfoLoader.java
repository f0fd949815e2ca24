/*
 * Resolves a display name for a call's SIP URI and writes it into a ContactInfo. extractInfoForUri
 * fills the info at once with the URI and its partially stripped form. A background thread then
 * tries the XSI enterprise directory, a SIP SIMPLE or XMPP contact, and local contacts by number
 * and then by URI, falling back to the stripped URI. Finally it overwrites the info and calls the
 * listener.
 */
package com.belrito.android.common.contacts;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallInfoLoader {

	private static final String TAG = Log.getTagClient(CallInfoLoader.class);
	/**
	 * Read once from the application's string resources when the class is first loaded; it stands
	 * in for an empty number and is compared with equals in the lookup thread.
	 */
	private static final String ANONYMOUS = ClientCommonApplication
			.getInstance().getString(R.string.anonymous);

	public void extractInfoForUri(final ContactInfo info, final String uri,
			final CallInfoUpdateListener listener) {

		final String number = removeCountryPrefixIfNeeded(ContactUtils
				.getContactIndenty(uri));

		Log.v(TAG, "[lookup] extract info for number: " + number);

		String numberObj = number;
		if (TextUtils.isEmpty(numberObj)) {
			numberObj = ANONYMOUS;
		}

		info.setNumber(uri);
		info.setDisplayName(SipSimpleUtils.partialStripSipUri(uri));
		// The info already holds usable values at this point, so a caller can show it before the
		// lookup finishes; the listener, if given, runs on the new background thread.
		extractInfoFromContacts(info, numberObj, uri, listener);
	}

	private void extractInfoFromContacts(final ContactInfo info,
			final String number, final String uri,
			final CallInfoUpdateListener listener) {
		new Thread() {

			@Override
			public void run() {

				String fullName = getNameFromXsiDirectory(number);

				// For the anonymous marker or a FAC number no contact lookup runs, so only the XSI
				// result is kept, which is the empty string when the directory found nothing.
				if (!ANONYMOUS.equals(number)
						&& !CallHelper.isFACNumber(number)) {
					AbstractContact contact;
					if (ClientCommonApplication.getInstance()
							.getSipSimpleManager().isExistingContact(uri)) {
						contact = ClientCommonApplication.getInstance()
								.getSipSimpleManager().getSipSimpleContact(uri);
					} else {
						contact = ClientCommonApplication.getInstance()
								.getXmppContactManager()
								.findContactBySipUri(uri);
					}
					// A non-empty contact display name overrides the XSI name, and local contacts
					// are consulted only when both are empty.
					if (contact != null
							&& !TextUtils.isEmpty(contact.getDisplayName())) {
						fullName = contact.getDisplayName();
					}
					if (TextUtils.isEmpty(fullName)) {
						LocalContactsManager cManager = LocalContactsManager
								.getInstance(ClientCommonApplication
										.getInstance());
						fullName = cManager.getContactNameByPhone(number);
						if (TextUtils.isEmpty(fullName)) {
							fullName = cManager.getContactNameByPhone(uri);
							if (TextUtils.isEmpty(fullName)) {
								fullName = SipSimpleUtils
										.partialStripSipUri(uri);
							}
						}
					}
				}

				info.setNumber(uri);
				info.setDisplayName(fullName);

				Log.v(TAG, "[lookup] info extarcted: number: " + number
						+ " name: " + fullName);

				if (listener != null) {
					listener.onCallInfoUpdated();
				}
			}
		}.start();

	}

	/**
	 * Parses with US as the default region and, if that is not a valid number, retries with a
	 * leading plus so that digits starting with a country code are read as international. For
	 * example, if '44...' is invalid as a US number but '+44...' is valid, the national
	 * significant number without the 44 is returned. If neither parse is valid, or parsing throws,
	 * the input comes back unchanged.
	 */
	private String removeCountryPrefixIfNeeded(String number) {
		PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
		boolean hasValidNumber = true;
		try {
			phoneUtils.parse(number, "US", pn);
			if (!phoneUtils.isValidNumber(pn)) {
				pn.clear();
				phoneUtils.parse("+" + number, "US", pn);
				if (!phoneUtils.isValidNumber(pn)) {
					hasValidNumber = false;
				}
			}
		} catch (NumberParseException e) {
			hasValidNumber = false;
		}
		if (hasValidNumber) {
			try {
				number = phoneUtils.getNationalSignificantNumber(pn);
			} catch (Throwable e) {
				Log.e(TAG, "number can't be parsed", e);
			}
		}
		return number;
	}

	/**
	 * Returns the first enterprise contact's display name, or the empty string when no data, an
	 * empty list or an XsiException comes back.
	 */
	private String getNameFromXsiDirectory(final String number) {
		Log.v(TAG, "[lookup] xsi search for name");
		String contactName = "";
		final ClientCommonApplication app = ClientCommonApplication
				.getInstance();
		try {
			final ContactsData contactData = app.createXsiRequestManager()
					.getContactInfoByNumber(number);
			if (contactData != null) {
				final ArrayList<ContactInfo> contactList = contactData
						.getEnterpriseContacts();
				if (contactList != null && !contactList.isEmpty()) {
					contactName = contactData.getEnterpriseContacts().get(0)
							.getDisplayName();
				}
			}
		} catch (XsiException e) {
		}
		return contactName;
	}

}
