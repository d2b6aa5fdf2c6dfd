// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// Nothing is drawn, so the own-location point and compass are not kept.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
	}

	public void enableCompass() {
	}

	/** Called when the own-location point is tapped; true means handled. */
	protected boolean dispatchTap() {
		return false;
	}
}
