/*
 * Queues incoming presence-subscription, SIP SIMPLE subscription and group-chat invitation
 * requests and shows them one at a time as dialogs over a foreground activity. Each create method
 * adds an event unless an equal one is already queued or shown. While nothing is shown, it then
 * wakes the listener; a room invite with no listener refreshes the app notification instead.
 * checkForEvents pops the most recently added event, records it in shownEvent and shows the
 * matching dialog on the UI thread, and most dialog answers send a reply and call checkForEvents
 * again to chain to the next event. The queue list is also the lock for queue and shownEvent
 * changes.
 */
package com.belrito.android.common.module;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Handles all backgorund events
 * 
 */
public class BackgroundEventManager {

	/**
	 * Type codes stored on each BackgroundEvent; the switch in checkForEvents uses them to pick
	 * which dialog to show.
	 */
	public static final int TYPE_SUBSCRIPTION_REQUEST = 0;
	public static final int TYPE_ROOM_INVITE_REQUEST = 1;
	public static final int TYPE_SIP_SIMPLE_SUBSCRIBE_REQUEST = 2;

	/**
	 * Pending events, newest at the end, and the monitor for every synchronized block here;
	 * getNextEvent takes from the end, so the last added request is shown first.
	 */
	private ArrayList<BackgroundEvent> backgroundEvents;
	/**
	 * Event whose dialog is currently up, or null when none is; while it is set the create methods
	 * do not notify the listener.
	 */
	private BackgroundEvent shownEvent;
	private BackgroundEventListener listener;
	/**
	 * Only subscription dialogs are kept in this field, so hideSubscriptionDialog can dismiss one
	 * when its request is answered elsewhere.
	 */
	private ThemedAlertDialog subscriptionDialog;

	public BackgroundEventManager() {
		this.backgroundEvents = new ArrayList<BackgroundEvent>();
		this.shownEvent = null;
	}

	/**
	 * Store a subscription request in event queue.
	 * 
	 * @param inviter
	 * @param contactname
	 */
	public void createSubscribtionRequest(String inviter, String contactname) {
		synchronized (backgroundEvents) {
			BackgroundEvent ev = new BackgroundEvent();
			ev.setType(TYPE_SUBSCRIPTION_REQUEST);
			ev.setInviter(inviter);
			ev.setName(contactname);

			// Equality goes through BackgroundEvent.equals, so a repeated request is dropped
			// whether it is still queued or already on screen.
			if (!ev.equals(shownEvent) && !backgroundEvents.contains(ev)) {
				backgroundEvents.add(ev);
			}
			// The listener is asked to show something only when no dialog is up; a shown dialog
			// chains to the next event itself once answered.
			if (shownEvent == null && listener != null) {
				listener.onNewEvent();
			}
		}

	}

	/**
	 * Check if premence subscription request related to inviter and delete it
	 * from eventQueue.
	 * 
	 * @param inviter
	 */
	public void createSubscribtionHandledRequest(String inviter) {
		synchronized (backgroundEvents) {
			BackgroundEvent ev = new BackgroundEvent();
			ev.setType(TYPE_SUBSCRIPTION_REQUEST);
			ev.setInviter(inviter);

			// The probe carries only type and inviter, so whether it matches the shown or a queued
			// event depends on how BackgroundEvent.equals treats the other fields.
			boolean isShownEvent = ev.equals(shownEvent);
			// If the handled request is on screen, its dialog is closed and the listener is told
			// so the next queued event can appear; otherwise it is only removed from the queue.
			if (isShownEvent) {
				hideSubscriptionDialog();
				shownEvent = null;
				if (listener != null) {
					listener.onNewEvent();
				}
			} else {
				backgroundEvents.remove(ev);
			}
		}
	}

	/**
	 * Store a subscription request in event queue.
	 * 
	 * @param inviter
	 * @param contactname
	 */
	public void createSipSimpleSubscribtionRequest(String inviter,
			String contactname) {
		synchronized (backgroundEvents) {
			BackgroundEvent ev = new BackgroundEvent();
			ev.setType(TYPE_SIP_SIMPLE_SUBSCRIBE_REQUEST);
			ev.setInviter(inviter);
			ev.setName(contactname);
			if (!ev.equals(shownEvent) && !backgroundEvents.contains(ev)) {
				backgroundEvents.add(ev);
			}
			if (shownEvent == null && listener != null) {
				listener.onNewEvent();
			}
		}
	}

	/**
	 * Store a XMPP room invite in event queue.
	 * 
	 * @param inviter
	 * @param contactname
	 * @param room
	 * @param password
	 */
	public void createRoomInviteRequest(String inviter, String contactname,
			String room, String password) {
		synchronized (backgroundEvents) {
			BackgroundEvent ev = new BackgroundEvent();
			ev.setType(TYPE_ROOM_INVITE_REQUEST);
			ev.setInviter(inviter);
			ev.setName(contactname);
			ev.setRoom(room);
			ev.setPassword(password);

			if (!ev.equals(shownEvent) && !backgroundEvents.contains(ev)) {
				backgroundEvents.add(ev);
			}

			// Unlike the subscription cases, a room invite with no listener set still surfaces,
			// through the app notification manager.
			if (shownEvent == null) {
				if (listener != null) {
					listener.onNewEvent();
				} else {
					ClientCommonApplication
							.getInstance()
							.getAppNotificationManager()
							.refreshBackgroundEventNotification();
				}
			}
		}
	}

	/**
	 * Pops from the end of the list: after adding A then B, the first call returns B and the
	 * second returns A; an empty queue returns null.
	 */
	private BackgroundEvent getNextEvent() {
		synchronized (backgroundEvents) {
			BackgroundEvent event;
			int size = backgroundEvents.size();
			if (size == 0) {
				event = null;
			} else {
				event = backgroundEvents.remove(size - 1);
			}

			return event;
		}

	}

	/**
	 * Show the latest event from the queue.
	 * 
	 */
	public void checkForEvents(final Activity foregroundActivity) {
		// The monitor is reentrant, so the nested getNextEvent call takes it again on the same
		// thread without blocking.
		synchronized (backgroundEvents) {

			final BackgroundEvent latest = getNextEvent();

			// The event has already been removed from the queue here. If the activity is finishing
			// it is put back, and shownEvent is cleared.
			if (latest != null && !foregroundActivity.isFinishing()) {
				// Set before the dialog is posted, so create calls arriving in the meantime see a
				// dialog as up and do not fire the listener again.
				shownEvent = latest;

				// Taking an event off the queue counts it as read for the app notification.
				ClientCommonApplication.getInstance()
						.getAppNotificationManager()
						.notifyBackgroundEventRead();

				// runOnUiThread runs the task at once when already on the UI thread, otherwise
				// posts it, so the switch may run after the lock has been released.
				foregroundActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (latest.getType()) {

						case TYPE_SUBSCRIPTION_REQUEST:

							showSubscribtionDialog(foregroundActivity, latest);

							break;
						case TYPE_ROOM_INVITE_REQUEST:

							showRoomInviteDialog(foregroundActivity, latest);

							break;
						case TYPE_SIP_SIMPLE_SUBSCRIBE_REQUEST:
							showSipSimpleSubscribtionDialog(foregroundActivity,
									latest);
							break;
						default:
							break;
						}
					}
				});

			} else {
				// Re-adding puts the event back at the end, so it is the first one popped once an
				// activity can show it; shownEvent is cleared both here and on an empty queue.
				if (latest != null) {
					backgroundEvents.add(latest);
				}
				shownEvent = null;
			}
		}
	}

	private void showSubscribtionDialog(final Activity foregroundActivity,
			final BackgroundEvent latest) {
		String nickname = latest.getName();

		final String inviter = latest.getInviter();
		final XMPPContact contact = ClientCommonApplication.getInstance()
				.getXmppContactManager().findContactByXmppUri(inviter);

		// An already-subscribed contact needs no prompt, so this skips to the next queued event;
		// checkForEvents then replaces shownEvent with that event, or clears it if none is left.
		if (contact != null && contact.isSubscribed()) {
			checkForEvents(foregroundActivity);
		} else {
			ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(foregroundActivity);
			android.content.DialogInterface.OnClickListener yesListener = new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribeAccepted(inviter);
					// Nulled before chaining, so hideSubscriptionDialog finds no stale dialog; a
					// following subscription dialog sets the field again.
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
					checkForEvents(foregroundActivity);
				}
			};

			android.content.DialogInterface.OnClickListener noListener = new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribeRejected(inviter);
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
					checkForEvents(foregroundActivity);
				}
			};

			// Cancelling the dialog is treated as a rejection, the same as the deny button.
			android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribeRejected(inviter);
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
					checkForEvents(foregroundActivity);
				}
			};

			// An empty or null nickname falls back to the inviter address: name "" with inviter
			// "a@b" puts "a@b" in front of the request text.
			if (TextUtils.isEmpty(nickname)) {
				nickname = inviter;
			}

			String question = nickname + " "
					+ foregroundActivity.getString(R.string.buddy_request_message);

			subscriptionDialog = dialogBuilder
					.setMessage(question)
					.setCancelable(true)
					.setTitle(R.string.buddy_request_caption)
					.setPositiveButton(R.string.buddy_request_allow, yesListener)
					.setNegativeButton(R.string.buddy_request_deny, noListener)
					.setOnCancelListener(cancelListener).build();
			subscriptionDialog.show();

		}
	}

	/**
	 * Remove subscription request
	 */
	private void hideSubscriptionDialog() {
		if (subscriptionDialog != null) {
			subscriptionDialog.dismiss();
			subscriptionDialog = null;
		}
	}

	/**
	 * This dialog is kept only in a local variable, not in subscriptionDialog, so
	 * hideSubscriptionDialog cannot close it.
	 */
	private void showRoomInviteDialog(final Activity foregroundActivity,
			final BackgroundEvent latest) {
		String nickname = latest.getName();

		final String inviter = latest.getInviter();
		final String room = latest.getRoom();

		ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(foregroundActivity);
		android.content.DialogInterface.OnClickListener yesListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Joining clears shownEvent but does not call checkForEvents, so queued events
				// wait for the next checkForEvents call.
				ClientCommonApplication.getInstance().getXmppManager()
						.joinGroupChat(room);
				dialog.dismiss();
				shownEvent = null;
			}
		};

		android.content.DialogInterface.OnClickListener noListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClientCommonApplication.getInstance().getXmppManager()
						.declineGroupChat(room, inviter);
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		// Cancelling declines the invitation the same way as the decline button.
		android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ClientCommonApplication.getInstance().getXmppManager()
						.declineGroupChat(room, inviter);
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		if (TextUtils.isEmpty(nickname)) {
			nickname = inviter;
		}

		String question = nickname + " "
				+ foregroundActivity.getString(R.string.group_chat_invitation);

		dialogBuilder
				.setMessage(question)
				.setCancelable(true)
				.setTitle(R.string.group_chat_title)
				.setPositiveButton(R.string.group_chat_join, yesListener)
				.setNegativeButton(R.string.group_chat_decline, noListener)
				.setOnCancelListener(cancelListener);

		ThemedAlertDialog dialog = dialogBuilder.build();
		dialog.show();
	}

	/**
	 * Three choices: allow replies subscribed, block blocks the inviter, and ignore or cancel
	 * close the dialog without sending anything; each then moves on to the next event.
	 */
	private void showSipSimpleSubscribtionDialog(
			final Activity foregroundActivity, final BackgroundEvent latest) {
		String nickname = latest.getName();

		final String inviter = latest.getInviter();

		ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(foregroundActivity);
		android.content.DialogInterface.OnClickListener yesListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClientCommonApplication.getInstance().getSipSimpleManager()
						.replySubscribed(inviter);
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		android.content.DialogInterface.OnClickListener noListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClientCommonApplication.getInstance().getSipSimpleManager()
						.blockContact(inviter);
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};
		android.content.DialogInterface.OnClickListener ignoreListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		// SIP inviters fall back to partialStripSipUri of the address, where XMPP requests show
		// the raw inviter.
		if (TextUtils.isEmpty(nickname)) {
			nickname = SipSimpleUtils.partialStripSipUri(inviter);
		}

		String question = nickname + " "
				+ foregroundActivity.getString(R.string.buddy_request_message);

		ThemedAlertDialog dialog = dialogBuilder
				.setMessage(question)
				.setCancelable(true)
				.setTitle(R.string.buddy_request_caption)
				.setPositiveButton(R.string.buddy_request_allow, yesListener)
				.setNeutralButton(R.string.buddy_request_ignore, ignoreListener)
				.setNegativeButton(R.string.buddy_request_block, noListener)
				.setOnCancelListener(cancelListener).build();
		dialog.show();

	}

	public void setListener(BackgroundEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Counts only queued events; the one on screen has already been removed, so this is false
	 * while the last request is displayed. It reads without taking the queue lock.
	 */
	public boolean haveBackgroundEventNotRead() {
		return this.backgroundEvents.size() > 0;
	}

	/**
	 * Same unlocked count of queued events, excluding any event currently shown.
	 */
	public int getBackgroundEventSize() {
		return this.backgroundEvents.size();
	}
}
