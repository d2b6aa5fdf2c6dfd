// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

public class Symbol {
	/** Nothing is drawn, so the line style is not kept. */
	public void setLineSymbol(Color color, int width) {
	}

	/** RGBA, each 0..255. */
	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}
}
