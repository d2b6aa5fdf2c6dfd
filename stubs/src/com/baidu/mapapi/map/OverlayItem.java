// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** Nothing is drawn, so the marker is not kept. */
	public void setMarker(Drawable marker) {
	}
}
