package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Contacts of a search: the directory (enterprise) ones, with the total the server reported for
 * the search, and the local ones.
 */
public class ContactsData {

	private ArrayList<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> localContacts = new ArrayList<ContactInfo>();
	private int totalAvailableRecords;

	public ArrayList<ContactInfo> getEnterpriseContacts() {
		return enterpriseContacts;
	}

	public void setEnterpriseContacts(ArrayList<ContactInfo> enterpriseContacts) {
		this.enterpriseContacts = enterpriseContacts;
	}

	/**
	 * A fresh empty list is set, so a list handed out before is left as it was.
	 */
	public void clearEnterpriseContacts() {
		enterpriseContacts = new ArrayList<ContactInfo>();
	}

	public ArrayList<ContactInfo> getLocalContacts() {
		return localContacts;
	}

	public void setLocalContacts(ArrayList<ContactInfo> localContacts) {
		this.localContacts = localContacts;
	}

	/**
	 * A new list with the local contacts followed by the directory ones.
	 */
	public ArrayList<ContactInfo> getAllContacts() {
		ArrayList<ContactInfo> all = new ArrayList<ContactInfo>();
		if (localContacts != null) {
			all.addAll(localContacts);
		}
		if (enterpriseContacts != null) {
			all.addAll(enterpriseContacts);
		}
		return all;
	}

	/**
	 * Sorts the directory contacts by display name.
	 */
	public void sortEntContacts() {
		if (enterpriseContacts != null) {
			Collections.sort(enterpriseContacts);
		}
	}

	public int getTotalAvailableRecords() {
		return totalAvailableRecords;
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		this.totalAvailableRecords = totalAvailableRecords;
	}
}
