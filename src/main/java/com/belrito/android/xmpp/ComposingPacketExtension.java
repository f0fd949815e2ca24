/*
 * Fixes the chat state of a ChatStateExtension to composing, so a new instance needs no argument.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * XEP-0085 &lt;composing/&gt;: the user is typing.
 */
public class ComposingPacketExtension extends ChatStateExtension {

    public ComposingPacketExtension() {
        super(ChatState.composing);
    }
}
