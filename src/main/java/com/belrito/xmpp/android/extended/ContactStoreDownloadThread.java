/*
 * Runs once per start as its own thread: it optionally ensures a subscription to the account's
 * contact store node, then fetches the stored item, parses it into an Addressbook and passes the
 * result to every core events listener. Both phases retry up to ten times. Between attempts, pause
 * waits one configured timeout and stops the whole run when the connection is gone or the thread
 * is interrupted. A missing node or item is treated as an empty address book rather than an error.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.PrivateStorageElements;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Downloads the address book from the contact store node and hands it to the core listeners.
 * On the first run after login it first subscribes to the node (creating it when missing), so
 * that uploads from other clients after the download are announced.
 */
public class ContactStoreDownloadThread extends Thread {

    private static final String TAG = Log.getTagClient(ContactStoreDownloadThread.class);

    private Context ctx;
    private Connection con;
    private UserConfiguration config;
    private boolean isFirstTime;
    private String pubSubService;

    public ContactStoreDownloadThread(Context ctx, Connection con, UserConfiguration config,
	    boolean isFirstTime, String pubSubService) {
	this.ctx = ctx;
	this.con = con;
	this.config = config;
	this.isFirstTime = isFirstTime;
	this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
	String node = ContactStoreUploadThread.getNode(config);
	if (isFirstTime) {
	    // On item-not-found the node is created and the loop retries at once without pausing; a
	    // failed create is only logged.
	    for (int i = 0; i < 10; i++) {
		try {
		    PubSubUtils.subscribe(con, pubSubService, node, config.getOwnJid(),
			    config.getTimeout());
		    break;
		} catch (XMPPException e) {
		    Log.e(TAG, e.getMessage(), e);
		    if (isItemNotFound(e)) {
			try {
			    PubSubUtils.send(con, pubSubService, IQ.Type.SET, "<create node=\""
				    + node + "\"/>", config.getTimeout());
			} catch (XMPPException e1) {
			    Log.e(TAG, e1.getMessage(), e1);
			}
		    } else if (!pause()) {
			return;
		    }
		}
	    }
	}
	// try up to 10 times
	for (int i = 0; i < 10; i++) {
	    try {
		download(node);
		break;
	    } catch (Exception e) {
		Log.e(TAG, e.getMessage(), e);
		// After ten failed downloads the thread ends without calling any listener.
		if (!pause()) {
		    return;
		}
	    }
	}
    }

    /**
     * A node that does not exist yet means an empty address book.
     */
    private void download(String node) throws Exception {
	String payload = null;
	try {
	    payload = PubSubUtils.getItem(con, pubSubService, node, config.getTimeout());
	} catch (XMPPException e) {
	    // item-not-found leaves payload null, which parse turns into an empty, uploadable book.
	    if (!isItemNotFound(e)) {
		throw e;
	    }
	}
	Element storage = null;
	if (payload != null) {
	    // <addressbook><last-update>ts</last-update><contact_storage .../></addressbook>
	    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	    // Namespace awareness is needed for getLocalName and for the namespace-based lookups in
	    // Addressbook.parse; without it both return null or nothing.
	    f.setNamespaceAware(true);
	    Element root = f.newDocumentBuilder()
		    .parse(new InputSource(new StringReader(payload))).getDocumentElement();
	    // The root itself is used when no contact_storage child is found, so a bare
	    // contact_storage payload also parses.
	    storage = root;
	    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
		if ("last-update".equals(n.getLocalName())) {
		    // Storing the downloaded timestamp makes a later event carrying the same timestamp
		    // count as not newer.
		    ContactStoreTimestampUtils.setTimestamp(ctx, n.getTextContent(),
			    config.getOwnJid());
		} else if (PrivateStorageElements.TAG_CONTACT_STORAGE.equals(n.getLocalName())) {
		    storage = (Element) n;
		}
	    }
	}
	// Schema problems are absorbed by parse and are not retried; only fetch and XML parse errors
	// reach the retry loop.
	Addressbook addressbook = Addressbook.parse(storage);
	for (CoreEventsListener listener : XMPPConnector.getInstance(ctx).getHolder()
		.getCoreEventsListeners()) {
	    listener.onAddressbookLoaded(addressbook);
	}
    }

    private boolean pause() {
	// False ends the caller's run: the connection is gone, or the wait was interrupted.
	if (!con.isConnected()) {
	    return false;
	}
	try {
	    sleep(config.getTimeout());
	    return true;
	} catch (InterruptedException e) {
	    return false;
	}
    }

    static boolean isItemNotFound(XMPPException e) {
	// True only for an XMPP error whose condition is item-not-found; errors without an XMPP error
	// element give false.
	return e.getXMPPError() != null
		&& "item-not-found".equals(e.getXMPPError().getCondition());
    }
}
