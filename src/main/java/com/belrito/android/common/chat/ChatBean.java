package com.belrito.android.common.chat;

import java.util.Date;

import org.jivesoftware.smack.Chat;

/**
 *  This class is used to keep chat data.
 */
public abstract class ChatBean implements Comparable<ChatBean>{
    /**
     * Defaults to SINGLE_CHAT; subclasses may set GROUP_CHAT or SIPSIMPLE_CHAT.
     */
    protected int type = SINGLE_CHAT;
    protected String sessionId;
    protected Date lastMessageTime;
    protected String title;
    protected int newMessageCount = 0;
    
    private String lastMessage;
    private Chat chat;
    
    public static final int SINGLE_CHAT = 1;
    public static final int GROUP_CHAT = 2;
    public static final int SIPSIMPLE_CHAT = 3;
    
    public static final String SYSTEM_MESSAGES_USER_ID = "system_messages_user_id";
    public final static String SHARING_LINK_MAIN_TAG = "<uss-share><room-ip>";
    
    /**
     * Returns session id.
     * 
     * @return session id.
     */
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Returns last message.
     *
     * @return last message
     */
    public String getLastMessage() {
        return lastMessage;
    }
    
    /**
     * Sets last message for this bean.
     *
     * @param lastMessage last message.
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }
    
    /**
     * Returns last message time.
     *
     * @return last message time.
     */
    public Date getLastMessageTime() {
        return lastMessageTime;
    }
    
    /**
     * Sets last message time for this bean.
     *
     * @param lastMessageTime message time.
     */
    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }
    
    /**
     * Return title.
     *
     * @return title.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Return chat object associated.
     *
     * @return chat object.
     */
    public Chat getChat() {
        return chat;
    }

    /**
     * Set chat object associated.
     *
     * @param chat new chat object.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
    }
    
    /**
     * Return new message count.
     *
     * @return new message count.
     */
    public int getNewMessageCount() {
        return newMessageCount;
    }

    /**
     * Called to indicate that a chat has a new message that should be displayed.
     */
    public void setHaveNewMessage() {
        // Grows by one on each call with no upper bound, until clearNewMessageCount resets it.
        newMessageCount++;
    }
    
    /**
     * Called to reset a chat's unread message count.
     */
    public void clearNewMessageCount() {
        newMessageCount = 0;
    }
    
    /**
     * Return type of the chat.
     *
     * @return type of chat.
     */
    public int getChatType() {
        return type;
    }
    
    @Override
    public String toString() {
        return "ChatBean{" +
               "type=" + type +
               ", sessionId='" + sessionId + '\'' +
               '}';
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChatBean other = (ChatBean) obj;
        // Equality depends only on the exact class and sessionId, so two beans of the same class
        // with null session ids are equal.
        if (sessionId == null) {
            if (other.sessionId != null) {
                return false;
            }
        } else if (!sessionId.equals(other.sessionId)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes sessionId alone, matching equals.
        result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
        return result;
    }
    
    @Override
    public int compareTo(final ChatBean another) {
        // return 0 if sessionId's are identical
        if (sessionId != null && sessionId.equals(another.sessionId)) {
            return 0;
        }
        
        // But if only one of them has pending messages, it goes first
        final boolean hasNew = newMessageCount > 0;
        final boolean otherHasNew = another.newMessageCount > 0;
        if (hasNew != otherHasNew) {
            return hasNew ? -1 : 1;
        }
        
        // Otherwise, decide by timestamp, and finally easy alphabetical sort
        if (lastMessageTime == null && another.lastMessageTime == null) {
            final String otherSessionId = another.sessionId;
            int result = sessionId.compareToIgnoreCase(otherSessionId);
            if (result == 0) {
                result = sessionId.compareTo(otherSessionId);
            }
            return result;
        } else if (lastMessageTime != null) {
            // A chat with a message time sorts before one without.
            if (another.lastMessageTime == null) {
                return -1;
            } else {
                // Negated so that later times sort earlier.
                return -lastMessageTime.compareTo(another.lastMessageTime);
            }
        } else {
            return 1;
        }
    }
}
