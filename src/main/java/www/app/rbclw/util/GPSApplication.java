package www.app.rbclw.util;

import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * The app's Application. Activities showing a map create mBMapManager once, before their
 * MapView is inflated.
 */
public class GPSApplication extends Application {
	private static GPSApplication mInstance = null;
	public BMapManager mBMapManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static GPSApplication getInstance() {
		return mInstance;
	}

	/**
	 * Map manager events: network and key permission errors are logged.
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.e("GPSApplication", "map network state: " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.e("GPSApplication", "map permission state: " + iError);
		}
	}
}
