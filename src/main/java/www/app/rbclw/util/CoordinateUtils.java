/*
 * Two separate conversions share the constants. bd09togcj02 undoes BD-09's offset with a fixed
 * shift and then a small polar correction; gcj02towgs84 computes the GCJ-02 offset at the given
 * point and subtracts it once, a single-step estimate rather than an exact inverse.
 */
package www.app.rbclw.util;

/**
 * Conversions between BD-09 (Baidu), GCJ-02 and WGS-84 coordinates, with the public formulas.
 * Each returns {lng, lat}.
 */
public class CoordinateUtils {
	/**
	 * Used only by bd09togcj02, where it scales the sine and cosine corrections.
	 */
	private static final double x_pi = Math.PI * 3000.0 / 180.0;
	private static final double pi = Math.PI;
	private static final double a = 6378245.0;
	private static final double ee = 0.00669342162296594323;

	/**
	 * BD-09 to GCJ-02.
	 */
	public static double[] bd09togcj02(double bd_lng, double bd_lat) {
		double x = bd_lng - 0.0065;
		double y = bd_lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		double gg_lng = z * Math.cos(theta);
		double gg_lat = z * Math.sin(theta);
		return new double[] { gg_lng, gg_lat };
	}

	/**
	 * GCJ-02 to WGS-84; a point outside China is returned unchanged.
	 */
	public static double[] gcj02towgs84(double lng, double lat) {
		if (out_of_china(lng, lat)) {
			return new double[] { lng, lat };
		}
		// The offset polynomials take coordinates relative to 105 E, 35 N; a and ee then turn
		// their results into degree offsets for this latitude.
		double dlat = transformlat(lng - 105.0, lat - 35.0);
		double dlng = transformlng(lng - 105.0, lat - 35.0);
		double radlat = lat / 180.0 * pi;
		double magic = Math.sin(radlat);
		magic = 1 - ee * magic * magic;
		double sqrtmagic = Math.sqrt(magic);
		dlat = (dlat * 180.0) / ((a * (1 - ee)) / (magic * sqrtmagic) * pi);
		dlng = (dlng * 180.0) / (a / sqrtmagic * Math.cos(radlat) * pi);
		double mglat = lat + dlat;
		double mglng = lng + dlng;
		// The forward offset at the input is taken as the offset to remove: 2 * input - (input +
		// offset) = input - offset.
		return new double[] { lng * 2 - mglng, lat * 2 - mglat };
	}

	private static double transformlat(double lng, double lat) {
		double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat
				+ 0.2 * Math.sqrt(Math.abs(lng));
		ret += (20.0 * Math.sin(6.0 * lng * pi) + 20.0 * Math.sin(2.0 * lng * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(lat * pi) + 40.0 * Math.sin(lat / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(lat / 12.0 * pi) + 320 * Math.sin(lat * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformlng(double lng, double lat) {
		double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat
				+ 0.1 * Math.sqrt(Math.abs(lng));
		ret += (20.0 * Math.sin(6.0 * lng * pi) + 20.0 * Math.sin(2.0 * lng * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(lng * pi) + 40.0 * Math.sin(lng / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(lng / 12.0 * pi) + 300.0 * Math.sin(lng / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}

	private static boolean out_of_china(double lng, double lat) {
		// A rough bounding box; for example (139.7, 35.7) has lng above 137.8347 and comes back
		// unchanged.
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}
}
