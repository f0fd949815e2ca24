package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Told when the data or presence of one contact changed.
 */
public interface OnContactChangedEventListener {

    void onContactChanged(AbstractContact contact);
}
