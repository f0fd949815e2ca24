package com.belrito.android.common.connection;

/**
 * Location for the P-Access-Network-Info header: coordinates, or a cell id when there are none.
 */
public class PaniHeaderInfo {
	private final double latitude;
	private final double longitude;
	private final int cellId;

	public PaniHeaderInfo(double latitude, double longitude, int cellId) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.cellId = cellId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getCellId() {
		return cellId;
	}
}
