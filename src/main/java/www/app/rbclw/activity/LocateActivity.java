/*
 * Shows the latest position of the device selected in AppData on a Baidu map, next to the phone's
 * own position from the Baidu location client. While the activity is in the foreground, a
 * background thread posts to mhandler every 15 seconds, and mhandler calls GetData. The tracking
 * reply (id 0) refills list with at most one Location, and refreshhandler then redraws the marker,
 * re-shows the popup if popV is set, and asks for an address. Tapping the marker opens a popup and
 * the address bar; GetAddress only runs while that bar is visible, and its reply (id 1) fills
 * tvAddress. The nav button converts the first location from bd09 through gcj02 to wgs84 and opens
 * it as a geo: URI.
 */
package www.app.rbclw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.model.Location;
import www.app.rbclw.service.Alert;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.BMapUtil;
import www.app.rbclw.util.CoordinateUtils;
import www.app.rbclw.util.GPSApplication;
import www.app.rbclw.util.WebService;

public class LocateActivity extends Activity implements WebService.WebServiceListener, View.OnClickListener{

	private TextView tvTitle; 
	private LinearLayout llAddress;
	private TextView tvAddress;
	/**
	 * Cleared on every tracking reply, so it holds zero or one entry; MyOverlay.onTap indexes it
	 * directly because refreshhandler adds overlay items in list order after removeAll.
	 */
	private List<Location> list;

	/**
	 * Set to the selected device in init, so the first onResume sees no change and the first fetch
	 * comes from the polling thread instead.
	 */
	private int deviceId=0;

	private MapView mMapView=null;
	private MapController mMapController = null;
	LocationData locData = null;
	public MyLocationListener myListener = new MyLocationListener();
	locationOverlay myLocationOverlay = null;
	LocationClient mLocClient;
	boolean isRequest = false;
	/**
	 * Set true in onCreate and cleared after the first marker is drawn, so the map zooms to that
	 * marker only once per creation.
	 */
	boolean isFirstLoc = false;
	private MyOverlay mItems=null; 
	/**
	 * A new polling thread is created in each onResume and interrupted in onPause.
	 */
	private Thread getThread=null;
	private PopupOverlay   pop  = null;//弹出泡泡图层，浏览节点时使用
	/**
	 * True while the marker popup is open; refreshhandler uses it to redraw the popup with fresh
	 * data on every poll.
	 */
	private boolean popV = false;
	private TextView  popupText =null;//泡泡view
	private View viewCache = null;//自定义泡泡

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		isFirstLoc = true;
		list=new LinkedList<Location>();
		GPSApplication app = (GPSApplication) this.getApplication();  
		// The map manager is created once and kept on GPSApplication, before the layout containing
		// the MapView is inflated.
		if (app.mBMapManager == null) {  
			app.mBMapManager = new BMapManager(this);  
			app.mBMapManager.init(new GPSApplication.MyGeneralListener());  
		}  
		setContentView(R.layout.activity_locate);
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		findViewById(R.id.btn_nav).setOnClickListener(this);
		tvTitle=findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.locate);
		llAddress=findViewById(R.id.llAddress);
		llAddress.setVisibility(View.GONE);
		tvAddress=findViewById(R.id.tvAddress);
		tvAddress.setText("");
		mMapView=findViewById(R.id.mapView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(true);  
		// Zoom 11 around a fixed centre until the first device reply moves the map; GeoPoint takes
		// microdegrees, here 31.245454° latitude and 121.489747° longitude.
		mMapController.setZoom(11);
		// 定义地图中心点坐标
		GeoPoint centerPoint = new GeoPoint(31245454, 121489747);
		mMapController.setCenter(centerPoint);
		deviceId=AppData.GetInstance(this).getSelectedDevice();

		// 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData(); 
		LocationClientOption option = new LocationClientOption(); 
		option.setOpenGps(true);//打开gps  
		option.setCoorType("bd09ll");     //设置坐标类型  
		// Asks for a location fix every 10000 ms, i.e. every 10 seconds.
		option.setScanSpan(10000); 
		mLocClient.setLocOption(option);
		mLocClient.start();
		myLocationOverlay = new locationOverlay(mMapView);
		// The overlay and MyLocationListener share the same locData object; the listener mutates
		// it and hands it back on each fix.
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		Drawable mark= getResources().getDrawable(R.mipmap.marker_car);
		mItems = new MyOverlay(mark, mMapView);
		mMapView.getOverlays().add(mItems);
		mMapView.refresh();

		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
				// Clearing popV stops refreshhandler from re-showing the popup, and hiding
				// llAddress stops further address requests.
				pop.hidePop();
				popV=false;
				llAddress.setVisibility(View.GONE);
			}
		};
		pop = new PopupOverlay(mMapView,popListener);
		// Inflated once; popupText is reused for every popup and rendered to a bitmap each time it
		// is shown.
		viewCache = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		popupText = viewCache.findViewById(R.id.textcache);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_nav:
			// Does nothing until a tracking reply has filled list; only the first entry is used.
			if(!list.isEmpty() && list.get(0)!=null){
				try{
					// The stored coordinates are requested as Baidu (bd09). The code treats index
					// 0 as longitude and index 1 as latitude, so the geo: URI gets them swapped
					// into latitude,longitude order.
					double[] point=CoordinateUtils.bd09togcj02(list.get(0).lng, list.get(0).lat);
					point=CoordinateUtils.gcj02towgs84(point[0], point[1]);
					Uri uri = Uri.parse("geo:"+point[1]+","+point[0]);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);

				}catch(ActivityNotFoundException e){
					Toast.makeText(this, "要实现人车导航，请先安装导航软件", 3000).show();
					Log.e("GasStation", "要实现人车导航，请先安装导航软件");
				}
			}
			break;
		}
	}

	/**
	 * 获取gps数据
	 */
	private void GetData() {
		// Id 0 sends the reply to the tracking branch of onWebServiceReceive; firstLoad is true
		// only for the first call in this activity's lifetime.
		WebService ws = new WebService(this, 0,firstLoad,"GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID",deviceId);
		property.put("TimeZone",AppData.GetInstance(this).getTimeZone());
		property.put("MapType","Baidu");
		property.put("Key",AppData.GetInstance(this).getKey());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
		firstLoad=false;
	}

	/**
	 * 获取地址
	 */
	private void GetAddress(double lat,double lng){
		// Runs only while the address bar is visible, which is between a marker tap and the next
		// hide. Because refreshhandler calls it on each poll, the address is fetched again every
		// 15 seconds while the bar is open.
		if(llAddress.getVisibility()==View.VISIBLE){
			WebService ws = new WebService(this, 1,getAddressFirstLoad,"GetAddressByLatlng");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("Lat",String.valueOf(lat));
			property.put("Lng",String.valueOf(lng));
			property.put("MapType","Baidu");
			property.put("Language","zh-cn");
			property.put("Key",AppData.GetInstance(this).getKey());
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
			getAddressFirstLoad=false;
		}
	}

	private boolean firstLoad=true;
	private boolean getAddressFirstLoad=true;

	@Override
	public void onWebServiceReceive(String method,int id,String result) {
		// Only ids 0 and 1 are created here, so any other id is treated as an address reply.
		if(id==0){
			try {
				JSONObject jsonObject=new JSONObject(result);
				// Cleared before state is checked, so a non-zero state leaves list empty and the
				// next refresh removes the marker.
				list.clear();
				int state=jsonObject.getInt("state");
				if(state==0){
					Location l =new Location();
					l.deviceid=AppData.GetInstance(this).getSelectedDevice();
					l.name=AppData.GetInstance(this).getSelectedDeviceName();
					l.time=jsonObject.getString("deviceUtcDate");
					l.lng=Double.parseDouble(jsonObject.getString("longitude"));
					l.lat=Double.parseDouble(jsonObject.getString("latitude"));
					l.course=jsonObject.getString("course");
					l.speed=Double.parseDouble(jsonObject.getString("speed"));
					l.status=jsonObject.getInt("status");
					list.add(l);
				}

				// Drawing is left to refreshhandler, which also runs when list ends up empty.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// An empty address hides the text instead of showing only the device name.
			if(result.length()>0){
				tvAddress.setVisibility(View.VISIBLE);
				tvAddress.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+result);
			}else{
				tvAddress.setVisibility(View.GONE);
			}
		}
	}


	@Override
	protected void onDestroy() {
		mMapView.clearAnimation();
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Interrupting makes the thread's sleep throw InterruptedException, which ends its loop;
		// if the interrupt lands during sendEmptyMessage, the next sleep throws at once.
		if(getThread !=null){
			getThread.interrupt();
		}
		mMapView.onPause();
		// Location updates stop while the activity is paused and restart in onResume.
		if (mLocClient != null) 
			mLocClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Fetches at once only when another device was selected while this activity was away.
		if(deviceId!=AppData.GetInstance(this).getSelectedDevice()){
			deviceId=AppData.GetInstance(this).getSelectedDevice();
			GetData();
		}
		getThread=new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// The first message goes out immediately, then one every 15000 ms until
					// interrupted.
					while(true){
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000*15);
					}
				}catch (InterruptedException e){
					e.printStackTrace();
				}
			}

		});
		getThread.start();
		mMapView.onResume();
		if (mLocClient != null) 
			mLocClient.start();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without key repeat asks before exiting. Back never reaches the default handling;
		// other keys do.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 弹出提示框
			LocateActivity.this.dialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the exit confirmation used by the back key.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.sure_exit);
		builder.setTitle(R.string.prompt);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//退出时并关闭service
				Intent s1Intent = new Intent(LocateActivity.this,www.app.rbclw.service.Message.class);
				s1Intent.setPackage(getPackageName()); 
				Intent s2Intent = new Intent(LocateActivity.this,Alert.class);
				s2Intent.setPackage(getPackageName()); 
				stopService(s1Intent);
				stopService(s2Intent);
				// Killing the process ends the app at once, so onPause and onDestroy are not run
				// afterwards.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
		
	/**
	 * Created on the main thread, so GetData runs on the UI thread even though the messages come
	 * from the polling thread.
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler refreshhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Old items are removed first so the overlay only holds entries from the latest
				// reply.
				mItems.removeAll();
				//添加一个OverlayItem
				for(int i=0;i<list.size();i++){
					Drawable  mark=getResources().getDrawable(R.mipmap.marker_car);
					// Has no effect unless the address bar is open.
					GetAddress(list.get(i).lat,list.get(i).lng);
					//用给定的经纬度构造一个GeoPoint，单位是微度 (度 * 1E6)
					GeoPoint p1 = new GeoPoint((int)(list.get(i).lat * 1E6), (int)(list.get(i).lng * 1E6));
					//构造OverlayItem的三个参数依次为：item的位置，标题文本，文字片段
					OverlayItem item1 = new OverlayItem(p1,list.get(i).name,list.get(i).name);
					// 下面设置item的marker,如果不设置，则使用构造ItemizedOverlay时的默认marker 
					if(mark!=null){
						item1.setMarker(mark);
					}
					//反显popup
					if(popV){
						String statusName="";
						// Codes outside 0–4 leave statusName empty here.
						switch(list.get(i).status){
						case 0:
							statusName=getResources().getString(R.string.unable);
							break;
						case 1:
							statusName=getResources().getString(R.string.move);
							break;
						case 2:
							statusName=getResources().getString(R.string.stay);
							break;
						case 3:
							statusName=getResources().getString(R.string.off_line);
							break;
						case 4:
							statusName=getResources().getString(R.string.qianfei);
							break;
						}
						popupText.setText(list.get(i).name+"   "+
								statusName+"   "+
								(list.get(i).dataType==2 ? getResources().getString(R.string.jz):"GPS")+"\n"+
								list.get(i).time+"\n"+
								getResources().getString(R.string.speed)+":"+list.get(i).speed+"Km/h  "+
								getResources().getString(R.string.dir)+":"+getString(returnCourse(Integer.parseInt(list.get(i).course)))
								);
						Bitmap[] bitMaps = { BMapUtil.getBitmapFromView(popupText) };
						pop.showPopup(bitMaps,p1,32);
					}
					mItems.addItem(item1);
					// Zooms to 15 and centres on the marker only on the first draw after onCreate,
					// or when isRequest is set.
					if(isRequest || isFirstLoc){
						mMapController.setZoom(15);
						mMapController.animateTo(p1);
						isRequest = false;
					}
					isFirstLoc = false;
				}
				mMapView.refresh();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Maps degrees to eight 45° sectors centred on the compass points. For example, 100 falls in
	 * (67.5, 112.5] and gives E, 350 is above 337.5 and gives N, and -10 matches no branch and
	 * falls through to WN. Values of 360 or more also count as N.
	 */
	public static int returnCourse(int course){
		if((course>=0 && course<=22.5) || course>337.5){
			return R.string.course_N;//"北";
		}else if(course>22.5 && course<=67.5){
			return R.string.course_EN;//"东北";
		}else if(course>67.5 && course<=112.5){
			return R.string.course_E;//"东";
		}else if(course>112.5 && course<=157.5){
			return R.string.course_ES;//"东南";
		}else if(course>157.5 && course<=202.5){
			return R.string.course_S;//"南";
		}else if(course>202.5 && course<=247.5){
			return R.string.course_WS;//"西南";
		}else if(course>247.5 && course<=292.5){
			return R.string.course_W;//"西";
		}
		// 其余角度（包括负值）都归为西北
		return R.string.course_WN;//"西北";
	}

	//定位SDK监听函数
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();
				// 如果不显示定位精度圈，将accuracy赋值为0即可
				locData.accuracy = location.getRadius();
				// 此处可以设置 locData的方向信息, 如果定位 SDK 未返回方向信息，用户可以自己实现罗盘功能添加方向信息。
				locData.direction = location.getDerect();
				// 更新定位数据
				myLocationOverlay.setData(locData);
				// 更新图层数据执行刷新后生效
				mMapView.refresh();
		}

		public void onReceivePoi(BDLocation poiLocation) {}
	}
	/**
	 * 准确度图层
	 */
	public class locationOverlay extends MyLocationOverlay{
		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			return true;
		}
	}

	class MyOverlay extends ItemizedOverlay<OverlayItem> {

		public MyOverlay(Drawable mark, MapView mapView) {
			super(mark, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			String statusName="";
			switch(list.get(index).status){
			case 0:
				statusName=getResources().getString(R.string.unable);
				break;
			case 1:
				statusName=getResources().getString(R.string.move);
				break;
			case 2:
				statusName=getResources().getString(R.string.stay);
				break;
			case 3:
				statusName=getResources().getString(R.string.off_line);
				break;
			case 4:
				statusName=getResources().getString(R.string.qianfei);
				break;
			case 5:
				statusName=getResources().getString(R.string.lock);
				break;
			case 6:
				statusName=getResources().getString(R.string.unlock);
				break;
			}
			popupText.setText(list.get(index).name+"   "+
					statusName+"   "+
					(list.get(index).dataType==2 ? getResources().getString(R.string.jz):"GPS")+"\n"+
					list.get(index).time+"\n"+
					getResources().getString(R.string.speed)+":"+list.get(index).speed+"Km/h  "+
					getResources().getString(R.string.dir)+":"+getString(returnCourse(Integer.parseInt(list.get(index).course)))
					);
			Bitmap[] bitMaps = { BMapUtil.getBitmapFromView(popupText) };
			// The popup is anchored at the stored coordinates, converted to microdegrees as in
			// refreshhandler.
			GeoPoint p1 = new GeoPoint((int)(list.get(index).lat * 1E6), (int)(list.get(index).lng * 1E6));
			pop.showPopup(bitMaps,p1,32);
			// popV keeps the popup redrawn on each refresh. Resetting getAddressFirstLoad makes the
			// next address request count as a first load again.
			popV=true;
			getAddressFirstLoad=true;
			tvAddress.setText("");
			// Made visible before GetAddress is called, because GetAddress only sends a request
			// while the bar is visible.
			llAddress.setVisibility(View.VISIBLE);
			GetAddress(list.get(index).lat,list.get(index).lng);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// Tapping the map closes the popup and the address bar; returning false leaves the tap
			// unconsumed.
			super.onTap(pt,mapView);
			pop.hidePop();
			popV=false;
			llAddress.setVisibility(View.GONE);
			return false;
		}
	}
}
