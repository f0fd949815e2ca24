/*
 * Reacts to the message event callbacks from Smack's MessageEventManager. Of the four request
 * kinds, only a delivery request gets an answer. Each of the five notification kinds becomes one
 * trace log line.
 */
package com.belrito.xmpp.android.core.util;

import android.content.Context;

import com.belrito.xmpp.android.logger.Logger;

import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.MessageEventRequestListener;

/**
 * Message events (XEP-0022) of the chat connection. A delivery request is answered at once;
 * displayed and composing are sent by the chat screens; received notifications are logged.
 */
public class EventListener implements MessageEventNotificationListener,
	MessageEventRequestListener {

    /**
     * The log tag shared with the core package.
     */
    private static final String TAG = "com.belrito.xmpp.android.core";

    public EventListener(Context context) {
    }

    public void deliveredNotificationRequested(String from, String packetID,
	    MessageEventManager messageEventManager) {
	// The answer carries the request's packet id, so the sender can tie the delivered event to
	// that message.
	messageEventManager.sendDeliveredNotification(from, packetID);
    }

    public void displayedNotificationRequested(String from, String packetID,
	    MessageEventManager messageEventManager) {
    }

    public void composingNotificationRequested(String from, String packetID,
	    MessageEventManager messageEventManager) {
    }

    /**
     * Offline requests get no answer at all.
     */
    public void offlineNotificationRequested(String from, String packetID,
	    MessageEventManager messageEventManager) {
    }

    public void deliveredNotification(String from, String packetID) {
	Logger.logTrace(TAG, "delivered " + packetID + " to " + from);
    }

    public void displayedNotification(String from, String packetID) {
	Logger.logTrace(TAG, "displayed " + packetID + " by " + from);
    }

    public void composingNotification(String from, String packetID) {
	// Only the sender is logged for this and the offline and cancelled events, not the packet id.
	Logger.logTrace(TAG, "composing " + from);
    }

    public void offlineNotification(String from, String packetID) {
	Logger.logTrace(TAG, "offline " + from);
    }

    public void cancelledNotification(String from, String packetID) {
	Logger.logTrace(TAG, "cancelled " + from);
    }
}
