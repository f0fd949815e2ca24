/*
 * Publishes the user's status text as an XML payload to a pubsub node named from the user and
 * service. It tries up to ten times, waiting the configured timeout between tries. It stops at the
 * first success, as soon as the connection is lost, or when the thread is interrupted. Every
 * failure is logged.
 */
package com.belrito.xmpp.android.freetext;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.PrivateStorageElements;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Publishes the own presence status text to the free text node, where FreeTextDownloadThread
 * reads it.
 */
public class FreeTextUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(FreeTextUploadThread.class);

    private Connection con;
    private UserConfiguration config;
    private String freeText;
    private String pubSubService;

    public FreeTextUploadThread(Connection con, UserConfiguration config, String freeText,
	    String pubSubService) {
	this.con = con;
	this.config = config;
	this.freeText = freeText;
	this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
	// The node name ends in "<user>-<service>", the form FreeTextPubSubIQ takes its id from.
	String node = "presence-status-text-" + config.getUser() + "-" + config.getService();
	// The text is XML-escaped so that characters such as < or & cannot break the payload; a null
	// text publishes an empty status element.
	String payload = "<" + PrivateStorageElements.TAG_PRESENCE_STORAGE_MAIN + " xmlns=\""
		+ PrivateStorageElements.NAMESPACE_PRESENCE + "\"><"
		+ PrivateStorageElements.TAG_STATUS + ">"
		+ (freeText == null ? "" : StringUtils.escapeForXML(freeText)) + "</"
		+ PrivateStorageElements.TAG_STATUS + "></"
		+ PrivateStorageElements.TAG_PRESENCE_STORAGE_MAIN + ">";
	// try up to 10 times
	for (int i = 0; i < 10; i++) {
	    try {
		PubSubUtils.publish(con, pubSubService, node, "presence-status-text-data-item-"
			+ config.getUser(), payload, config.getTimeout());
		return;
	    } catch (Exception e) {
		Log.e(TAG, e.getMessage(), e);
		// No further tries once the connection is down, since each one would fail the same way.
		if (!con.isConnected()) {
		    return;
		}
		try {
		    sleep(config.getTimeout());
		} catch (InterruptedException e1) {
		    // An interrupt during the pause ends all remaining tries at once.
		    return;
		}
	    }
	}
    }
}
