// Stand-in for the Baidu location SDK's BDLocation: one reported position. Without a fix both
// coordinates are Double.MIN_VALUE, as the SDK reports a failed attempt.
package com.baidu.location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
