package com.belrito.xmpp.android.extended;

import java.util.ArrayList;

/**
 * A group of address book entries; the address book keeps one, the favourites.
 */
public class Group {

    private String name;
    private ArrayList<ExtendedContact> contacts = new ArrayList<ExtendedContact>();

    public Group() {
	this("favourites");
    }

    public Group(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public ArrayList<ExtendedContact> getContacts() {
	return contacts;
    }

    /**
     * A contact is held once, found by its id.
     */
    public void addContact(ExtendedContact contact) {
	removeContact(contact);
	contacts.add(contact);
    }

    public void removeContact(ExtendedContact contact) {
	for (int i = contacts.size() - 1; i >= 0; i--) {
	    ExtendedContact c = contacts.get(i);
	    if (c == contact || (c.getId() != 0 && c.getId() == contact.getId())) {
		contacts.remove(i);
	    }
	}
    }
}
