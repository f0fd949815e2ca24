package com.belrito.xmpp.android.core.contacts;

/**
 * Base of every contact kind shown in the lists (roster, address book, SIP SIMPLE). Subclasses
 * define the order.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractContact implements Comparable {

    protected String name;

    /**
     * Set for address book entries; 0 for the other kinds.
     */
    protected int id;

    public int getId() {
	return id;
    }

    public String getName() {
	return name;
    }

    public abstract String getDisplayName();

    public abstract String getSipUri();

    public abstract boolean hasSipUri();

    /**
     * A temporary contact is one known only from presence, not from the roster or the address
     * book.
     */
    public boolean isTemp() {
	return false;
    }
}
