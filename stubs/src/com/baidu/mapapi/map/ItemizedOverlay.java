// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// A test taps item i with tap(i), which calls the subclass's onTap(int).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	/** Taps item index as a finger would; false when there is no such item. */
	public boolean tap(int index) {
		if (index < 0 || index >= items.size()) {
			return false;
		}
		return onTap(index);
	}

	/** An item was tapped. */
	protected boolean onTap(int index) {
		return false;
	}

	/** The map was tapped at pt (outside any item). */
	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}
