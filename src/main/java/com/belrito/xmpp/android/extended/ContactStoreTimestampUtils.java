package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers, per account, the timestamp of the address book version this client last uploaded
 * or downloaded, so the server's echo of an own upload does not start a download.
 */
public class ContactStoreTimestampUtils {

    private static final String KEY = "contact_store_timestamp_";

    /**
     * True when the timestamp is a number above the one last seen for this account.
     */
    public static boolean isNewerUpload(Context context, String timestamp, String ownJid) {
	long ts;
	try {
	    ts = Long.parseLong(timestamp.trim());
	} catch (Exception e) {
	    return false;
	}
	return ts > PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY + ownJid, 0);
    }

    static void setTimestamp(Context context, String timestamp, String ownJid) {
	try {
	    PreferenceManager.getDefaultSharedPreferences(context).edit()
		    .putLong(KEY + ownJid, Long.parseLong(timestamp.trim())).commit();
	} catch (Exception e) {
	}
    }
}
