// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null when the overlay's default marker is used. */
	public Drawable getMarker() {
		return marker;
	}
}
