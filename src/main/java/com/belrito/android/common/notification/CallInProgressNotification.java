/*
 * Ongoing notification for a call in progress, titled with the app name and naming the remote
 * party when it is known. Tapping it brings the launcher activity back.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;

public class CallInProgressNotification extends Notification {

	public CallInProgressNotification(Context ctx, final String calledSip) {

		final Intent intent = IntentUtils.createSingleTopActivityIntent(ctx,
				LauncherActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = ctx.getString(R.string.app_name);
		String content = ctx.getString(R.string.callingnull);
		// A null or empty party keeps the generic text. Otherwise the party is formatted in, with
		// the unformatted string used if formatting throws.
		if (!TextUtils.isEmpty(calledSip)) {
			try {
				content = ctx.getString(R.string.calling, calledSip);
			} catch (Exception e) {
				content = ctx.getString(R.string.calling);
			}
		}

		tickerText = title;

		icon = R.drawable.status_icon;

		ledARGB = 0xFF00FF00;
		ledOnMS = 1;
		ledOffMS = 5000;
		// The ongoing flag stops the user from dismissing it, so it stays until cancelled with the
		// same id.
		flags |= Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_ONGOING_EVENT;

		setLatestEventInfo(ctx, title, content, contentIntent);

	}

}
