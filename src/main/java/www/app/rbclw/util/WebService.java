package www.app.rbclw.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import www.app.rbclw.R;

/**
 * Calls one method of the web service with an HTTP GET:
 * url/methodName?name=value&... (each value URL-encoded from String.valueOf).
 * The reply is XML whose root element's text is the result, e.g.
 * &lt;string xmlns="http://tempuri.org/"&gt;{"state":0}&lt;/string&gt; or &lt;int&gt;1&lt;/int&gt;.
 * Listeners get that text; on a network failure no listener is called.
 * When the system property server.host is set, it replaces the host of the URL (port and path kept).
 */
public class WebService {
	private static final String TAG = "WebService";
	private static final String DEFAULT_URL = "http://203.0.113.10:8080/openapiv3.asmx";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private Context context;
	private int requestCode;
	private boolean showProgress;
	private String methodName;
	private String url = DEFAULT_URL;

	private Vector<WebServiceListener> listeners = new Vector<WebServiceListener>();
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;

	public interface WebServiceListener extends EventListener {
		public void onWebServiceReceive(String methodName, int requestCode, String result);
	}

	public WebService(Context context, int requestCode, boolean showProgress, String methodName) {
		this.context = context;
		this.requestCode = requestCode;
		this.showProgress = showProgress;
		this.methodName = methodName;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	/**
	 * Sends the request on a worker thread; listeners are called on the main thread.
	 */
	public void SyncGet(final HashMap<String, Object> property) {
		showProgressDialog();
		new Thread() {
			public void run() {
				final String result = Get(property);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						if (result != null) {
							notifyListeners(result);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sends the request on a worker thread; listeners are called on that worker thread.
	 */
	public void SyncGetReturnByThread(final HashMap<String, Object> property) {
		showProgressDialog();
		new Thread() {
			public void run() {
				String result = Get(property);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
					}
				});
				if (result != null) {
					notifyListeners(result);
				}
			}
		}.start();
	}

	private void notifyListeners(String result) {
		Object[] copy = listeners.toArray();
		for (Object l : copy) {
			((WebServiceListener) l).onWebServiceReceive(methodName, requestCode, result);
		}
	}

	/**
	 * Returns the root element's text of the reply, or null on any failure.
	 */
	private String Get(HashMap<String, Object> property) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder(replaceHost(url));
			sb.append('/').append(methodName);
			if (property != null) {
				char sep = '?';
				for (Map.Entry<String, Object> e : property.entrySet()) {
					sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					sep = '&';
				}
			}
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, methodName + " HTTP " + code);
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return rootText(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, methodName + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String rootText(InputStream is) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.parse(is);
		return doc.getDocumentElement().getTextContent();
	}

	/**
	 * The system property server.host, when set, replaces the host of the URL; port and path stay.
	 */
	static String replaceHost(String url) {
		String host = System.getProperty("server.host");
		if (host == null) {
			return url;
		}
		try {
			URL u = new URL(url);
			return new URL(u.getProtocol(), host, u.getPort(), u.getFile()).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	private void showProgressDialog() {
		if (!showProgress || !(context instanceof Activity)) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Activity activity = (Activity) context;
				if (activity.isFinishing()) {
					return;
				}
				try {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity.getString(R.string.loading));
					progressDialog.setCancelable(true);
					progressDialog.show();
				} catch (Exception e) {
					Log.e(TAG, "progress dialog: " + e);
					progressDialog = null;
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			mainHandler.post(show);
		}
	}

	// Always runs on the main thread, after showProgressDialog's own main-thread work.
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(TAG, "progress dialog: " + e);
			}
			progressDialog = null;
		}
	}
}
