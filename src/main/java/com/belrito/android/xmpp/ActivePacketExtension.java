package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * XEP-0085 &lt;active/&gt;: the user stopped typing. Smackx registers the chat-state providers
 * (META-INF/smack.providers), so incoming ones are parsed as ChatStateExtension.
 */
public class ActivePacketExtension extends ChatStateExtension {

    public ActivePacketExtension() {
        super(ChatState.active);
    }
}
