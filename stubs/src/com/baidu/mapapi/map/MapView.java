// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// A ViewGroup with no map tiles: it keeps its controller (centre, zoom), its overlays and the
// popup made on it, and places child views at their LayoutParams point on a Web Mercator
// projection around the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final String KEY_LAT = "com.baidu.mapapi.map.MapView.centerLatE6";
	private static final String KEY_LNG = "com.baidu.mapapi.map.MapView.centerLngE6";
	private static final String KEY_ZOOM = "com.baidu.mapapi.map.MapView.zoom";

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private PopupOverlay popupOverlay;
	private boolean builtInZoomControls;
	private boolean paused;
	private boolean destroyed;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	void setPopupOverlay(PopupOverlay popupOverlay) {
		this.popupOverlay = popupOverlay;
	}

	/** The popup last made on this map, or null. */
	public PopupOverlay getPopupOverlay() {
		return popupOverlay;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public boolean isBuiltInZoomControls() {
		return builtInZoomControls;
	}

	/** Redraws after overlay changes. */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void destroy() {
		destroyed = true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void onSaveInstanceState(Bundle outState) {
		GeoPoint c = controller.getCenter();
		if (c != null) {
			outState.putInt(KEY_LAT, c.getLatitudeE6());
			outState.putInt(KEY_LNG, c.getLongitudeE6());
		}
		outState.putInt(KEY_ZOOM, controller.getZoom());
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		if (savedInstanceState.containsKey(KEY_LAT)) {
			controller.setCenter(new GeoPoint(savedInstanceState.getInt(KEY_LAT),
					savedInstanceState.getInt(KEY_LNG)));
		}
		if (savedInstanceState.containsKey(KEY_ZOOM)) {
			controller.setZoom(savedInstanceState.getInt(KEY_ZOOM));
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * A child with no point sits at (x, y). A child with a point is placed so that its alignment
	 * spot (BOTTOM_CENTER: middle of its bottom edge) is on the point, moved by (x, y).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = lp.x;
			int top = lp.y;
			if (lp.point != null) {
				GeoPoint c = controller.getCenter() != null ? controller.getCenter() : new GeoPoint(0, 0);
				double[] p = mercator(lp.point, controller.getZoom());
				double[] o = mercator(c, controller.getZoom());
				left += (int) Math.round((r - l) / 2.0 + p[0] - o[0]);
				top += (int) Math.round((b - t) / 2.0 + p[1] - o[1]);
				switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL:
					left -= w / 2;
					break;
				case Gravity.RIGHT:
					left -= w;
					break;
				}
				switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					top -= h / 2;
					break;
				case Gravity.BOTTOM:
					top -= h;
					break;
				}
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/** Pixel position of g on a 256 * 2^zoom pixel world map. */
	private static double[] mercator(GeoPoint g, int zoom) {
		double size = 256 * Math.pow(2, zoom);
		double lat = Math.toRadians(g.getLatitudeE6() / 1E6);
		double x = (g.getLongitudeE6() / 1E6 + 180) / 360 * size;
		double y = (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * size;
		return new double[] { x, y };
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The point is at the middle of the view's bottom edge (Gravity BOTTOM | CENTER_HORIZONTAL). */
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
