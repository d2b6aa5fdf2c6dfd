// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	/** Keeps the listener; there is no key or network to check, so it always succeeds. */
	public boolean init(MKGeneralListener listener) {
		this.listener = listener;
		return true;
	}
}
