/*
 * Chat message model that adds a delivery state int to DBMessage; the state constants are the
 * values stored in the messages table's message_status column. Each setter and check pair writes
 * or compares one constant. New instances start as SENDING.
 */
package com.belrito.android.sipsimple;

import com.belrito.xmpp.android.database.DBMessage;

public class SipSimpleMessage extends DBMessage {
    
    public static final int SENDING = 0;
    
    public static final int DELIVERED = 1;
    
    public static final int SERVER_REJECTED = 3;
    
    public static final int USER_REJECTED = 4;
    
    private int state = SENDING;
    
    /**
     * Takes any int without checking, so a stored value outside the constants makes every is*
     * check return false.
     */
    public void setState(int state) {
        
        this.state = state;
    }
    
    public int getState() {
        
        return state;
    }
    
    public void setRejectedFromServer() {
        this.state = SERVER_REJECTED;
    }
    
    public boolean isRejectedFromServer() {
        return (this.state == SERVER_REJECTED);
    }
    
    public void setRejectedFromUser() {
        this.state = USER_REJECTED;
    }
    
    public boolean isRejectedFromUser() {
        return (this.state == USER_REJECTED);
    }
    
    public void setSending() {
        this.state = SENDING;
    }
    
    public boolean isSending() {
        return (this.state == SENDING);
    }
    
    public void setDelivered() {
        this.state = DELIVERED;
    }
    
    public boolean isDelivered() {
        return (this.state == DELIVERED);
    }
}
