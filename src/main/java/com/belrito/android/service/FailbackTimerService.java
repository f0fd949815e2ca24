package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.task.WakeLockManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Service provoked by alarm. While holding a partial wake lock it triggers
 * a failback when SIP is enabled and the screen is off.
 *
 */
public class FailbackTimerService extends Service {

	/**
	 * Resolved once when the class loads. The instance fields below and onCreateFailbackTimer
	 * depend on it.
	 */
	private static ClientCommonApplication app = ClientCommonApplication.getInstance();
	private WakeLockManager wakeLockMan = new WakeLockManager(app);
	private ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private ConnectionManager conManager = app.getConnectionManager();

	/**
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * 
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Only needed if there is network.
		if (conManager.hasNetworkConnectivity()) {
			
			// Taken before the worker thread starts so the device stays awake until that thread
			// releases it.
			wakeLockMan.requestPartialWakeLock();
			
	        new Thread() {
	        	@Override
	            public void run() {
	        		
	                // Failback runs only when SIP is enabled and the screen is off. Otherwise the
	                // thread just holds the wake lock for the sleep period.
	                if (app.isSipEnabled() && app.isScreenOff()) {
	                	// Any network type other than "WIFI" is treated as mobile.
	                	if (conManager.getNetworkType().equals("WIFI")) {
	                		cm.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "enableHIPRI");
	                	} else {
	                		cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
	                	}

	                	app.getTPJniManager().doFailback();
	                }

	                try {
						// Keeps the wake lock for 10 s after the failback. An interrupted sleep
						// still reaches the release below.
						sleep(10000L);
	                } catch (InterruptedException e) {
						// Sleep is failed
					}

	                wakeLockMan.releaseWakeLocks();
	            }
	        }.start();
		}

	}

	/**
	 * Schedules a one-shot alarm that starts this service after the given
	 * number of seconds.
	 */
	public static void onCreateFailbackTimer(int intervalSeconds) {

		AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(app, FailbackTimerService.class);
		PendingIntent pi = PendingIntent.getService(app, 0, i, 0);
		// Delay in milliseconds, for example 60 seconds gives now + 60000. The same Intent with
		// request code 0 means a new call replaces an alarm that is still pending.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (intervalSeconds*1000), pi);
	}
}
