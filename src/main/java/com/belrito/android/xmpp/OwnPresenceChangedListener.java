package com.belrito.android.xmpp;

/**
 * Called after the user's own status or message changed.
 */
public interface OwnPresenceChangedListener {

    void onPresenceChanged();
}
