// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.location;

/** One location fix. The setters let a test build a fix to hand to a listener. */
public class BDLocation {
	private double latitude;
	private double longitude;
	private float radius;
	private float derect;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** Heading in degrees. */
	public float getDerect() {
		return derect;
	}

	public void setDerect(float derect) {
		this.derect = derect;
	}
}
