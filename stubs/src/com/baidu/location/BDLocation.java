// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.location;

/** One location fix, as a BDLocationListener reads it. */
public class BDLocation {
	private double latitude;
	private double longitude;
	private float radius;
	private float derect;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	/** Heading in degrees. */
	public float getDerect() {
		return derect;
	}
}
