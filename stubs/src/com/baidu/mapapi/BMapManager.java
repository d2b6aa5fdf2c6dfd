// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	/** There is no key or network to check, so it always succeeds and never calls the listener. */
	public boolean init(MKGeneralListener listener) {
		return true;
	}
}
