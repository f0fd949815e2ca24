package com.belrito.xmpp.android.database;

/**
 * A roster entry as cached in the chat database. type is the subscription type ("none", "to",
 * "from", "both").
 */
public class DBContact {

    private String userId;
    private String userName;
    private String type;
    private String sipUri;

    public DBContact(String userId, String userName, String type, String sipUri) {
	this.userId = userId;
	this.userName = userName;
	this.type = type;
	this.sipUri = sipUri;
    }

    public String getUserId() {
	return userId;
    }

    public String getUserName() {
	return userName;
    }

    public String getType() {
	return type;
    }

    public String getSipUri() {
	return sipUri;
    }
}
