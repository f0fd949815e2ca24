/*
 * Voicemail notification showing how many messages are waiting. Tapping it opens the launcher with
 * action "action_voicemail".
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;

@SuppressWarnings("deprecation")
public class VoicemailNotification extends Notification {

	public VoicemailNotification(Context ctx, int voicemailCount) {
		// The superclass constructor sets the icon, an initial ticker and the timestamp.
		super(R.drawable.ic_stat_voicemail,
				ctx.getString(R.string.new_voicemail), System
						.currentTimeMillis());

		final Intent intent = IntentUtils.createSingleTopActivityIntent(ctx,
				LauncherActivity.class);
		intent.setAction("action_voicemail");
		PendingIntent pendingContentIntent = PendingIntent.getActivity(ctx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String content;
		try {
			// If formatting with the count throws, the unformatted string is used.
			content = ctx.getString(R.string.notify_new_voicemail_counts,
					voicemailCount);
		} catch (Exception e) {
			content = ctx.getString(R.string.notify_new_voicemail_counts);
		}
		// Exactly one uses the singular string: 1 gives the singular text, while 5, and also 0,
		// give the counted text.
		if (voicemailCount == 1) {
			content = ctx.getString(R.string.notify_new_voicemail_count);
		}

		// number carries the count onto the notification, and the ticker is replaced by the
		// content text chosen above.
		number = voicemailCount;
		tickerText = content;
		flags |= FLAG_AUTO_CANCEL;
		
		setLatestEventInfo(ctx, ctx.getString(R.string.new_voicemail),
				content, pendingContentIntent);

	}
}
