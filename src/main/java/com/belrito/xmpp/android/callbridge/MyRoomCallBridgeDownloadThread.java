/*
 * Runs as its own thread. It gets the node name from the upload thread's getNode, so both threads
 * use the same node. It fetches the stored item, parses it into a MyRoomCallBridge and passes it
 * to the listener XMPPConnector holds at that moment. When isFirstTime is set, it then subscribes
 * the user's own JID to the node. A failed fetch or parse is only logged and does not stop the
 * subscription.
 */
package com.belrito.xmpp.android.callbridge;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.Connection;
import org.xml.sax.InputSource;

/**
 * Reads the My Room call bridge from the server and gives it to the listener registered with
 * XMPPConnector.getCallBridgePrivateStorageData. On the first run it also subscribes to the node,
 * so changes made elsewhere are announced.
 */
public class MyRoomCallBridgeDownloadThread extends Thread {

    private static final String TAG = Log.getTagClient(MyRoomCallBridgeDownloadThread.class);

    private Context ctx;
    private Connection con;
    private UserConfiguration config;
    private boolean isFirstTime;
    private String pubSubService;

    public MyRoomCallBridgeDownloadThread(Context ctx, Connection con, UserConfiguration config,
	    boolean isFirstTime, String pubSubService) {
	this.ctx = ctx;
	this.con = con;
	this.config = config;
	this.isFirstTime = isFirstTime;
	this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
	String node = MyRoomCallBridgeUploadThread.getNode(config);
	try {
	    String payload = PubSubUtils.getItem(con, pubSubService, node, config.getTimeout());
	    // The listener is looked up when the thread runs, not when it is built. If there is none,
	    // the payload is not parsed.
	    MyRoomCallBridgeChangeListener listener = XMPPConnector.getInstance(ctx)
		    .getCallBridgeListener();
	    if (payload != null && listener != null) {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// This is required because MyRoomCallBridge.parse matches children by getLocalName.
		f.setNamespaceAware(true);
		listener.onMyRoomCallBridgeChanged(MyRoomCallBridge.parse(f.newDocumentBuilder()
			.parse(new InputSource(new StringReader(payload))).getDocumentElement()));
	    }
	} catch (Exception e) {
	    // no bridge stored yet
	    Log.e(TAG, e.getMessage(), e);
	}
	// This sits outside the first try, so the subscription is still attempted after a failed
	// fetch.
	if (isFirstTime) {
	    try {
		PubSubUtils.subscribe(con, pubSubService, node, config.getOwnJid(),
			config.getTimeout());
	    } catch (Exception e) {
		Log.e(TAG, e.getMessage(), e);
	    }
	}
    }
}
