package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.PrivateStorageElements;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;

/**
 * Publishes the address book, with its timestamp, to the account's contact store node.
 */
public class ContactStoreUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(ContactStoreUploadThread.class);

    private Context ctx;
    private Connection con;
    private UserConfiguration config;
    private String timestamp;
    private String xml;
    private String pubSubService;

    public ContactStoreUploadThread(Context ctx, Connection con, UserConfiguration config,
	    String timestamp, String xml, String pubSubService) {
	this.ctx = ctx;
	this.con = con;
	this.config = config;
	this.timestamp = timestamp;
	this.xml = xml;
	this.pubSubService = pubSubService;
    }

    /**
     * The node holding the address book of the configured account.
     */
    static String getNode(UserConfiguration config) {
	return "contact-storage-" + config.getUser() + "-" + config.getService();
    }

    @Override
    public void run() {
	String payload = "<" + PrivateStorageElements.TAG_ADDRESSBOOK + " xmlns=\""
		+ PrivateStorageElements.NAMESPACE + "\"><last-update>" + timestamp
		+ "</last-update>" + xml + "</" + PrivateStorageElements.TAG_ADDRESSBOOK + ">";
	// Set first, so the event announcing this very upload is taken for our own.
	ContactStoreTimestampUtils.setTimestamp(ctx, timestamp, config.getOwnJid());
	// try up to 10 times
	for (int i = 0; i < 10; i++) {
	    try {
		PubSubUtils.publish(con, pubSubService, getNode(config), "current", payload,
			config.getTimeout());
		return;
	    } catch (Exception e) {
		Log.e(TAG, e.getMessage(), e);
		if (!con.isConnected()) {
		    return;
		}
		try {
		    sleep(config.getTimeout());
		} catch (InterruptedException e1) {
		    return;
		}
	    }
	}
    }
}
