package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

/**
 * Roster listener that is also told whether the sender's client supports group chat.
 */
public interface RosterListenerEx extends RosterListener {

    void presenceChanged(Presence presence, boolean groupChatIsSupported);
}
