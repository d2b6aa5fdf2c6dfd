// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Keeps the map's centre and zoom. */
public class MapController {
	private GeoPoint center;
	private int zoom;

	public void enableClick(boolean enabled) {
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getZoom() {
		return zoom;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	/** Moves the centre to point at once (no animation in this stand-in). */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public GeoPoint getCenter() {
		return center;
	}
}
