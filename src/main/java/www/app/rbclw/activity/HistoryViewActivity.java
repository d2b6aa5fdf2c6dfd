/*
 * Shows a device's recorded track between two times on a map and lets the user step or play
 * through it point by point. onCreate reads the start and end times from the intent, and init
 * wires the views and the map before GetData asks the web service for the history.
 * onWebServiceReceive turns the reply into list, draws the polyline and sets the seek bar range.
 * The seek bar progress is the index into list: every change calls moveToPoint, which anchors the
 * popup and marker on that point. While play is checked, a thread started in onResume posts a
 * message every 250 ms to mhandler, which advances the bar. Tapping the popup requests the address
 * of the current point.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.model.Location;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.GPSApplication;
import www.app.rbclw.util.WebService;

/**
 * Both web requests report to onWebServiceReceive, which tells them apart by the id given to each
 * WebService: 0 for the history, 1 for an address.
 */
public class HistoryViewActivity extends Activity implements
		WebService.WebServiceListener {
	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * Draws the phone's own position from locData, which MyLocationListener keeps filling.
	 */
	locationOverlay myLocationOverlay = null;
	LocationData locData = null;
	private CheckBox checkBox_play;
	public MyLocationListener myListener = new MyLocationListener();
	LocationClient mLocClient;
	boolean isRequest = false;
	/**
	 * Stays true until moveToPoint first runs after a load, and each successful load sets it back,
	 * so the first shown point of a track zooms the map to 15.
	 */
	boolean isFirstLoc = true;// 首次定位
	private View mPopupW;// popwindow弹出层
	private ImageView mMark;// 标志
	private TextView pop_textView;// 页面上popwindow显示设备的信息的文本控件
	private GraphicsOverlay graphicsOverlay;
	// 底部菜单象栏部件
	private SeekBar seekBar_play;
	// 页面标题
	private ImageButton btnBack;
	private TextView tvTitle;
	Drawable drawable;

	/**
	 * Track points in the order the service returned them; seek bar progress indexes this list, so
	 * the bar's max is kept at size minus one.
	 */
	private List<Location> list;
	/**
	 * Passed unchanged to the service as StartTime and EndTime.
	 */
	private String start, end;
	/**
	 * Replaced with a new thread in each onResume and interrupted in onPause, so one ticker runs
	 * while the activity is visible.
	 */
	private Thread playThread = null;
	private TextView textview_address;
	private LinearLayout linearLayout_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as the window feature cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GPSApplication appgps = (GPSApplication) this.getApplication();
		// The map manager lives on the application object and is built only once; this happens
		// before setContentView inflates the layout that holds the map view.
		if (appgps.mBMapManager == null) {
			appgps.mBMapManager = new BMapManager(this);
			appgps.mBMapManager.init(new GPSApplication.MyGeneralListener());
		}
		this.start = this.getIntent().getStringExtra("start");
		this.end = this.getIntent().getStringExtra("end");
		// Created before init because init ends in GetData, which clears the list.
		this.list = new LinkedList<Location>();
		setContentView(R.layout.activity_historyview);
		init();
	};

	private void init() {
		linearLayout_address = this.findViewById(R.id.linearLayout_address);
		linearLayout_address.setVisibility(View.GONE);
		textview_address = this.findViewById(R.id.textView_address);
		textview_address.setText("");
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.history);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				finish();
			}
		});
		// Inflated without a parent; it is added below to the map view as a child placed by a
		// geographic point.
		this.mPopupW = LayoutInflater.from(this).inflate(
				R.layout.history_pop, null);
		mMark = new ImageView(this);
		mMark.setMinimumHeight(60);
		mMark.setMinimumWidth(60);
		pop_textView = this.mPopupW.findViewById(R.id.mychildhistory_pop_textView);
		// 地图上绘制轨迹
		this.mMapView = findViewById(R.id.bmapsView);
		this.mMapController = mMapView.getController();
		this.mMapView.getController().enableClick(true);
		this.mMapView.setBuiltInZoomControls(true);
		this.mMapController.setZoom(11);
		this.mMapController.setCenter(new GeoPoint(31245454, 121489747));
		// Marker and popup start with no point and hidden; moveToPoint gives them a point and
		// shows them.
		this.mMapView.addView(mMark, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null,
				81));
		mMark.setVisibility(View.GONE);
		this.mMapView.addView(mPopupW, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null,
				81));
		mPopupW.setVisibility(View.GONE);
		// Asks for the address of the point at the current progress; the bounds check keeps the
		// index inside list.
		mPopupW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HistoryViewActivity.this.list.size() > 0) {
					if (HistoryViewActivity.this.seekBar_play.getProgress() < HistoryViewActivity.this.list
							.size()) {
						linearLayout_address.setVisibility(View.VISIBLE);
						GetAddress(HistoryViewActivity.this.list
								.get(HistoryViewActivity.this.seekBar_play
										.getProgress()).lat,
								HistoryViewActivity.this.list
										.get(HistoryViewActivity.this.seekBar_play
												.getProgress()).lng);
					}
				}
			}
		});
		// 实例化定位类
		mLocClient = new LocationClient(this.getApplicationContext());
		// 注册定位监听通知
		mLocClient.registerLocationListener(myListener);
		// 初始化当前定位
		this.locData = new LocationData();
		// 定位选项
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks the location client for a new fix every 10000 ms.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		mLocClient.start();// 开启定位
		// 初始化自定义的图层
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		// 初始化自定义的图层
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		mMapView.refresh(); // 刷新地图视图

		this.checkBox_play = this.findViewById(R.id.checkBox_play);
		this.checkBox_play
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// The bar is disabled during playback so a drag cannot fight the handler's
						// stepping; unchecking re-enables it.
						if (checkBox_play.isChecked()) {
							seekBar_play.setEnabled(false);

						} else {
							seekBar_play.setEnabled(true);
						}
					}
				});
		this.seekBar_play = findViewById(R.id.seekBar_play);
		this.seekBar_play
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1,
							boolean arg2) {
						// Runs for user drags, for the handler's steps and for setProgress in the
						// reply handler alike.
						moveToPoint(arg1);
					}
				});
		GetData();
		this.graphicsOverlay = new GraphicsOverlay(mMapView);
		this.mMapView.getOverlays().add(graphicsOverlay);

		// On every touch, a visible popup or marker is re-anchored on the current point so it
		// follows map moves; returning false leaves the touch to the map for panning and zooming.
		this.mMapView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (HistoryViewActivity.this.list.size() > 0) {
					// Degrees become integer microdegrees by multiplying by 1E6 and truncating,
					// e.g. 22.54319999 gives 22543199.
					GeoPoint p = new GeoPoint(
							(int) (HistoryViewActivity.this.list
									.get(HistoryViewActivity.this.seekBar_play
											.getProgress()).lat * 1E6),
							(int) (HistoryViewActivity.this.list
									.get(HistoryViewActivity.this.seekBar_play
											.getProgress()).lng * 1E6));

					if (HistoryViewActivity.this.mPopupW.getVisibility() == View.VISIBLE) {
						MapView.LayoutParams geoLp = (MapView.LayoutParams) HistoryViewActivity.this.mPopupW
								.getLayoutParams();
						// The offset is reset before each use and y set to -25, which lifts the
						// popup off the point so it does not cover the marker.
						geoLp.x = 0;
						geoLp.y = 0;
						geoLp.point = p;
						geoLp.y = geoLp.y - 25;
						HistoryViewActivity.this.mMapView.updateViewLayout(
								HistoryViewActivity.this.mPopupW, geoLp);
						HistoryViewActivity.this.mPopupW
								.setVisibility(View.VISIBLE);
						// The text is name, a source label (string jz when dataType is 2,
						// otherwise "GPS"), time, speed in km/h and direction.
						HistoryViewActivity.this.pop_textView
								.setText(new StringBuilder()
										.append(HistoryViewActivity.this.list
												.get(HistoryViewActivity.this.seekBar_play
														.getProgress()).name)
										.append("      ")
										.append(HistoryViewActivity.this.list
												.get(HistoryViewActivity.this.seekBar_play
														.getProgress()).dataType == 2 ? HistoryViewActivity.this
												.getResources().getString(
														R.string.jz) : "GPS")
										.append("\n")
										.append(HistoryViewActivity.this.list
												.get(HistoryViewActivity.this.seekBar_play
														.getProgress()).time)
										.append("\n ")
										.append(HistoryViewActivity.this
												.getResources().getString(
														R.string.speed))
										.append(":")
										.append(HistoryViewActivity.this.list
												.get(HistoryViewActivity.this.seekBar_play
														.getProgress()).speed)
										.append("Km/h ")
										.append(HistoryViewActivity.this
												.getResources().getString(
														R.string.dir))
										.append(":")
										.append(HistoryViewActivity.this.list
												.get(HistoryViewActivity.this.seekBar_play
														.getProgress()).course)
										.toString());
					}
					if (HistoryViewActivity.this.mMark.getVisibility() == View.VISIBLE) {
						MapView.LayoutParams geoLm = (MapView.LayoutParams) HistoryViewActivity.this.mMark
								.getLayoutParams();
						geoLm.x = 0;
						geoLm.y = 0;
						geoLm.point = p;
						HistoryViewActivity.this.mMapView.updateViewLayout(
								HistoryViewActivity.this.mMark, geoLm);
						HistoryViewActivity.this.mMark.setVisibility(View.VISIBLE);
					}
					HistoryViewActivity.this.mMapView.refresh();
				}
				return false;
			}
		});

	}

	/**
	 * Uses request id 1, so the reply lands in the address branch of onWebServiceReceive;
	 * coordinates travel as decimal strings.
	 */
	private void GetAddress(double lat, double lng) {
		WebService ws = new WebService(this, 1, true, "GetAddressByLatlng");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", "zh-cn");
		ws.addWebServiceListener(this);
		ws.SyncGet(property);

	}

	/**
	 * Builds one polyline from list, dropping a point whose microdegree coordinates equal the last
	 * point kept. For example, positions A, A, B, A give vertices A, B, A: only back-to-back
	 * repeats are removed.
	 */
	public Graphic drawLine() {
		Geometry lineGeometry = new Geometry();

		List<GeoPoint> linePoints = new LinkedList<GeoPoint>();
		for (int i = 0; i < this.list.size(); i++) {
			GeoPoint p = new GeoPoint((int) (this.list.get(i).lat * 1E6),
					(int) (this.list.get(i).lng * 1E6));
			if (linePoints.size() > 0
					&& linePoints.get(linePoints.size() - 1).getLatitudeE6() == p
							.getLatitudeE6()
					&& linePoints.get(linePoints.size() - 1).getLongitudeE6() == p
							.getLongitudeE6()) {
			} else {
				linePoints.add(p);
			}
		}
		// The kept points are copied into an array because setPolyLine takes an array.
		GeoPoint[] polyLine = new GeoPoint[linePoints.size()];
		for (int i = 0; i < linePoints.size(); i++) {
			polyLine[i] = linePoints.get(i);
		}

		lineGeometry.setPolyLine(polyLine); // 设置几何图形为折线
		Symbol lineSymbol = new Symbol(); // 设置线的样式
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 68;
		lineColor.green = 136;
		lineColor.blue = 0;
		// Alpha 255 makes the line fully opaque; the line is drawn 5 wide.
		lineColor.alpha = 255;
		lineSymbol.setLineSymbol(lineColor, 5);
		return new Graphic(lineGeometry, lineSymbol);
	}

	/**
	 * Clears list, then requests the selected device's history with id 0, passing the time zone
	 * and key from AppData and a SelectCount of 10000.
	 */
	private void GetData() {
		this.list.clear();
		WebService ws = new WebService(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("StartTime", this.start);
		property.put("EndTime", this.end);
		property.put("TimeZone", AppData.GetInstance(this).getTimeZone());
		property.put("ShowLBS", 1);
		property.put("MapType", "Baidu");
		property.put("SelectCount", 10000);
		property.put("Key", AppData.GetInstance(this).getKey());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * A location overlay whose tap hook just returns true and does nothing else.
	 */
	public class locationOverlay extends MyLocationOverlay {
		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		// Overlays are cleared and the map destroyed before the activity's own teardown.
		this.mMapView.clearAnimation();
		this.mMapView.getOverlays().clear();
		this.mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking stops the stepping; the interrupt breaks the sleep in the ticker, whose loop
		// ends through the catch.
		checkBox_play.setChecked(false);
		if (this.playThread != null) {
			playThread.interrupt();
		}
		this.mMapView.onPause();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Posts message 0 every 250 ms whether or not play is on; the handler decides whether to
		// step, so playback runs at four points per second.
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(250);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		this.mMapView.onResume();
		if (mLocClient != null) {
			mLocClient.start();
		}
		super.onResume();
		// When a password is saved and the lock flag is set, each resume opens JiesuoActivity with
		// the password and "home" as extras.
		Intent _intent = new Intent();
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass())
				&& AppData.GetInstance(HistoryViewActivity.this).getLock()) {
			_intent.setClass(HistoryViewActivity.this, JiesuoActivity.class);
			_intent.putExtra("mima", AppData.GetInstance(this).getPass());
			_intent.putExtra("activity", "home");
			startActivity(_intent);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mMapView != null) {
			// The map view keeps its own state, so the bundle is passed on to it.
			this.mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (this.mMapView != null) {
			this.mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// For the history, state 0 means a "devices" array follows; any other state leaves list
		// empty, so the no_msg toast appears and both controls are disabled.
		if (id == 0) {// 历史轨迹
			try {
				JSONObject jsonObject = new JSONObject(result);
				this.list.clear();
				int state = jsonObject.getInt("state");
				switch (state) {
				case 0:
					JSONArray jsonArray = jsonObject.getJSONArray("devices");
					for (int i = 0, count = jsonArray.length(); i < count; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						// Each item gives date, lng, lat, c (course), s (speed) and stop; id and
						// name come from the selected device, not the reply.
						Location l = new Location();
						l.deviceid = AppData.GetInstance(this)
								.getSelectedDevice();
						l.name = AppData.GetInstance(this)
								.getSelectedDeviceName();
						l.time = item.getString("date");
						l.lng = Double.parseDouble(item.getString("lng"));
						l.lat = Double.parseDouble(item.getString("lat"));
						l.course = item.getString("c");
						l.speed = Double.parseDouble(item.getString("s"));
						l.status = item.getInt("stop");
						this.list.add(l);
					}
					break;
				default:
					break;
				}
				if (this.list.size() == 0) {
					Toast.makeText(this, R.string.no_msg, Toast.LENGTH_SHORT)
							.show();
					checkBox_play.setEnabled(false);
					seekBar_play.setEnabled(false);

				} else {
					// The line is redrawn, and the next moveToPoint zooms in again. The range
					// becomes 0 to size minus one, e.g. 120 points give 0..119.
					this.graphicsOverlay.setData(drawLine());
					isFirstLoc = true;
					seekBar_play.setProgress(0);
					seekBar_play.setMax(this.list.size() - 1);
				}
			} catch (JSONException e) {
				// A malformed reply is printed and the controls are left as they were.
				e.printStackTrace();
			}
		} else {
			// The address shows as "device name:address"; an empty reply hides the text.
			if (result.length() > 0) {
				textview_address.setVisibility(View.VISIBLE);
				textview_address.setText(new StringBuilder().append(
						AppData.GetInstance(this).getSelectedDeviceName())
						.append(":").append(result).toString());
			} else {
				textview_address.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Copies each fix into locData and redraws the own-position overlay; a null fix is ignored.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			HistoryViewActivity.this.locData.latitude = location.getLatitude();
			HistoryViewActivity.this.locData.longitude = location
					.getLongitude();
			// 如果不显示定位精度圈，将accuracy赋值为0即可
			HistoryViewActivity.this.locData.accuracy = location.getRadius();
			HistoryViewActivity.this.locData.direction = location.getDerect();
			myLocationOverlay.setData(locData);
			HistoryViewActivity.this.mMapView.refresh();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * This moves the popup and mark to the point at index and pans the map there. It does nothing
	 * while the list is empty.
	 */
	private void moveToPoint(int index) {

		// On the first call after a load, the map zooms to 15 and the marker gets its image. The
		// popup and marker are then anchored on the point, and the map animates to center it.
		if (this.list.size() > 0) {
			if (isFirstLoc) {
				mMapController.setZoom(15);
				isFirstLoc = false;
				mMark.setImageDrawable(getResources().getDrawable(R.mipmap.marker));

			}
			GeoPoint p = new GeoPoint((int) (list.get(index).lat * 1E6),
					(int) (list.get(index).lng * 1E6));
			{
				// The popup is shown with its text rebuilt from the same fields used in the touch
				// listener.
				MapView.LayoutParams geoLp = (MapView.LayoutParams) this.mPopupW
						.getLayoutParams();
				geoLp.x = 0;
				geoLp.y = 0;
				geoLp.point = p;
				geoLp.y = geoLp.y - 25;
				this.mMapView.updateViewLayout(this.mPopupW, geoLp);
				this.mPopupW.setVisibility(View.VISIBLE);
				this.pop_textView.setText(new StringBuilder()
						.append(list.get(index).name)
						.append("      ")
						.append(list.get(index).dataType == 2 ? this
								.getResources().getString(R.string.jz) : "GPS")
						.append("\n")
						.append(list.get(index).time)
						.append("\n ")
						.append(this.getResources()
								.getString(R.string.speed))
						.append(":")
						.append(list.get(index).speed)
						.append("Km/h ")
						.append(this.getResources().getString(R.string.dir))
						.append(":")
						.append(list.get(index).course)
						.toString());
			}
			{
				MapView.LayoutParams geoLm = (MapView.LayoutParams) this.mMark
						.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = p;
				this.mMapView.updateViewLayout(this.mMark, geoLm);
				this.mMark.setVisibility(View.VISIBLE);
			}
			// Centering happens after both views move, so one refresh draws them at the new point.
			this.mMapController.animateTo(p);
			this.mMapView.refresh();

		}

	}

	/**
	 * Created on the main thread, so messages from the ticker run here, where the views may be
	 * touched. Each tick while playing adds one to progress until it reaches max. It then unchecks
	 * play, and through the checkbox listener that re-enables the bar.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					} else {

						checkBox_play.setChecked(false);

					}
				}
			} catch (Exception e) {
				// Any failure in a tick is printed, and the next tick tries again.
				e.printStackTrace();
			}
		}
	};
}
