// Stand-in for the Baidu location SDK (not available here): the position comes from Android's
// LocationManager (GPS provider, last known fix), passed on as it is, without a change of datum.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final double altitude;

	BDLocation(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
