/*
 * Holds a SIP SIMPLE chat entry, type 3, that tracks typing on both sides, the last activity time,
 * a closed flag and whether sending is allowed. Typing and message events reopen the chat.
 * Stop-typing and message events also restart the inactivity clock, which isInactive checks to
 * close the chat after a timeout. onInviteSend blocks sending until onInviteAnswered.
 */
package com.belrito.android.common.chat;

import com.belrito.android.sipsimple.SipSimpleContact;

public class SipSimpleChatBean extends ChatBean {

    protected SipSimpleContact contact;

    private boolean isUserTyping = false;
    private boolean isBuddyTyping = false;
    private boolean isClosed = false;
    /**
     * Starts at construction time, so a chat with no events closes one timeout after it is
     * created.
     */
    private long lastActivityTimestamp = System.currentTimeMillis();
    private boolean canSend = true;

    public SipSimpleChatBean(String number, SipSimpleContact buddyInfo) {
        super();
        this.type = 3;
        this.sessionId = number;
        this.title = buddyInfo.getDisplayName();
        this.contact = buddyInfo;
    }

    /**
     * Starting to type reopens the chat but does not reset the clock; isInactive ignores the clock
     * while either side is typing.
     */
    public void startUserTyping() {
        isUserTyping = true;
        isClosed = false;
    }

    public void stopUserTyping() {
        isUserTyping = false;
        isClosed = false;
        lastActivityTimestamp = System.currentTimeMillis();
    }

    public void startBuddyTyping() {
        isBuddyTyping = true;
        isClosed = false;
    }

    public void stopBuddyTyping() {
        isBuddyTyping = false;
        isClosed = false;
        lastActivityTimestamp = System.currentTimeMillis();
    }

    public void onMessageSend() {
        isClosed = false;
        lastActivityTimestamp = System.currentTimeMillis();
    }

    public void onMessageReceived() {
        isClosed = false;
        lastActivityTimestamp = System.currentTimeMillis();
    }

    public void closeChat() {
        isClosed = true;
    }

    /**
     * Returns false while either side types or once the chat is closed. Example: activity at 1000,
     * timeout 5000, check at 6000: 5000 >= 5000, so the chat closes and true is returned; the next
     * call returns false because the chat is now closed.
     */
    public boolean isInactive(long currentTimestamp, long closingTimeout) {
        // only reports true at the moment the chat becomes inactive
        boolean inactive = false;
        if (!isBuddyTyping && !isUserTyping && !isClosed) {
            isClosed = (currentTimestamp - lastActivityTimestamp) >= closingTimeout;
            inactive = isClosed;
        }
        return inactive;
    }

    public SipSimpleContact getContact() {
        return contact;
    }

    public void setContact(SipSimpleContact contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        return "SipSimpleChatBean{" + "parent=" + super.toString() + '}';
    }

    public boolean isDifferentChat() {
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        return !(chatBean != null && chatBean instanceof SipSimpleChatBean
                && this.sessionId.equals(((SipSimpleChatBean) chatBean).getSessionId()));
    }

    public boolean canSend() {
        return canSend;
    }

    /**
     * Sending stays blocked from here until onInviteAnswered.
     */
    public void onInviteSend() {
        canSend = false;
    }

    public void onInviteAnswered() {
        canSend = true;
    }
}
