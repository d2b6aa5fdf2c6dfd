// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

public class GraphicsOverlay extends Overlay {
	private Graphic data;

	public GraphicsOverlay(MapView mapView) {
	}

	/** Sets the graphic drawn by this overlay, replacing the one before. */
	public void setData(Graphic graphic) {
		this.data = graphic;
	}

	public Graphic getData() {
		return data;
	}
}
