/*
 * Keeps the device awake during calls by switching among four states: none, CPU only, screen on,
 * and proximity screen-off. Each request method releases the locks the target state excludes,
 * acquires the ones it needs and records the state, returning early if already there;
 * releaseWakeLocks frees every lock. The WiFi lock is held in all three awake states. Every lock
 * is non-reference-counted, so one release frees it however many times it was acquired.
 */
package com.belrito.android.common.task;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.belrito.android.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WakeLockManager {

	private static String TAG = WakeLockManager.class.getName();
	private static final int SLEEP = 0;
	private static final int PARTIAL = 1;
	private static final int FULL = 2;
	private static final int PROXIMITY = 4;

	private PowerManager pm;
	private PowerManager.WakeLock partialLock;
	private PowerManager.WakeLock fullLock;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock proximityLock;
	private int mWakeState = SLEEP;

	public WakeLockManager(Context ctx) {

		// lock for CPU
		pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// Acquiring this lock turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly after
		// release.
		fullLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, TAG);
		fullLock.setReferenceCounted(false);

		partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, TAG);
		partialLock.setReferenceCounted(false);

		// lock for WIFI
		WifiManager wifim = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifim.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		wifiLock.setReferenceCounted(false);

		// lock for PROXIMITY
		initProximityWakeLock(pm);
	}
	
	/**
	 * Reads the proximity lock level by reflection and checks support with
	 * isWakeLockLevelSupported on API 17 and later, or by masking getSupportedWakeLockFlags before
	 * that. Any failure leaves proximityLock null, so proximity requests then only hold the CPU
	 * and WiFi locks.
	 */
	private boolean initProximityWakeLock(PowerManager pm) {
		try {
			Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			int proximityScreenOffWakeLock = field.getInt(null);

			Boolean isProximitySupported = false;
			
			if (Build.VERSION.SDK_INT >= 17) {
			    //Call isWakeLockLevelSupported directly (it's undocumented)
			    Method isWakeLockLevelSupportedMethod = pm.getClass().getDeclaredMethod("isWakeLockLevelSupported", new Class[] { int.class } );
			    isProximitySupported = (Boolean) isWakeLockLevelSupportedMethod.invoke(pm, proximityScreenOffWakeLock);
			} else {
			    //Check value returned by getSupportedWakeLockFlags
			    Method getSupportedWakeLockFlagsMethod = pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
			    int supportedFlags = (Integer) getSupportedWakeLockFlagsMethod.invoke(pm);
			    if ((supportedFlags & proximityScreenOffWakeLock) != 0)  isProximitySupported = true;
			}
			
			if (isProximitySupported) {
				proximityLock = pm.newWakeLock(proximityScreenOffWakeLock, TAG);
				proximityLock.setReferenceCounted(false);
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.v(TAG, "Impossible to get power manager supported wake lock flags");
			return false;
		}
		
		return true;
	}

	public void requestPartialWakeLock() {
		
		// Already in good state
		if (mWakeState == PARTIAL) {
			return;
		}
		
		// Coming from the proximity state the partial lock is already held, so only the proximity
		// lock is dropped and acquirePartialWakeLock does nothing.
		this.releaseFullWakeLock();
		this.releaseProximityWakeLock();
		
		// Acquire wake locks
		acquirePartialWakeLock();
		acquireWiFiWakeLock();
		
		mWakeState = PARTIAL;
	}

	public void requestFullWakeLock() {
		
		// Already in good state
		if (mWakeState == FULL){
			return;
		}
		
		this.releaseProximityWakeLock();
		// The full lock already keeps the CPU running, so the partial lock is dropped.
		this.releasePartialWakeLock();
		
		// Acquire wake locks
		acquireFullWakeLock();
		acquireWiFiWakeLock();
		
		mWakeState = FULL;
	}
	
	public void requestProximityWakeLock() {
		// Already in good state
		if (mWakeState == PROXIMITY){
			return;
		}

		// The partial lock is not released here because this state holds it alongside the
		// proximity lock.
		this.releaseFullWakeLock();

		// Acquire wake lock
		acquireProximityWakeLock();
		
		// Keep WiFi and CPU on
		acquirePartialWakeLock();
		acquireWiFiWakeLock();
		

		mWakeState = PROXIMITY;
	}

	public void releaseWakeLocks() {
		this.releaseFullWakeLock();
		this.releaseProximityWakeLock();
		this.releasePartialWakeLock();
		// The WiFi lock is released only here; switching between awake states keeps it.
		this.releaseWiFiWakeLock();
		mWakeState = SLEEP;
	}

	private void acquirePartialWakeLock() {
		// The isHeld checks make repeated requests no-ops, and the null checks cover a missing
		// proximity lock.
		if (partialLock != null && !partialLock.isHeld())
			partialLock.acquire();
	}

	private void acquireWiFiWakeLock() {
		if (wifiLock != null && !wifiLock.isHeld())
			wifiLock.acquire();

	}
	
	private void acquireFullWakeLock() {
		if (fullLock != null && !fullLock.isHeld())
			fullLock.acquire();					
	}
	
	private void acquireProximityWakeLock() {
		if (proximityLock != null && !proximityLock.isHeld())
			proximityLock.acquire();					
	}
	
	private void releasePartialWakeLock() {
		if (partialLock!=null && partialLock.isHeld()){
			partialLock.release();
		}
	}
	
	private void releaseProximityWakeLock() {
		if (proximityLock!=null && proximityLock.isHeld()){
			proximityLock.release();
		}
	}
	
	private void releaseFullWakeLock() {
		if (fullLock!=null && fullLock.isHeld()) {
			fullLock.release();
		}
	}
	
	private void releaseWiFiWakeLock() {
		if (wifiLock!=null && wifiLock.isHeld()){
			wifiLock.release();
		}

	}
	
}
