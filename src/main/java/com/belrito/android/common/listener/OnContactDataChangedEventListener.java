package com.belrito.android.common.listener;

/**
 * Told when the contact list changed, and when a new address book was loaded.
 */
public interface OnContactDataChangedEventListener {

    void onContactDataChanged();

    void onAddressBookLoaded();
}
