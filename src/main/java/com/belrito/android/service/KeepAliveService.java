package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.notification.AppOnBackgroundNotification;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Runs while the user is signed in. As a foreground service with the ongoing "app running"
 * notification it keeps the process, and so its SIP and XMPP connections, alive in the
 * background.
 */
public class KeepAliveService extends Service {

	private static final String TAG = Log.getTagClient(KeepAliveService.class);

	/** Apart from the ids ApplicationNotificationManager uses. */
	private static final int NOTIFICATION_ID_APP_RUNNING = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		startForeground(NOTIFICATION_ID_APP_RUNNING,
				new AppOnBackgroundNotification(ClientCommonApplication.getInstance()));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		stopForeground(true);
		super.onDestroy();
	}
}
