package com.belrito.xmpp.android.core;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A group chat room: its chat (null when read from the database), JID, name and type
 * ("members_only_room_type", "persistent_room_type" or "add_hoc_room_type").
 */
public class XmppRoom {

    private MultiUserChat chat;
    private String roomJid;
    private String roomName;
    private String roomType;

    public MultiUserChat getChat() {
	return chat;
    }

    public void setChat(MultiUserChat chat) {
	this.chat = chat;
    }

    public String getRoomJid() {
	return roomJid;
    }

    public void setRoomJid(String roomJid) {
	this.roomJid = roomJid;
    }

    public String getRoomName() {
	return roomName;
    }

    public void setRoomName(String roomName) {
	this.roomName = roomName;
    }

    public String getRoomType() {
	return roomType;
    }

    public void setRoomType(String roomType) {
	this.roomType = roomType;
    }
}
