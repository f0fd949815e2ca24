/*
 * Wakes the device on a repeating RTC_WAKEUP alarm, holds a partial wake lock for wakeDuration ms
 * on each wake, and, once counted wakes reach the expiry window, requests the HIPRI network
 * feature and sends a SIP register refresh. The static counter, expires, wakeInterval and
 * wakeDuration are shared by the static scheduling methods and every service start. setAlarm and
 * setRegisterExpire recompute the interval and duration through setValues, which zeroes counter;
 * cancelAlarm stops the alarm and also zeroes counter.
 */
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
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Service provoked by a repeating alarm. It holds a partial wake lock for a
 * while and refreshes the SIP registration before it expires.
 * 
 */
public class WiFiWakeService extends Service {

	private static final String TAG = Log.getTagClient(WiFiWakeService.class);
	/**
	 * Wakes counted since the last setValues or cancelAlarm; only onStart increments it.
	 */
	private static volatile int counter = 0;
	/**
	 * Milliseconds; setRegisterExpire stores half the given seconds here.
	 */
	private static volatile int expires = 45000;
	private static volatile int wakeInterval = 30000;
	private static volatile int wakeDuration = 10000;

	private static final int DEFAULT_EXPIRE_INTERVAL = 45000;
	private static final int DEFAULT_WAKEUP_INTERVAL = 30000;
	
	private static final int DEFAULT_WAKEUP_DURATION = 10000;

	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	private WakeLockManager wakeLockMan = new WakeLockManager(app);
	private ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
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

			Log.d(TAG, "[wifiAlarm] onStart" + " wakeCounter: " + counter + " expires: " + expires);
			// Taken before the worker starts, so the device stays awake until the worker releases
			// it.
			wakeLockMan.requestPartialWakeLock();
			// Counted on the calling thread before the worker starts, so the check below includes
			// this wake.
			counter++;
			new Thread() {
				public void run() {

					// With defaults 30000 and 45000, wake 1 gives 30000 and does not refresh,
					// while wake 2 gives 60000 and does. Every later wake also passes until
					// counter is reset.
					if (app.isSipEnabled() && (counter * wakeInterval) >= (expires)) {
						int result;

						String netType = conManager.getNetworkType();

						if (netType.equals("WIFI")) {
							result = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "enableHIPRI");
						} else {
							result = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
						}
						Log.d(TAG, "[wifiAlarm] startUsingNetworkFeature result: " + result + " net type: " + netType);
						Log.d(TAG, "[wifiAlarm] sendRefreshRegister");

						app.getTPJniManager().sendRefreshRegister();
					}

					try {
						// Keeps the wake lock for wakeDuration ms; an interrupt only ends the wait
						// early, and the lock is still released below.
						sleep(wakeDuration);
					} catch (InterruptedException e) {
						// Sleep is failed
						Log.e(TAG, "[wifiAlarm] sleep exc");
					}

					wakeLockMan.releaseWakeLocks();
					Log.d(TAG, "[wifiAlarm] wifi released");
				}
			}.start();
		} else {
			// No wake lock is taken and counter is not incremented here.
			Log.d(TAG, "[wifiAlarm] onStart no network connection, no wakelocks needed");
		}
	}

	/**
	 * Schedules a repeating alarm that starts this service every wake interval.
	 */
	public static void setAlarm(Context context) {
		Log.d(TAG, "[wifiAlarm] setAlarm");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, WiFiWakeService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		// Recomputes interval and duration from the current expires before they are used as the
		// alarm period.
		setValues();
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeInterval, wakeInterval, pi);
	}

	/**
	 * Rebuilds the same service intent with request code 0 so AlarmManager matches and cancels the
	 * PendingIntent from setAlarm.
	 */
	public static void cancelAlarm(Context context) {
		Log.d(TAG, "[wifiAlarm] cancelAlarm");
		Intent i = new Intent(context, WiFiWakeService.class);
		PendingIntent sender = PendingIntent.getService(context, 0, i, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		counter = 0;
	}

	public static void setRegisterExpire(int expiresValue) {
		Log.d(TAG, "[wifiAlarm] setRegisterExpire: " + expiresValue);
		
		// Integer math halves whole seconds first: 90 gives 45000, and 61 gives 30000.
		expires = expiresValue / 2 * 1000;
		setValues();
	}
	
	private static void setValues() {
		counter = 0;
		Log.d(TAG, "[wifiAlarm] wakeCounter set to " + counter);
		
		wakeInterval = DEFAULT_WAKEUP_INTERVAL;
		wakeDuration = DEFAULT_WAKEUP_DURATION;
		
		// Example: expires 20000 sets wakeInterval 20000 and keeps duration 10000; expires 5000
		// sets interval 5000 and duration 2500.
		if (expires < DEFAULT_WAKEUP_INTERVAL) {
			
			wakeInterval = expires;
			
			if (expires < DEFAULT_WAKEUP_DURATION) {
				wakeDuration = expires/2;
			}
		}
	}
}
