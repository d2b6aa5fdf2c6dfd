/*
 * Shows three alarm switches (master, voice and vibration), seeds them from AppData and sends
 * every change to the SetWarn web service. onCheckedChanged updates the matching on/off label and
 * calls setAlarm, which packs the three box states into one string. onWebServiceReceive then saves
 * those states to AppData and starts or stops the Alert service, but only when the server reports
 * success. The master box governs the other two: when it is off they are disabled, and toggling it
 * forces both to its value. onResume opens JiesuoActivity when a password is stored and the lock
 * flag is on.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import www.app.rbclw.R;
import www.app.rbclw.service.Alert;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

/**
 * 报警设置Activity
 */
public class AlarmSetting extends Activity implements CompoundButton.OnCheckedChangeListener, WebService.WebServiceListener {

	private ImageButton btnBack;
	private TextView tvTitle;
	/**
	 * Request tag given to WebService in setAlarm; onWebServiceReceive only acts on a reply whose
	 * what equals this value.
	 */
	private static final int ALARM = 0;
	private TextView tvOff;
	private TextView tvVoice;
	private TextView tvVibration;
	private CheckBox cbOff;
	private CheckBox cbVir;
	private CheckBox cbVoice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm);
		init();
	}

	private void init() {
		cbOff =findViewById(R.id.cb_isOff);
		cbVir = findViewById(R.id.cb_virbation);
		cbVoice = findViewById(R.id.cb_voice);
		
		// Boxes are seeded from the values last saved after a successful reply. The listeners are
		// attached only at the end of init, so these setChecked calls send no request.
		cbOff.setChecked(AppData.GetInstance(this).getAlarmOpen());
		cbVir.setChecked(AppData.GetInstance(this).getAlarmVir());
		cbVoice.setChecked(AppData.GetInstance(this).getAlarmVoice());
		// With the master switch off at startup, the sub-switches are shown but cannot be changed.
		if (!cbOff.isChecked()) {
			cbVir.setEnabled(false);
			cbVoice.setEnabled(false);
		}
		tvOff = findViewById(R.id.tvOff);
		tvVoice = findViewById(R.id.tvVoice);
		tvVibration = findViewById(R.id.tvVibration);
		// Each label reads on in mainColor or off in white, mirroring its box; onCheckedChanged
		// keeps the same pairing.
		tvVibration.setText(cbVir.isChecked() ? R.string.on : R.string.off);
		tvVibration.setTextColor(cbVir.isChecked() ? getResources().getColor(R.color.mainColor) : Color.WHITE);
		tvVoice.setText(cbVoice.isChecked() ? R.string.on : R.string.off);
		tvVoice.setTextColor(cbVoice.isChecked() ? getResources().getColor(R.color.mainColor) : Color.WHITE);
		tvOff.setText(cbOff.isChecked() ? R.string.on : R.string.off);
		tvOff.setTextColor(cbOff.isChecked() ? getResources().getColor(R.color.mainColor) : Color.WHITE);
		tvTitle = findViewById(R.id.tvTitle);
		btnBack = findViewById(R.id.btnBack);
		//设置标题
		tvTitle.setText(R.string.alarmInfo);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//结束当前Activity
				finish();
			}
		});
		
		//注册CheckBox的选中改变监听器
		cbOff.setOnCheckedChangeListener(this);
		cbVir.setOnCheckedChangeListener(this);
		cbVoice.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		switch (checkBox.getId()) {
			// Master switch: enables or disables both sub-switches, forces them to its own value
			// and rewrites both of their labels here as well.
			case R.id.cb_isOff:
				tvOff.setText(isChecked ? R.string.on : R.string.off);
				tvOff.setTextColor(isChecked ? getResources().getColor(R.color.mainColor) : Color.WHITE);
				cbVir.setEnabled(isChecked);
				cbVoice.setEnabled(isChecked);
				cbVir.setChecked(isChecked);
				cbVoice.setChecked(isChecked);
				tvVibration.setText(isChecked ? R.string.on : R.string.off);
				tvVibration.setTextColor(isChecked ? getResources().getColor(R.color.mainColor) : Color.WHITE);
				tvVoice.setText(isChecked ? R.string.on : R.string.off);
				tvVoice.setTextColor(isChecked ? getResources().getColor(R.color.mainColor) : Color.WHITE);
				setAlarm();
				break;
			case R.id.cb_virbation:
				//改变字体颜色
				tvVibration.setText(isChecked ? R.string.on : R.string.off);
				tvVibration.setTextColor(isChecked ? getResources().getColor(R.color.mainColor) : Color.WHITE);
				setAlarm();
				break;
			case R.id.cb_voice:
				//改变字体颜色
				tvVoice.setText(isChecked ? R.string.on : R.string.off);
				tvVoice.setTextColor(isChecked ? getResources().getColor(R.color.mainColor) : Color.WHITE);
				setAlarm();
				break;
		}
	}

	/**
	 * Builds the warning string from the current box states, not from AppData, so AppData lags
	 * behind the screen until the server confirms.
	 */
	private void setAlarm() {
		String isOff;
		//查看CheckBox是否之前已经选中，若选中则isOff=1，否则isOff=0
		if (cbOff.isChecked()) {
			isOff = "1";
		} else {
			isOff = "0";
		}
		String isVoice;
		//查看CheckBox是否之前已经选中，若选中则isVoice=1，否则isVoice=0
		if (cbVoice.isChecked()) {
			isVoice = "1";
		} else {
			isVoice = "0";
		}
		String virState = cbVir.isChecked() ? "1" : "0";
		//设置Web Service数据
		WebService web = new WebService(this,ALARM, true, "SetWarn");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("Key", AppData.GetInstance(this).getKey());
		// Order is master-voice-vibration, each 1 or 0; for example master on, voice off,
		// vibration on gives 1-0-1.
		property.put("WarnStr", isOff+"-"+isVoice+"-"+virState);
		web.addWebServiceListener(this);
		//发送消息
		web.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int what, String data) {
		
		//处理什么数据
		switch (what) {
		case ALARM:
			//报警
			int state = Integer.parseInt(data);
			if(state == 1){
				Toast.makeText(this, R.string.set_succ, Toast.LENGTH_SHORT).show();
				//保存数据
				AppData.GetInstance(this).setAlarmOpen(cbOff.isChecked());
				AppData.GetInstance(this).setAlarmVir(cbVir.isChecked());
				AppData.GetInstance(this).setAlarmVoice(cbVoice.isChecked());
				// The Alert service runs exactly when the master switch is on; the intent is
				// pinned to this package before starting or stopping it.
				if (cbOff.isChecked()) {
					//启动服务
					Intent intent = new Intent(this,Alert.class);
					//指定包名
					intent.setPackage(getPackageName());
					startService(intent);
				}else{
					Intent intent = new Intent(this,Alert.class);
					//指定包名
					intent.setPackage(getPackageName());
					stopService(intent);
				}
				
			}else if(state == 0){
				Toast.makeText(this, R.string.set_fail, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent i = new Intent();
		// When a password is stored and the lock flag is set, every return to this screen opens
		// JiesuoActivity with the password and the home marker. With no stored password nothing
		// happens.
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
