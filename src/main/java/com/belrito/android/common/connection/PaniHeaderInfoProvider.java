package com.belrito.android.common.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Supplies location or cell data for the PANI header to the JNI manager, and listens to the GPS
 * and network providers while registered.
 */
public class PaniHeaderInfoProvider {

	private static int UNKNOWN = -1;

	private ClientCommonApplication app;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private CurrentLocationListener gpsLocationListener;
	private CurrentLocationListener networkLocationListener;

	public PaniHeaderInfoProvider(final ClientCommonApplication ctx) {
		app = ctx;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		gpsLocationListener = new CurrentLocationListener();
		networkLocationListener = new CurrentLocationListener();
	}

	/**
	 * Register method to start GPS and network location updates
	 */
	public void registerForGPSEvents() {
		if (app.isPaniEnabled()){
			final long locationUpdateInterval = ClientCommonApplication.getInstance().getUCConfiguration()
					.getGpsLocationUpdateInterval();
			// Location updates need a Looper thread, so the request is posted to the main looper;
			// this lets callers use any thread, and listener callbacks then arrive on the main
			// thread.
			Handler h = new Handler(app.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					// The interval (milliseconds) comes from configuration; 200 is the minimum
					// distance in metres between updates.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationUpdateInterval,
							200, gpsLocationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationUpdateInterval,
							200, networkLocationListener);

				}
			});
		}
	}

	/**
	 * Unregister method to stop GPS and network location updates
	 */
	public void unregisterForGPSEvents() {
		if (app.isPaniEnabled()){
			// Posting to the same main-thread queue keeps removal ordered after any register post
			// that is still pending.
			Handler h = new Handler(app.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					locationManager.removeUpdates(gpsLocationListener);
					locationManager.removeUpdates(networkLocationListener);
				}
			});
		}
	}

	/**
	 * Update the PANI header information
	 */
	public void updatePaniHeaderInfo() {
		// The header is cleared first, so when no location or cell ID is found, no stale header
		// remains.
		if (app.isSipEnabled()) {
			app.getTPJniManager().clearPaniHeaderInfo();
		}
		if (app.isPaniEnabled()) {
			try {
				app.getTPJniManager().setPaniHeaderInfo(generatePaniHeaderData());
			} catch (PaniHeaderException e) {
			}
		}
	}

	/**
	 * Generates PANI header generation data
	 * 
	 * @throws PaniHeaderException if neither a location nor a cell ID is available
	 */
	private PaniHeaderInfo generatePaniHeaderData() throws PaniHeaderException {
		// gets the location from GPS provider, or if GPS location is not
		// available, get the Network (WiFi or Cellular location)
		Location location = getLocationFromProvider(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = getLocationFromProvider(LocationManager.NETWORK_PROVIDER);
		}
		// -200 is outside the valid latitude and longitude ranges and marks "no coordinates" when
		// only a cell ID is sent.
		double latitude = -200.0;
		double longitute = -200.0;
		// The cell ID stays -1 whenever coordinates are present; the two are never both filled.
		int cellId = UNKNOWN;
		// if no location is available, give Cell ID
		if (location == null) {
			cellId = getCellId();
			if (cellId == UNKNOWN) {
				// The caller swallows this and leaves the header cleared.
				throw new PaniHeaderException();
			}
		} else {
			latitude = location.getLatitude();
			longitute = location.getLongitude();
		}
		return new PaniHeaderInfo(latitude, longitute, cellId);
	}

	/**
	 * Gets the location from a Location provider (GPS or Network)
	 */
	private Location getLocationFromProvider(String provider) {
		Location location = null;
		// A disabled provider yields null without consulting its last known fix.
		if (locationManager.isProviderEnabled(provider)) {
			location = locationManager.getLastKnownLocation(provider);
		}
		return location;
	}

	/**
	 * Gets the Cell ID from the telephony manager. If any errors, return -1
	 */
	private int getCellId() {
		GsmCellLocation cellLocation = null;
		int cellId = UNKNOWN;
		try {
			// A non-GSM cell location fails the cast, and any such exception leaves the result at
			// -1.
			cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
		} catch (Exception e) {
		}
		if (cellLocation != null) {
			cellId = cellLocation.getCid();
		}
		return cellId;
	}

	/**
	 * Every location change rebuilds the header from the last known locations, not from the passed
	 * location.
	 */
	private class CurrentLocationListener implements LocationListener {
		/**
		 * Update the PANI header information based on the new location
		 */
		@Override
		public void onLocationChanged(Location loc) {
			updatePaniHeaderInfo();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private class PaniHeaderException extends Throwable {
		private static final long serialVersionUID = -8014189996178723370L;
	}
}
