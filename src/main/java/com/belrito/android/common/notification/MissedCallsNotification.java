/*
 * Dismissible notification for missed calls that names the caller when known. Tapping it opens the
 * launcher with action "action_missed_calls".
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

@SuppressWarnings("deprecation")
public class MissedCallsNotification extends Notification {

	public MissedCallsNotification(Context ctx, final String missedCallFromSip) {

		final Intent intent = IntentUtils.createSingleTopActivityIntent(ctx,
				LauncherActivity.class);
		intent.setAction("action_missed_calls");
		// Request code 0 is shared with other notifications, but the distinct action takes part in
		// intent matching and keeps this pending intent separate.
		final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = ctx.getString(R.string.app_name);
		String content = ctx.getString(R.string.missed_calls);
		// A null or empty caller keeps the generic text. Otherwise the caller is formatted in,
		// falling back to the unformatted string if that throws.
		if (!TextUtils.isEmpty(missedCallFromSip)) {
			try {
				content = ctx.getString(R.string.missed_calls_from, missedCallFromSip);
			} catch (Exception e) {
				content = ctx.getString(R.string.missed_calls_from);
			}
		}

		tickerText = title;

		icon = R.drawable.status_icon;

		ledARGB = 0xFF00FF00;
		ledOnMS = 1;
		ledOffMS = 5000;
		// Auto-cancel removes it when tapped, without calling the manager's cancel path or its
		// observers.
		flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		setLatestEventInfo(ctx, title, content, contentIntent);

	}

}
