package com.belrito.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents the app starts its screens and calls with.
 */
public final class IntentUtils {

	private IntentUtils() {
	}

	/**
	 * NEW_TASK lets the application, services and notifications start it; SINGLE_TOP reuses a
	 * running instance through onNewIntent.
	 */
	public static Intent createSingleTopActivityIntent(Context context, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/** A call of the number through the phone's own dialer. */
	public static Intent getActionCallIntent(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
