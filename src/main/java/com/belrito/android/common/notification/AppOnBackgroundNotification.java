/*
 * Builds the ongoing status-bar notification shown while the app runs. It is titled with the app
 * name, blinks a green LED and opens the launcher activity when tapped.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AppOnBackgroundNotification extends Notification {

	public AppOnBackgroundNotification(ClientCommonApplication app) {

		final String title = app.getString(R.string.app_name);
		tickerText = title;

		icon = R.drawable.status_icon;

		flags |= Notification.FLAG_SHOW_LIGHTS;

		ledARGB = 0xFF00FF00;
		// LED is on for 1 ms and off for 5000 ms, giving a brief blink every five seconds.
		ledOnMS = 1;
		ledOffMS = 5000;
		flags |= Notification.FLAG_ONGOING_EVENT;

		String content;
		try {
			// If formatting the running text with the title throws, the unformatted string is used
			// instead.
			content = app.getString(R.string.apprunning, title);
		} catch (Exception e) {
			content = app.getString(R.string.apprunning);
		}

		Intent intent = IntentUtils.createSingleTopActivityIntent(app,
				LauncherActivity.class);
		PendingIntent pendingContentIntent = PendingIntent.getActivity(app, 0,
				intent, 0);

		setLatestEventInfo(app, title, content, pendingContentIntent);

	}

}
