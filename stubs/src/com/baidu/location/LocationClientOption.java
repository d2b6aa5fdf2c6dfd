// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// LocationClient hands in no fix, so the options have nothing to act on and are not kept.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	/** Interval between fixes in ms. */
	public void setScanSpan(int scanSpan) {
	}
}
