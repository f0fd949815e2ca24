/*
 * Central point for posting and cancelling the app's status-bar notifications through the system
 * NotificationManager, and for fanning message, voicemail and missed-call events out to registered
 * MessageNotifiable observers. Each kind uses a fixed id, so posting again replaces the visible
 * one and cancel removes it. Message and background-event notifications are posted only while the
 * app reports an XMPP or SIP simple connection. Their instances are stored so that the refresh
 * methods can update counts in place. The read methods cancel those notifications only after the
 * owning manager reports nothing unread.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

@SuppressWarnings("deprecation")
public class ApplicationNotificationManager {

	private static final String TAG = Log
			.getTagClient(ApplicationNotificationManager.class);

	private NotificationManager notificationManager;
	private ClientCommonApplication app;
	/**
	 * Fixed ids: one visible notification per id, so the sound-only variants replace whatever
	 * message or background-event notification is showing.
	 */
	private static final int NOTIFICATION_TYPE_PAGEMESSAGE = 3;
	private static final int NOTIFICATION_TYPE_CALL = 6;
	private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;
	private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;
	private static final int NOTIFICATION_TYPE_BG_EVENT = 9;

	private XMPPMessageNotification xmppMessageNotification;
	private BackgroundEventNotification backgroundEventNotification;
	/**
	 * Observers are called in registration order on the caller's thread. Adding or removing one
	 * from inside a callback would make the for-each loops throw ConcurrentModificationException.
	 */
	private List<MessageNotifiable> messageNotifiables = new ArrayList<MessageNotifiable>();

	public interface MessageNotifiable {
		void onMessageArrived();

		void onMessageRead();

		void onVoicemailArrived(int voicemailCount);

		void onVoicemailRead();

		void onMissedCall();

		void onMissedCallRead();
	}

	public ApplicationNotificationManager() {
		Log.started(TAG, "ApplicationNotificationManager()#");
		app = ClientCommonApplication.getInstance();
		notificationManager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void addMessageNotifiable(MessageNotifiable messageNotifiable) {
		this.messageNotifiables.add(messageNotifiable);
	}

	public void removeMessageNotifiable(MessageNotifiable messageNotifiable) {
		this.messageNotifiables.remove(messageNotifiable);
	}

	public void showXMPPMessageNotification(String uri) {
		Log.d(TAG, "showXMPPMessageNotify#started");
		if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			// Stored so that refreshXMPPMessageNotification can update this instance. Observers
			// are told before the notification is posted.
			xmppMessageNotification = new XMPPMessageNotification(app, uri);
			notifyMessageArrived();
			notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE,
					xmppMessageNotification);
		}
	}

	public void refreshXMPPMessageNotification() {
		Log.d(TAG, "refreshXMPPMessageNotification#started");
		// Does nothing when no message notification was shown or after it was cancelled.
		if (xmppMessageNotification != null) {
			xmppMessageNotification.updateMessageCount();
			notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE,
					xmppMessageNotification);
		}
	}

	public void playXMPPMessageSoundNotification() {
		Log.d(TAG, "showXMPPMessageNotifyWhenScreenOff#started");
		if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			// This local instance replaces the visible id 3 notification but is not stored, so a
			// later refresh reposts the stored instance instead.
			XMPPMessageNotification xmppMessageNotification = new XMPPMessageNotification(
					app);
			notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE,
					xmppMessageNotification);
		}
	}

	public void cancelXMPPMessage() {
		notificationManager.cancel(NOTIFICATION_TYPE_PAGEMESSAGE);
		// Clearing the field turns later refreshes into no-ops until a new one is shown.
		xmppMessageNotification = null;
	}

	public void showBackgroundEventNotification() {
		Log.d(TAG, "showBackgroundEventNotify#started");
		if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			backgroundEventNotification = new BackgroundEventNotification(app);
			notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT,
					backgroundEventNotification);
		}
	}

	public void refreshBackgroundEventNotification() {
		Log.d(TAG, "refreshBackgroundEventNotification#started");
		// Unlike the message refresh, this falls back to creating a new notification, and that
		// path still checks the connection.
		if (backgroundEventNotification != null) {
			backgroundEventNotification.updateMessageCount();
			notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT,
					backgroundEventNotification);
		} else {
			showBackgroundEventNotification();
		}
	}

	public void playBackgroundEventSoundNotification() {
		Log.d(TAG, "showBackgroundEventNotifyWhenScreenOff#started");
		if (app.isXmppConnected() || app.isSipSimpleConnected()) {
			BackgroundEventNotification backgroundEventNotification = new BackgroundEventNotification(
					app);
			notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT,
					backgroundEventNotification);
		}
	}

	public void cancelBackgroundEventMessage() {
		notificationManager.cancel(NOTIFICATION_TYPE_BG_EVENT);
		backgroundEventNotification = null;
	}

	public void showVoicemailNotification(int voicemailCount) {
		Notification vmNotification = new VoicemailNotification(app,
				voicemailCount);
		// Observers get the count before the notification is posted.
		notifyVoicemailArrived(voicemailCount);
		notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL,
				vmNotification);
	}

	public void cancelVoicemailNotification() {
		notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
		// Cancelling the voicemail notification also reports it as read to observers.
		notifyVoicemailRead();
	}

	public void showCallingNotification(String remoteParty) {
		Log.d(TAG, "showCallingNotify#started");
		Notification n = new CallInProgressNotification(app, remoteParty);
		notificationManager.notify(NOTIFICATION_TYPE_CALL, n);
	}

	public void cancelCallingNotification() {
		notificationManager.cancel(NOTIFICATION_TYPE_CALL);
	}

	public void showMissedCallsNotification(String remoteParty) {
		Log.d(TAG, "showCallingNotify#started");
		Notification n = new MissedCallsNotification(app, remoteParty);
		// Order: the application is informed, then the notification is posted, then observers are
		// called.
		ClientCommonApplication.getInstance().notifyNewMissedCall();
		notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS, n);
		notifyMissedCall();
	}

	public void cancelMissedCallsNotification() {
		ClientCommonApplication.getInstance().notifyNewMissedCallsResolved();
		notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);
		notifyMissedCallRead();
	}

	public void cancelAll() {
		// Removes every notification of the app, including the call one, but keeps the stored
		// instances and calls no observers. A refresh afterwards can therefore repost a stored
		// notification.
		notificationManager.cancelAll();
	}

	public void notifyMessageArrived() {
		Log.d(TAG, "notifyMessageArrived# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMessageArrived();
		}
	}

	public void notifyBackgroundEventRead() {
		Log.d(TAG, "notifyBackgroundEventRead#started");
		// Cancels only when the background event manager has nothing unread, and no observer is
		// called.
		if (!ClientCommonApplication.getInstance()
				.getBackgroundEventManager().haveBackgroundEventNotRead()) {
			cancelBackgroundEventMessage();
		}
		Log.d(TAG, "notifyBackgroundEvent#finished");
	}

	public void notifyMessageRead() {
		Log.d(TAG, "notifyMessageRead#started");
		// The notification stays while unread chat messages remain, but observers hear of a read
		// on every call.
		if (!MockMSRPChatManager.getInstance().haveMsgNotRead()) {
			cancelXMPPMessage();
		}
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMessageRead();
		}
		Log.d(TAG, "notifyMessageRead#finished");
	}

	public void notifyVoicemailArrived(int voicemailCount) {
		Log.d(TAG, "notifyVoicemailArrived# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onVoicemailArrived(voicemailCount);
		}
	}

	public void notifyVoicemailRead() {
		Log.d(TAG, "notifyVoicemailRead#started");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onVoicemailRead();
		}
		Log.d(TAG, "notifyVoicemailRead#finished");
	}

	public void notifyMissedCall() {
		Log.d(TAG, "notifyMissedCall# ");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMissedCall();
		}
	}

	public void notifyMissedCallRead() {
		Log.d(TAG, "notifyMissedCallRead#started");
		for (MessageNotifiable messageNotifiable : messageNotifiables) {
			messageNotifiable.onMissedCallRead();
		}
		Log.d(TAG, "notifyMissedCallRead#finished");
	}
}
