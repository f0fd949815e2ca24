/*
 * Holds a one-to-one XMPP chat entry, type 1, keyed by the given number, with its title taken from
 * the contact's display name when it is built.
 */
package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;

public class SingleChatBean extends ChatBean {

    protected XMPPContact contact;

    public SingleChatBean(String number, XMPPContact buddyInfo) {
        super();
        this.type = 1;
        this.sessionId = number;
        this.title = buddyInfo.getDisplayName();
        this.contact = buddyInfo;
    }

    public XMPPContact getContact() {
        return contact;
    }

    /**
     * The title is not refreshed when the contact changes.
     */
    public void setContact(XMPPContact contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        return "SingleChatBean{" + "parent=" + super.toString() + ", contact=" + contact + '}';
    }

    /**
     * True unless the current chat is a SingleChatBean with the same session id.
     */
    public boolean isDifferentChat() {
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        return !(chatBean != null && chatBean instanceof SingleChatBean
                && this.sessionId.equals(((SingleChatBean) chatBean).getSessionId()));
    }
}
