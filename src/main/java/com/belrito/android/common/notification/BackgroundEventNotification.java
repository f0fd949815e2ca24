/*
 * Notification for pending background events, showing the count held by the background event
 * manager. It plays the app's bundled notify sound and vibrates only when no call is running.
 * Tapping it opens the launcher with action "action_bg_event". updateMessageCount rebuilds the
 * text of the same instance before the manager reposts it.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.welmelin.android.common.GSMCallStateHandler;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

@SuppressWarnings("deprecation")
public class BackgroundEventNotification extends Notification {
	private ClientCommonApplication app;
	private String title;

	public BackgroundEventNotification(ClientCommonApplication app) {
		this.app = app;
		Intent intent = IntentUtils.createSingleTopActivityIntent(app,
				LauncherActivity.class);
		intent.setAction("action_bg_event");
		// Request code 3 with FLAG_UPDATE_CURRENT reuses one pending intent and updates it rather
		// than creating another.
		PendingIntent pendingContentIntent = PendingIntent.getActivity(app, 3,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		title = app.getString(R.string.notify_new_bg_requests_title);
		tickerText = title;
		icon = R.drawable.ic_stat_message;
		ledARGB = 0xFF00FF00;
		ledOnMS = 1;
		ledOffMS = 5000;

		// May be null when no events exist, and the constructor still uses it as the content.
		String content = assembleContentText();
		flags |= Notification.FLAG_SHOW_LIGHTS;
		// Auto-cancel removes the notification when the user taps it.
		flags |= Notification.FLAG_AUTO_CANCEL;

		setNotificationSound();

		setLatestEventInfo(app, title, content, pendingContentIntent);
	}

	private void setNotificationSound() {
		Uri notifyRingToneStr = getClientNotificationUri(app);
		this.sound = notifyRingToneStr;
		// Both a GSM call and a SIP call count as being in a call.
		boolean isIn2G3GCall = GSMCallStateHandler.getInstance()
				.isGSMCallInProgress();
		boolean isInCall = isIn2G3GCall
				|| app.getSipCallManager().isCurrentlyCalling();
		// Vibrate only when no call is in progress
		if (!isInCall) {
			this.defaults |= Notification.DEFAULT_VIBRATE;
		}
	}

	private Uri getClientNotificationUri(Context appContext) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ appContext.getPackageName() + "/" + R.raw.notify);
	}

	public void updateMessageCount() {
		Intent intent = IntentUtils.createSingleTopActivityIntent(app,
				LauncherActivity.class);
		intent.setAction("action_bg_event");
		PendingIntent pendingContentIntent = PendingIntent.getActivity(app, 3,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String content = assembleContentText();
		// With no events left, neither the text nor the sound is touched, so reposting shows the
		// old text.
		if(!TextUtils.isEmpty(content)) {
			
			setNotificationSound();
			
			setLatestEventInfo(app, title, content, pendingContentIntent);
		}
	}

	public String assembleContentText() {
		int backgroundEventCount =  ClientCommonApplication.getInstance()
				.getBackgroundEventManager().getBackgroundEventSize();
		// Zero or negative counts give null.
		if (backgroundEventCount < 1) {
			return null;
		}
		String content;
		try {
			// If formatting with the count throws, the unformatted string is used.
			content = app.getString(R.string.notify_new_bg_events_counts,
					backgroundEventCount);
		} catch (Exception e) {
			content = app.getString(R.string.notify_new_bg_events_counts);
		}
		// Exactly one event uses the singular string, overriding the formatted text: 3 gives the
		// counted text, 1 gives the singular one.
		if (backgroundEventCount == 1) {
			content = app.getString(R.string.notify_new_bg_event_count);
		}
		return content;
	}
}
