// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Keeps the map's centre and zoom; MapView places its child views from them. */
public class MapController {
	private final MapView mapView;
	private GeoPoint center;
	private int zoom;
	private boolean clickEnabled;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		mapView.requestLayout();
	}

	public int getZoom() {
		return zoom;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
		mapView.requestLayout();
	}

	/** Moves the centre to point at once (no animation in this stand-in). */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public GeoPoint getCenter() {
		return center;
	}
}
