// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
	private GeoPoint[] polyLine;

	public void setPolyLine(GeoPoint[] points) {
		this.polyLine = points.clone();
	}

	public GeoPoint[] getPolyLine() {
		return polyLine;
	}
}
