// Plain stand-in for the Baidu map/location SDK, written for this app's calls.
// It hands in no fix of its own, so a registered listener is never called and start/stop do
// nothing.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
	}

	public void stop() {
	}
}
