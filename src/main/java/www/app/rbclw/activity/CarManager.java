/*
 * Manages the user's vehicles. It loads the whole device list, lets the user pick one from a
 * spinner, shows that device's details and sends name or SIM edits back to the server. Each
 * request goes through WebService with an integer tag (0 list, 1 detail, 100 rename, 101 SIM), and
 * onWebServiceReceive branches on that tag. The parallel arrays deviceNames, ids and sim are
 * filled by the list reply and indexed by spinner position, which onItemSelected records in
 * selectIndex and deviceId for the later updates. Two checkboxes, kept in the config preferences,
 * decide whether the inspection and insurance dates are shown.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

/**
 * 车辆管理页面Activity
 */
public class CarManager extends Activity implements View.OnClickListener, WebService.WebServiceListener, AdapterView.OnItemSelectedListener {

	private TextView tvTitle;
	private ImageButton btnBack;
	private Button btnHistory;
	Spinner spinner_mycar;
	/**
	 * Parallel arrays built by the list reply: index i of each describes the same device, and the
	 * spinner adapter is backed by deviceNames.
	 */
	String[] deviceNames;//车的名称
	int[] ids;//车的id
	String[] sim;
	ArrayAdapter<String> adapter;
	private SharedPreferences sp;
	private TextView tvName;
	private EditText editText_SN;
	private EditText editText_Number;
	private EditText editText_Driving;
	private EditText editText_period;
	private EditText editText_Inspection;
	private EditText editText_Insurance;
	private CheckBox checkBox_Inspection;
	private CheckBox checkBox_Insurance;
	private EditText editText_Type;
	private EditText editText_Sim;
	/**
	 * Last inspection and insurance dates from the detail reply, kept so that re-checking a box
	 * restores its text without another request.
	 */
	String inspection;
	String insurance;
	private Button button_number;
	private Button button_setting;
	private Button button_sim;
	int selectIndex = 0;//选择的车辆对应的数组索引值
	/**
	 * Set in onItemSelected and sent as DeviceID by the rename and SIM updates, so those act on
	 * whichever device was selected last.
	 */
	int deviceId;//当前选择设备的Id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_manager);
		init();
	}

	private void init() {
		// Private preferences file that holds the state of the two date checkboxes below.
		sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		tvTitle = findViewById(R.id.tvTitle);
		btnBack = findViewById(R.id.btnBack);
		tvTitle.setText(R.string.carManager);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		button_number = findViewById(R.id.button_number);
		btnHistory = findViewById(R.id.button_history);
		button_setting = findViewById(R.id.button_setting);
		button_sim = findViewById(R.id.button_sim);
		button_number.setOnClickListener(this);
		button_setting.setOnClickListener(this);
		button_sim.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		tvName = findViewById(R.id.textView_Name);
		tvName.setText(AppData.GetInstance(this).getUserName());
		spinner_mycar = findViewById(R.id.spinner_mycar);
		editText_SN = findViewById(R.id.editText_SN);
		// Serial, mileage, period, dates and type are display-only. Only the name and SIM fields
		// are editable, and each has its own save button.
		editText_SN.setEnabled(false);
		//不可点击
		editText_SN.setClickable(false);
		editText_Number = findViewById(R.id.editText_Number);
		editText_Sim = findViewById(R.id.editText_sim);
		editText_Driving = findViewById(R.id.editText_Driving);
		editText_Driving.setEnabled(false);
		//不可点击
		editText_Driving.setClickable(false);
		editText_period = findViewById(R.id.editText_period);
		editText_period.setEnabled(false);
		//不可点击
		editText_period.setClickable(false);
		editText_Inspection = findViewById(R.id.editText_Inspection);
		editText_Inspection.setEnabled(false);
		//不可点击
		editText_Inspection.setClickable(false);
		editText_Insurance = findViewById(R.id.editText_Insurance);
		editText_Insurance.setEnabled(false);
		//不可点击
		editText_Insurance.setClickable(false);
		checkBox_Inspection = findViewById(R.id.checkBox_Inspection);
		// The listener uses the date cached from the last detail reply; before any detail reply
		// arrives, that cache has not been set yet.
		checkBox_Inspection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(checkBox_Inspection.isChecked()){
					editText_Inspection.setText(inspection);
				}else {
					editText_Inspection.setText("");
				}
				// The checkbox state is saved on every change, so it survives later visits to this
				// screen.
				sp.edit().putBoolean("Inspection", checkBox_Inspection.isChecked()).commit();
			}
		});
		checkBox_Insurance = findViewById(R.id.checkBox_Insurance);
		checkBox_Insurance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(checkBox_Insurance.isChecked()){
					editText_Insurance.setText(insurance);
				}else {
					editText_Insurance.setText("");
				}
				sp.edit().putBoolean("Insurance", checkBox_Insurance.isChecked()).commit();
			}
		});
		// The listeners are attached first, so restoring a saved true here runs them and writes
		// the same preference back.
		checkBox_Inspection.setChecked(sp.getBoolean("Inspection", false));
		checkBox_Insurance.setChecked(sp.getBoolean("Insurance", false));
		editText_Type = findViewById(R.id.editText_type);
		editText_Type.setEnabled(false);
		//不可点击
		editText_Type.setClickable(false);
		getDeviceList();
	}

	private void getDeviceList() {
		// Tag 0 routes the reply to the list branch; PageNo 1 with PageCount 1000 asks for up to
		// 1000 devices in one page.
		WebService ws =new WebService(this,0,true,"GetDeviceList");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("ID", AppData.GetInstance(this).getUserId());
		property.put("PageNo", "1");
	    property.put("PageCount", "1000");
	    property.put("TypeID", "0");
	    property.put("IsAll", true);
	    property.put("TimeZone", AppData.GetInstance(this).getTimeZone());
	    property.put("Key", AppData.GetInstance(this).getKey());
		//注册监听器
	    ws.addWebServiceListener(this);
		//发送消息
	    ws.SyncGet(property);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_history:
			Intent intent = new Intent();
			//设置要跳转的Activity
			intent.setClass(this, HistoryViewActivity.class);
			//启动Activity
			startActivity(intent);
			break;
		case R.id.button_setting:
			// Device settings need a SIM number. It is read from the field rather than the sim
			// array, so an edit that has not been saved is passed on too.
			String phone=editText_Sim.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, R.string.set_sms, Toast.LENGTH_SHORT).show();
			}else 
			{
				Intent i = new Intent();
				i.putExtra("phone", editText_Sim.getText().toString().trim());
				//设置要跳转的Activity
				i.setClass(this, DeviceSetActivity.class);
				//启动Activity
				startActivity(i); 
			}
			break;
		case R.id.button_number:
			String name = editText_Number.getText().toString().trim();
			if (name == null || name.length() == 0) {
				Toast.makeText(this, R.string.input_car_num, Toast.LENGTH_SHORT).show();
				return;
			}
			//使用Web Service更新车辆名字
			WebService ws = new WebService(this, 100, true, "UpdateDeviceName");
			//使用WebService给后台传值
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("DeviceID", deviceId);
			property.put("NewDeviceName", name);
			property.put("Key", AppData.GetInstance(this).getKey());
			ws.addWebServiceListener(this);
			//发送数据
			ws.SyncGet(property);
			break;
		case R.id.button_sim:
			String sim = editText_Sim.getText().toString().trim();
			if (sim == null || sim.length() ==0) {
				Toast.makeText(this, R.string.input_sms, Toast.LENGTH_SHORT).show();
				return;
			}
			
			//使用Web Service更新SIM卡号
			WebService simWs = new WebService(this, 101, true, "UpdateDeviceSIM");
			//使用WebService给后台传值
			HashMap<String, Object> simProperty = new HashMap<String, Object>();
			simProperty.put("DeviceID", deviceId);
			simProperty.put("SIM", sim);
			simProperty.put("Key", AppData.GetInstance(this).getKey());
			simWs.addWebServiceListener(this);
			//发送数据
			simWs.SyncGet(simProperty);
			break;
		case R.id.btnBack:
			//点击返回按钮时
			finish();
			break;
		}
	}

	@Override
	public void onWebServiceReceive(String methodName, int what, String data) {
		// Two reply formats: the list and detail calls return JSON whose state field is 0 on
		// success, while the rename and SIM calls return a bare integer that is also 0 on success.
		if (what == 0) {
			//获取设备列表
			//json对象
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);
				int state = jsonObject.getInt("state");
				if(state == 0){
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					//保存的车数量
					int arrayLength = jsonArray.length();
					deviceNames = new String[arrayLength];
					ids = new int[arrayLength];
					sim = new String[arrayLength];
					for (int i = 0; i < arrayLength; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						deviceNames[i] = item.getString("name");
						ids[i] = item.getInt("id");
						sim[i] = item.getString("phone");
					}
					//下拉列表
					adapter = new ArrayAdapter<String>(this, R.layout.sp_display, R.id.txtvwSpinner, deviceNames);
					//设置下拉列表的风格
					adapter.setDropDownViewResource(R.layout.sp_dropdown);
					//将adapter 添加到 spinner中
					spinner_mycar.setAdapter(adapter);
					//添加事件Spinner事件监听
					spinner_mycar.setOnItemSelectedListener(this);
				}else{
					//失败显示Toast文字
					Toast.makeText(this, R.string.waring_internet_error, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(what == 1){
			//Web Service 传回数据
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					editText_SN.setText(jsonObject.getString("sn"));
					editText_Number.setText(jsonObject.getString("name"));
					editText_Sim.setText(jsonObject.getString("phone"));
					editText_Driving.setText(jsonObject.getString("allDistance"));
					editText_period.setText(jsonObject.getString("hireExpireTime"));
					editText_Type.setText(jsonObject.getString("type"));
					// A date field is filled only when its checkbox is on, but both dates are
					// cached either way, so checking the box later still shows them.
					if(checkBox_Inspection.isChecked()){
						editText_Inspection.setText(jsonObject.getString("njTime"));
					}
					inspection = jsonObject.getString("njTime");
					if(checkBox_Insurance.isChecked()){
						editText_Insurance.setText(jsonObject.getString("byTime"));
					}
					insurance = jsonObject.getString("byTime");
				}else {
					Toast.makeText(this, R.string.waring_internet_error, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (what == 100) {
			//修改车辆名字
			int statusCode = Integer.parseInt(data);
			if(statusCode == 0){
				Toast.makeText(this, R.string.save_succ, Toast.LENGTH_SHORT).show();
				//更新下拉列表
				deviceNames[selectIndex] = editText_Number.getText().toString().trim();
				adapter.notifyDataSetChanged();
			}else {
				Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}else if (what == 101) {
			//修改SIM卡号
			int statusCode = Integer.parseInt(data);
			if(statusCode == 0){
				Toast.makeText(this, R.string.save_succ, Toast.LENGTH_SHORT).show();
				//更新下拉列表
				CarManager.this.sim[selectIndex] = editText_Sim.getText().toString().trim();
				adapter.notifyDataSetChanged();
			}else {
				Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
		// Every selection, the first automatic one included, requests that device's details with
		// tag 1 and records the index and id that the later updates use.
		WebService ws =new WebService(this,1,true,"GetDeviceDetail");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("DeviceID", ids[position]);
		deviceId = ids[position];
		selectIndex = position;
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("Key", AppData.GetInstance(this).getKey());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		//更新数据
		AppData.GetInstance(this).setSelectedDevice(ids[position]);
		AppData.GetInstance(this).setSelectedDeviceName(deviceNames[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent i = new Intent();
		// Same lock check as in the other screens: with a stored password and the lock flag on,
		// every resume opens JiesuoActivity.
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass())) 
		{
			if (AppData.GetInstance(this).getLock()) {
				i.setClass(this, JiesuoActivity.class);
				i.putExtra("mima", AppData.GetInstance(this).getPass());
				i.putExtra("activity", "home");
				this.startActivity(i);
			}
		} else {
			return;
		}
	}
}
