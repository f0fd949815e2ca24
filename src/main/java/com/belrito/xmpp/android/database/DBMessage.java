package com.belrito.xmpp.android.database;

/**
 * One chat message as stored in the chat database. userId is the sender's JID (or the room
 * nick, or "system_messages_user_id" for room notices).
 */
public class DBMessage {

    private String message;
    private long archivedTime;
    private boolean received;
    private String userId;
    private String packetId;

    public String getMessage() {
	return message;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public long getArchivedTime() {
	return archivedTime;
    }

    public void setArchivedTime(long archivedTime) {
	this.archivedTime = archivedTime;
    }

    public boolean isReceived() {
	return received;
    }

    public void setReceived(boolean received) {
	this.received = received;
    }

    public String getUserId() {
	return userId;
    }

    public void setUserId(String userId) {
	this.userId = userId;
    }

    public String getPacketId() {
	return packetId;
    }

    public void setPacketId(String packetId) {
	this.packetId = packetId;
    }
}
