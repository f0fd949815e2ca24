/*
 * Publishes the XML string given to the constructor, unchanged, to the node named by getNode. The
 * download thread reads from that same node.
 */
package com.belrito.xmpp.android.callbridge;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;

/**
 * Publishes the My Room call bridge XML to the account's call bridge node.
 */
public class MyRoomCallBridgeUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(MyRoomCallBridgeUploadThread.class);

    private Connection con;
    private UserConfiguration config;
    private String xml;
    private String pubSubService;

    public MyRoomCallBridgeUploadThread(Connection con, UserConfiguration config, String xml,
	    String pubSubService) {
	this.con = con;
	this.config = config;
	this.xml = xml;
	this.pubSubService = pubSubService;
    }

    static String getNode(UserConfiguration config) {
	// For example, user "u1" and service "s1" give "my-room-call-bridge-u1-s1".
	return "my-room-call-bridge-" + config.getUser() + "-" + config.getService();
    }

    @Override
    public void run() {
	try {
	    // The item id is always "current"; under XEP-0060, publishing with an id that already
	    // exists replaces that item.
	    PubSubUtils.publish(con, pubSubService, getNode(config), "current", xml,
		    config.getTimeout());
	} catch (Exception e) {
	    // Errors are only logged, so the code that started the thread is never told that a publish
	    // failed.
	    Log.e(TAG, e.getMessage(), e);
	}
    }
}
