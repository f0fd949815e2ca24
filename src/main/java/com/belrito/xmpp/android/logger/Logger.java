package com.belrito.xmpp.android.logger;

import com.belrito.android.utils.Log;

/**
 * Log entry points of the XMPP library; the tag is the caller's package name.
 */
public class Logger {

    public static void logTrace(String tag, String msg) {
	Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
	Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
	Log.e(tag, msg, tr);
    }
}
