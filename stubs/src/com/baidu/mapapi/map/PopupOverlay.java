// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// It keeps the shown bitmaps, point and offset; a test taps the popup with click(index). The
// MapView keeps the popup made on it (MapView.getPopupOverlay()).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private final PopupClickListener listener;
	private Bitmap[] bitmaps;
	private GeoPoint point;
	private int yOffset;
	private boolean showing;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.listener = listener;
		mapView.setPopupOverlay(this);
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		this.bitmaps = bitmaps;
		this.point = point;
		this.yOffset = yOffset;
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

	public int getYOffset() {
		return yOffset;
	}

	/** Taps bitmap index of the shown popup; does nothing while it is hidden. */
	public void click(int index) {
		if (showing && listener != null) {
			listener.onClickedPopup(index);
		}
	}
}
