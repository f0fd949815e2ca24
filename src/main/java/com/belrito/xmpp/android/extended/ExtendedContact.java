/*
 * Holds one address-book entry: its names, JIDs and phone numbers, with the numbers kept in seven
 * lists by kind. Numbers come in three ways: as ready Communication objects through the add
 * methods, through addCommunication, which picks the list by the number's type string, or as raw
 * strings through the create methods, which wrap them with the matching type constant.
 * getAllNumbers sets the priority order: work, mobile, extension, home, SIP, conference, other.
 * getPriorityNumber and, through it, getDisplayName depend on that order. The list getters return
 * the live lists, so changes made through them show up in this contact.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.PrivateStorageElements;

import java.util.ArrayList;

/**
 * An entry of the address book: names, JIDs, numbers by kind, e-mail, web and address. Id 0
 * means not yet stored in an address book.
 */
public class ExtendedContact extends AbstractContact implements PrivateStorageElements {

    private String firstName;
    private String lastName;
    private ArrayList<String> jidList = new ArrayList<String>();
    private String web;
    private String address;
    private String email;
    private String type;
    private String defaultNumber;
    private boolean favorite;
    private boolean active;
    private ArrayList<Communication> confList = new ArrayList<Communication>();
    private ArrayList<Communication> homeList = new ArrayList<Communication>();
    private ArrayList<Communication> workList = new ArrayList<Communication>();
    private ArrayList<Communication> mobileList = new ArrayList<Communication>();
    private ArrayList<Communication> extList = new ArrayList<Communication>();
    private ArrayList<Communication> sipList = new ArrayList<Communication>();
    private ArrayList<Communication> otherList = new ArrayList<Communication>();

    public void setId(int id) {
	this.id = id;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getFirstName() {
	return firstName;
    }

    public void setFirstName(String firstName) {
	this.firstName = firstName;
    }

    public String getLastName() {
	return lastName;
    }

    public void setLastName(String lastName) {
	this.lastName = lastName;
    }

    /**
     * The name, else first and last name, else the first JID, else the priority number.
     */
    @Override
    public String getDisplayName() {
	if (!TextUtils.isEmpty(name)) {
	    return name;
	}
	// Null parts become empty before the trim, so a first name "Ann" alone gives "Ann" and not
	// "Ann null" or a trailing space. With both parts null the result is "", so the method falls
	// through to the next choice.
	String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? ""
		: lastName)).trim();
	if (full.length() > 0) {
	    return full;
	}
	// The first JID is the earliest one added that is still in the list.
	if (!jidList.isEmpty()) {
	    return jidList.get(0);
	}
	// getPriorityNumber can return null; it is mapped to "" so that compareTo never calls
	// compareToIgnoreCase on null.
	String number = getPriorityNumber();
	return number == null ? "" : number;
    }

    public ArrayList<String> getJidList() {
	return jidList;
    }

    public void addJid(String jid) {
	// contains uses String.equals, so a JID added twice is stored once; the test is
	// case-sensitive, so "A@x" and "a@x" are both kept.
	if (!jidList.contains(jid)) {
	    jidList.add(jid);
	}
    }

    public String getWeb() {
	return web;
    }

    public void setWeb(String web) {
	this.web = web;
    }

    public String getAddress() {
	return address;
    }

    public void setAddress(String address) {
	this.address = address;
    }

    public String getEmail() {
	return email;
    }

    public void setEmail(String email) {
	this.email = email;
    }

    public String getType() {
	return type;
    }

    public void setType(String type) {
	this.type = type;
    }

    public String getDefaultNumber() {
	return defaultNumber;
    }

    public void setDefaultNumber(String defaultNumber) {
	this.defaultNumber = defaultNumber;
    }

    public boolean isFavorite() {
	return favorite;
    }

    public void setFavorite(boolean favorite) {
	this.favorite = favorite;
    }

    public boolean isActive() {
	return active;
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    /**
     * The default number, else the first of work, mobile, extension, home, SIP, conference and
     * other numbers, in dialable form; null when there is none.
     */
    public String getPriorityNumber() {
	// isEmpty treats "" like null, so an empty default number falls through to the lists.
	if (!TextUtils.isEmpty(defaultNumber)) {
	    return defaultNumber;
	}
	ArrayList<Communication> all = getAllNumbers();
	// Example: with no default number, one mobile number and one home number, the mobile one is
	// returned, because the work list is empty and mobile comes before home. The result is the
	// dialable form, not the raw number.
	return all.isEmpty() ? null : all.get(0).getNumberToBeDialed();
    }

    public ArrayList<Communication> getAllNumbers() {
	// A fresh list is built on each call, so adding to it changes none of the contact's lists; its
	// Communication objects are the same ones the contact holds.
	ArrayList<Communication> all = new ArrayList<Communication>();
	all.addAll(workList);
	all.addAll(mobileList);
	all.addAll(extList);
	all.addAll(homeList);
	all.addAll(sipList);
	all.addAll(confList);
	all.addAll(otherList);
	return all;
    }

    @Override
    public String getSipUri() {
	// Unlike getPriorityNumber, this returns the raw number of the first SIP entry, not its
	// dialable form.
	return sipList.isEmpty() ? null : sipList.get(0).getNumber();
    }

    @Override
    public boolean hasSipUri() {
	// isEmpty covers both cases: no SIP entry (null) and a first SIP entry with an empty number.
	return !TextUtils.isEmpty(getSipUri());
    }

    public ArrayList<Communication> getConfNumberList() {
	return confList;
    }

    public ArrayList<Communication> getHomePhoneList() {
	return homeList;
    }

    public ArrayList<Communication> getWorkPhoneList() {
	return workList;
    }

    public ArrayList<Communication> getMobilePhoneList() {
	return mobileList;
    }

    public ArrayList<Communication> getExtNumberList() {
	return extList;
    }

    public ArrayList<Communication> getSipPhoneList() {
	return sipList;
    }

    public ArrayList<Communication> getOtherNumberList() {
	return otherList;
    }

    public void addWorkPhone(Communication c) {
	workList.add(c);
    }

    public void addMobilePhone(Communication c) {
	mobileList.add(c);
    }

    public void addHomePhone(Communication c) {
	homeList.add(c);
    }

    public void addExtPhone(Communication c) {
	extList.add(c);
    }

    public void addSipPhone(Communication c) {
	sipList.add(c);
    }

    public void addConfNumber(Communication c) {
	confList.add(c);
    }

    public void addOtherPhone(Communication c) {
	otherList.add(c);
    }

    public void createHomePhone(String number) {
	// Only conference numbers carry the two PINs; every other create method passes null for both.
	homeList.add(new Communication(VALUE_HOME_PHONE, number, null, null));
    }

    public void createWorkPhone(String number) {
	workList.add(new Communication(VALUE_WORK_PHONE, number, null, null));
    }

    public void createMobilePhone(String number) {
	mobileList.add(new Communication(VALUE_MOBILE_PHONE, number, null, null));
    }

    public void createExtension(String number) {
	extList.add(new Communication(VALUE_EXTENSION_NUMBER, number, null, null));
    }

    public void createSipPhone(String number) {
	sipList.add(new Communication(VALUE_SIP, number, null, null));
    }

    public void createConfNumber(String number, String pinOne, String pinTwo) {
	confList.add(new Communication(VALUE_CONFERENCE_NUMBER, number, pinOne, pinTwo));
    }

    public void editWorkPhone(int index, String number) throws EditFailedException {
	edit(workList, index, number);
    }

    public void editExtPhone(int index, String number) throws EditFailedException {
	edit(extList, index, number);
    }

    public void editMobilePhone(int index, String number) throws EditFailedException {
	edit(mobileList, index, number);
    }

    private static void edit(ArrayList<Communication> list, int index, String number)
	    throws EditFailedException {
	// The range check turns a bad index into the checked EditFailedException instead of an
	// IndexOutOfBoundsException. For example, index 1 on a one-entry work list fails with "no
	// number at 1".
	if (index < 0 || index >= list.size()) {
	    throw new EditFailedException("no number at " + index);
	}
	// The number is changed in place; the entry keeps its type and its position in the list.
	list.get(index).setNumber(number);
    }

    /**
     * Adds a parsed number to the list of its type.
     */
    void addCommunication(Communication c) {
	// equals is called on the constants, so a null type does not throw; it matches no branch and
	// ends up in otherList.
	String t = c.getType();
	if (VALUE_HOME_PHONE.equals(t)) {
	    homeList.add(c);
	} else if (VALUE_WORK_PHONE.equals(t)) {
	    workList.add(c);
	} else if (VALUE_MOBILE_PHONE.equals(t)) {
	    mobileList.add(c);
	} else if (VALUE_EXTENSION_NUMBER.equals(t)) {
	    extList.add(c);
	} else if (VALUE_SIP.equals(t)) {
	    sipList.add(c);
	} else if (VALUE_CONFERENCE_NUMBER.equals(t)) {
	    confList.add(c);
	} else {
	    otherList.add(c);
	}
    }

    /**
     * By display name, ignoring case.
     */
    public int compareTo(Object o) {
	// Anything that is not an AbstractContact, null included, makes this contact compare as
	// greater.
	if (!(o instanceof AbstractContact)) {
	    return 1;
	}
	return getDisplayName().compareToIgnoreCase(((AbstractContact) o).getDisplayName());
    }
}
