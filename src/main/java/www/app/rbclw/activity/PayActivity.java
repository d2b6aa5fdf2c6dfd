/*
 * Lets the user renew service for the selected device by picking one of three plans and either
 * WeChat Pay or Alipay, asking the pay service for an order and handing it to the matching SDK.
 * Clicks set two pieces of state, type for the plan and payType for the channel, and the confirm
 * button reads both. Server replies come back through onWebServiceReceive keyed by request id. The
 * Alipay branch runs the SDK on a worker thread and reports back through mHandler, which opens
 * WXPayEntryActivity with the outcome. Two broadcast receivers re-enable the pay button after a
 * payment result and note Home presses, so that onResume can demand the unlock screen.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;
import www.app.rbclw.wxapi.WXPayEntryActivity;

public class PayActivity extends Activity implements View.OnClickListener,WebService.WebServiceListener{
	
	/**
	 * Request ids passed to WebService and echoed back in onWebServiceReceive. ALIPAY and
	 * WECHATPAY are also reused as mHandler message codes, where 1 means the Alipay payment
	 * succeeded and 0 that it did not.
	 */
	private static final int ALIPAY = 1;
	private static final int WECHATPAY = 0;
	private static final int GETDEVICE = 2;

	private ImageButton btnBack;
	private TextView tvTitle,tv1,tv2,tv3,tvMoney1,tvMoney2,tvMoney3,tvDate,tvName,tvSN;
	private Button btnPay;
	private LinearLayout ll1,ll2,ll3,llCb1,llCb2;

	private String sim;
	
	private String name;
	/**
	 * Selected plan, 1 to 3, matching the tiles ll_1 to ll_3; init starts it at 1 and setCheck
	 * changes it.
	 */
	private int type;
	private IWXAPI wxApi;
	private String appId = "YOUR_WECHAT_APP_ID";

	/**
	 * Set to 2 by mHomeKeyEventReceiver when Home is pressed and to 1 by onResume otherwise;
	 * onResume reads it to decide whether to show the unlock screen.
	 */
	private int homeState;
	
	private CheckBox cb1,cb2;
	/**
	 * Payment channel: 1 sends the order through WeChat Pay (pay), 2 through Alipay (aliPay).
	 */
	private int payType = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pay);
		
		// A broadcast with this action carries the payment result, and payReceiver uses it to
		// re-enable or keep disabling the pay button.
		IntentFilter filterService = new IntentFilter();
		filterService.addAction("com.yw.jjdz.pay");
		registerReceiver(payReceiver, filterService);
		
		// System dialogs are closed when Home or recent apps is pressed; the receiver checks the
		// reason extra to pick out Home.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		init();
		
	}
	
	private void init() {
		// Created with the app id here; registerApp is only called later, once a prepay order has
		// come back.
		wxApi = WXAPIFactory.createWXAPI(this, appId);
		
		sim = AppData.GetInstance(this).getDeviceSIM();
		name = AppData.GetInstance(this).getUserName();
		
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.renew);
		
		tvDate = findViewById(R.id.tvExpirdate);
		tvName = findViewById(R.id.tv_user);
		tvSN = findViewById(R.id.tvSim);
		btnPay = findViewById(R.id.btn_comfirm);
		btnPay.setOnClickListener(this);
		
		tvSN.setText(sim);
		tvName.setText(name);
		
		llCb1 = findViewById(R.id.llCb1);
		llCb2 = findViewById(R.id.llCb2);
		
		ll1 = findViewById(R.id.ll_1);
		ll2 = findViewById(R.id.ll_2);
		ll3 = findViewById(R.id.ll_3);
		
		tv1 = findViewById(R.id.tv1);
		tv2 = findViewById(R.id.tv2);
		tv3 = findViewById(R.id.tv3);
		
		tvMoney1 = findViewById(R.id.tv_money1);
		tvMoney2 = findViewById(R.id.tv_money2);
		tvMoney3 = findViewById(R.id.tv_money3);
		
		cb1 = findViewById(R.id.cb1);
		cb2 = findViewById(R.id.cb2);
		
		// The defaults are WeChat Pay and plan 1, so confirm works without any tap.
		cb1.setChecked(true);
		cb2.setChecked(false);
		payType = 1;
		
		ll1.setOnClickListener(this);
		ll2.setOnClickListener(this);
		ll3.setOnClickListener(this);
		llCb1.setOnClickListener(this);
		llCb2.setOnClickListener(this);
		
		ll1.setSelected(true);
		type = 1;
		
		// Same highlighting as setCheck(ll1): the selected tile gets the pressed background and a
		// white label, its amount gets mainColor, and the other tiles get the reverse.
		ll1.setBackgroundResource(R.mipmap.btn_green_short_pressed);
		ll2.setBackgroundResource(R.mipmap.btn_green_short_normal);
		ll3.setBackgroundResource(R.mipmap.btn_green_short_normal);
		
		
		tv1.setTextColor(getResources().getColor(R.color.textWhite));
		tv2.setTextColor(getResources().getColor(R.color.mainColor));
		tv3.setTextColor(getResources().getColor(R.color.mainColor));
		
		tvMoney1.setTextColor(getResources().getColor(R.color.mainColor));
		tvMoney2.setTextColor(getResources().getColor(R.color.textWhite));
		tvMoney3.setTextColor(getResources().getColor(R.color.textWhite));
		
		cb1.setOnClickListener(this);
		cb2.setOnClickListener(this);
		
				
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// payType 1 goes to WeChat and any other value to Alipay; the plan number is passed on to
		// choose the amount.
		case R.id.btn_comfirm:
			if(payType == 1){
				if(type == 0){
					Toast.makeText(this, R.string.select_pay_year, Toast.LENGTH_SHORT).show();
				} else {
					pay(type);
				}
			} else {
				if(type == 0){
					Toast.makeText(this, R.string.select_pay_year, Toast.LENGTH_SHORT).show();
				} else {
					aliPay(type);
				}
			}
			break;
		case R.id.ll_1:
			setCheck(ll1);
			break;
		case R.id.ll_2:
			setCheck(ll2);
			break;
		case R.id.ll_3:
			setCheck(ll3);
			break;
			
		// Row clicks and checkbox clicks both force the two checkboxes into opposite states,
		// because a CheckBox toggles itself on click and would otherwise allow both or neither to
		// be checked.
		case R.id.llCb1:
			cb1.setChecked(true);
			cb2.setChecked(false);
			payType = 1;
			break;
		case R.id.cb1:
			payType = 1;
			cb1.setChecked(true);
			if(cb2.isChecked()){
				cb2.setChecked(false);
			}
			break;
			
		case R.id.llCb2:
			payType = 2;
			cb1.setChecked(false);
			cb2.setChecked(true);
			break;
		case R.id.cb2:
			payType = 2;
			cb2.setChecked(true);
			if(cb1.isChecked()){
				cb1.setChecked(false);
			}
			break;
			
			
			
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Asks the pay service to create a WeChat order for the chosen plan, and the reply arrives in
	 * onWebServiceReceive under WECHATPAY. Nothing is sent if the WeChat client is not installed;
	 * a toast asks the user to download it instead.
	 */
	private void pay(int type) {
		boolean isInstalled = wxApi.isWXAppInstalled();
		if (isInstalled) {
			WebService web = new WebService(this, WECHATPAY, true, "WxPay");
			web.setURL("http://203.0.113.10:8081/PayService.asmx");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("LoginName", AppData.GetInstance(this).getUserName());
			property.put("Password", AppData.GetInstance(this).getUserPass());
			property.put("LoginType", 0);
			property.put("ObjType", 2);
			property.put("DeviceId", AppData.GetInstance(this).getSelectedDevice());
			property.put("SimNum", sim);
			property.put("key","YOUR_PAY_KEY");
			
			// These amounts are a hundredfold those aliPay sends for the same plan: plan 1 is
			// 18000 here and 180 there. A type outside 1 to 3 sends no TotalFee.
			if(type == 1){
				property.put("TotalFee", 18000); 
			}else if(type == 2){
				property.put("TotalFee", 35000); 
			}else if(type == 3){
				property.put("TotalFee", 48000); 
			}
			Log.e("print", "--pay-" + type);
			web.addWebServiceListener(this);
			web.SyncGet(property);
		} else {
			Toast.makeText(this, R.string.download_wexin, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Same request as pay() but for the AliPay method, with no client check, a WIDtotal_fee amount
	 * and a fixed order subject; the reply arrives under ALIPAY.
	 */
	private void aliPay(int type) {
		WebService web = new WebService(this, ALIPAY, true, "AliPay");
		web.setURL("http://203.0.113.10:8081/PayService.asmx");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("LoginName", AppData.GetInstance(this).getUserName());
		property.put("Password", AppData.GetInstance(this).getUserPass());
		property.put("LoginType", 0);
		property.put("ObjType", 2);
		property.put("DeviceId", AppData.GetInstance(this).getSelectedDevice());
		property.put("SimNum", sim);
		property.put("key","YOUR_PAY_KEY");
		
		if(type == 1){
			property.put("WIDtotal_fee", 180); 
		}else if(type == 2){
			property.put("WIDtotal_fee", 350); 
		}else if(type == 3){
			property.put("WIDtotal_fee", 480); 
		}
		property.put("WIDsubject","示例车联网平台服务费");
		Log.e("print", "--pay-" + type);
		web.addWebServiceListener(this);
		web.SyncGet(property);
	}
	
	/**
	 * Fetches the expiry date and phone for the selected device. onResume calls it each time, so
	 * the date refreshes after the user returns from a payment.
	 */
	private void getDeviceDetail() {
		WebService web = new WebService(this, GETDEVICE, true, "GetDeviceDetail");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("Key", AppData.GetInstance(this).getKey());
		web.addWebServiceListener(this);
		web.SyncGet(property);
		
	}
	
	/**
	 * Stores the plan of the tapped tile in type and redraws all three tiles so exactly one looks
	 * pressed; an id other than ll_1 to ll_3 changes nothing.
	 */
	private void setCheck(View v) {
		switch (v.getId()) {
		case R.id.ll_1:
			type = 1;
			ll1.setBackgroundResource(R.mipmap.btn_green_short_pressed);
			ll2.setBackgroundResource(R.mipmap.btn_green_short_normal);
			ll3.setBackgroundResource(R.mipmap.btn_green_short_normal);
			tv1.setTextColor(getResources().getColor(R.color.textWhite));
			tv2.setTextColor(getResources().getColor(R.color.mainColor));
			tv3.setTextColor(getResources().getColor(R.color.mainColor));
			tvMoney1.setTextColor(getResources().getColor(R.color.mainColor));
			tvMoney2.setTextColor(getResources().getColor(R.color.textWhite));
			tvMoney3.setTextColor(getResources().getColor(R.color.textWhite));
			break;
		case R.id.ll_2:
			type = 2;
			ll2.setBackgroundResource(R.mipmap.btn_green_short_pressed);
			ll1.setBackgroundResource(R.mipmap.btn_green_short_normal);
			ll3.setBackgroundResource(R.mipmap.btn_green_short_normal);
			tv2.setTextColor(getResources().getColor(R.color.textWhite));
			tv1.setTextColor(getResources().getColor(R.color.mainColor));
			tv3.setTextColor(getResources().getColor(R.color.mainColor));
			tvMoney2.setTextColor(getResources().getColor(R.color.mainColor));
			tvMoney1.setTextColor(getResources().getColor(R.color.textWhite));
			tvMoney3.setTextColor(getResources().getColor(R.color.textWhite));
			break;
		case R.id.ll_3:
			type = 3;
			ll3.setBackgroundResource(R.mipmap.btn_green_short_pressed);
			ll2.setBackgroundResource(R.mipmap.btn_green_short_normal);
			ll1.setBackgroundResource(R.mipmap.btn_green_short_normal);
			tv3.setTextColor(getResources().getColor(R.color.textWhite));
			tv2.setTextColor(getResources().getColor(R.color.mainColor));
			tv1.setTextColor(getResources().getColor(R.color.mainColor));
			tvMoney3.setTextColor(getResources().getColor(R.color.mainColor));
			tvMoney2.setTextColor(getResources().getColor(R.color.textWhite));
			tvMoney1.setTextColor(getResources().getColor(R.color.textWhite));
			break;
		}
	}

	@Override
	public void onWebServiceReceive(String method,final int id,String result) {
		try {
			Log.e("print", "=====result="+result);
			JSONObject object = new JSONObject(result);
			if(id == WECHATPAY){
				int state = object.getInt("Code");
				if (state == 0) {
					Log.e("print", "-wx--"+result);
					PayReq req = new PayReq();
					// Each prepay field is copied from the server reply. The request is sent only
					// if registering the app id with WeChat succeeds, and the button stays
					// disabled until payReceiver hears the outcome.
					req.appId = appId;
					req.partnerId = object.getString("partnerid");
					req.prepayId = object.getString("prepay_id");
					req.nonceStr = object.getString("nonce_str");
					req.timeStamp = object.getString("timestamp");
					req.packageValue = object.getString("package");
					req.sign = object.getString("sign");
					if(wxApi.registerApp(appId)){
						btnPay.setEnabled(false);
						wxApi.sendReq(req);
					}
				}else {
					Toast.makeText(this, object.getString("Message"), Toast.LENGTH_SHORT).show();
				}
				
			}else if (id == ALIPAY) {
				int state = object.getInt("Code");
				if (state == 0) {
					final String orderInfo = object.getString("result");
					btnPay.setEnabled(false);
					// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread
					// and reports back through mHandler, which runs on the main thread where views
					// may be changed.
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							PayTask alipay = new PayTask(PayActivity.this);
							String result = alipay.pay(orderInfo, true);
							Log.i("Pay", result);
							Log.e("print", "----zfb---" + result);
							// Pulls out the code between resultStatus={ and };memo=. For
							// resultStatus={9000};memo={} the start is 0 plus 14 and the end is
							// 18, giving 9000. Both 9000 and 8000 count as success.
							String tradeStatus = "resultStatus={";
							int imemoStart = result.indexOf("resultStatus=");
							imemoStart += tradeStatus.length();
							int imemoEnd = result.indexOf("};memo=");
							tradeStatus = result
									.substring(imemoStart, imemoEnd);
							if (tradeStatus.equals("9000") || tradeStatus.equals("8000")) {
								mHandler.sendEmptyMessage(ALIPAY);
							}else {
								mHandler.sendEmptyMessage(WECHATPAY);
							}
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}else{
					Toast.makeText(this, object.getString("Message"), 3000).show();
				}
			}else if (id == GETDEVICE) {
				// Replaces the SIM number shown from AppData with the device phone from the server
				// and fills in the expiry date.
				int state = object.getInt("state");
				if (state == 0) {
					String date = object.getString("hireExpireTime");
					String phone = object.getString("phone");
					tvSN.setText(phone);
					tvDate.setText(date);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the device details, then handles a return after Home: if a lock password is stored
	 * and locking is on, it opens JiesuoActivity with the password and closes this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getDeviceDetail();
		
		IntentFilter filter = new IntentFilter();
			filter.addAction("com.fw.gps.device");
		if(homeState == 2){
			String pass = AppData.GetInstance(this).getPass();
			if (!TextUtils.isEmpty(pass)) {
				if (AppData.GetInstance(this).getLock()) {
					Intent intent = new Intent();
					intent.setClass(this, JiesuoActivity.class);
					intent.putExtra("mima", pass);
					intent.putExtra("activity", "pay");
					startActivity(intent);
					finish();
				}

			}
		}else {
			// Reached only when Home was not pressed; after a Home return with no stored password,
			// homeState stays 2.
			homeState = 1;
		}
	}
	
	/**
	 * Result 1 keeps the pay button disabled; any other value, including a missing extra read as
	 * 0, enables it again.
	 */
	private BroadcastReceiver payReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.yw.jjdz.pay")){
				int result = intent.getIntExtra("Result", 0);
				if(result == 1){
					btnPay.setEnabled(false);
				}else {
					btnPay.setEnabled(true);
				}
			}
			
		}
	};
	
	/**
	 * Created on the main thread as an activity field, so handleMessage runs there. A what of 1
	 * (Alipay success) disables the pay button and anything else enables it; either way
	 * WXPayEntryActivity is opened with Result set to the code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what != 1 ){
				btnPay.setEnabled(true);
			}else {
				btnPay.setEnabled(false);
			}
			Intent _intent = new Intent();
			_intent.setClass(PayActivity.this, WXPayEntryActivity.class);
			_intent.putExtra("Result", msg.what);
			startActivity(_intent);
		};
	};
	
	/**
	 * Only the homekey reason sets homeState to 2; a recentapps reason leaves it unchanged.
	 */
	private android.content.BroadcastReceiver mHomeKeyEventReceiver = new android.content.BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					homeState = 2;
				} 
			}
		}
	};
}
