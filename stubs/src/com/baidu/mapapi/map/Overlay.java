// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi.map;

/** Base of everything MapView.getOverlays() holds. */
public abstract class Overlay {
}
