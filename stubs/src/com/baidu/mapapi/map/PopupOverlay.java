// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// It keeps whether it is shown, its bitmaps and its point; the MapView keeps the popup made on it
// (MapView.getPopupOverlay()). Nothing taps it, so its listener is never called.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private Bitmap[] bitmaps;
	private GeoPoint point;
	private boolean showing;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mapView.setPopupOverlay(this);
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		this.bitmaps = bitmaps;
		this.point = point;
		showing = true;
	}

	public void hidePop() {
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	public Bitmap[] getBitmaps() {
		return bitmaps;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
