// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

public class Graphic {
	private final Geometry geometry;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
	}

	public Geometry getGeometry() {
		return geometry;
	}
}
