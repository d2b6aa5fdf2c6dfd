/*
 * Connects to one Bluetooth Low Energy vehicle module over GATT, polls it for status and sends
 * control commands from the screen's buttons. A connection starts either from the address saved in
 * AppData or from a device picked in BlueList. Once service discovery has enabled notifications on
 * the receive characteristic, the link is marked up and a status request goes out each time the
 * Count timer finishes. Send builds outgoing frames and writes them to the transmit
 * characteristic, while incoming notifications are hex-encoded and parsed by OnReceive into flags
 * and a voltage string. GATT callbacks arrive off the main thread, so their screen updates are
 * posted through Handlers created with the activity, which run on the main looper.
 */
package www.app.rbclw.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import www.app.rbclw.R;
import www.app.rbclw.model.CarBean;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.Count;
import www.app.rbclw.util.HexUtil;
import www.app.rbclw.util.ResUtil;
import www.app.rbclw.util.SoundPlay;

public class BlueControl extends Activity implements View.OnClickListener, Count.CountCallBack {

	public final static String TAG = "Bluetooth";
	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the peripheral push changes of the receive characteristic.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * One service holds both characteristics: frames arrive on RX_CHAR_UUID and commands are
	 * written to TX_CHAR_UUID.
	 */
	public static final UUID RX_SERVICE_UUID = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
	public static final UUID TX_CHAR_UUID = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
	public static final UUID RX_CHAR_UUID = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");

	/**
	 * These request codes tell apart the two results handled in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DEVICE = 2;
	private static final int REQUEST_ENABLE_BT = 1;

	private ImageButton btnBack, btnList, btnLock, btnUnlock, btnTrunk,
			btnFind, btnStart;

	private TextView tvTitle, tvVol, tvStartTime,tvCarNum;

	private ImageView ivLock, ivUnlock, ivCar, ivCarLogo;

	private ImageView imageView_car_light, ivLFDoor, ivLBDoor, ivRFDoor, ivRBDoor;

	/**
	 * Set true after notification setup finishes or a successful 00 reply arrives, and false on
	 * disconnection. It gates every command button and keeps the polling loop in onCountFinish
	 * going.
	 */
	private boolean link;


	private ImageView ivOpenTrunk;

	/**
	 * Rolling one-byte frame counter. Send increments it before use, so the first frame carries
	 * 01, and after ff it wraps to 00.
	 */
	private int sendSequence;
	/**
	 * One GATT client per device address. Selecting the same device again reuses its client with
	 * connect() instead of opening another, and onDestroy closes all of them.
	 */
	private HashMap<String, BluetoothGatt> hashBluetoothGatt = new HashMap<String, BluetoothGatt>();
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;
	
	private BluetoothGatt mBtGatt;

	private Handler linkedHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private Handler disconnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mBtGatt != null)
				mBtGatt.disconnect();
		}
	};

	/**
	 * Posted after a device is picked. It drops the current link, starts the blinking thread and
	 * connects to deviceAddress, which onActivityResult must set first.
	 */
	private Handler reconnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mBtGatt != null)
				mBtGatt.disconnect();

			startLink();

			mDevice = mBtAdapter.getRemoteDevice(deviceAddress);

			// Reuse a GATT client already opened for this address
			if (hashBluetoothGatt.containsKey(deviceAddress) && hashBluetoothGatt.get(deviceAddress) != null) {
				mBtGatt = hashBluetoothGatt.get(deviceAddress);
				mBtGatt.connect();
			} else {
				// With autoConnect true, the connection is made whenever the device becomes
				// reachable instead of failing after one direct attempt.
				mBtGatt = mDevice.connectGatt(BlueControl.this, true, mGattCallback);
				hashBluetoothGatt.put(deviceAddress, mBtGatt);
			}
			// Shows the connecting dialog. It is dismissed from the callback on disconnection, on
			// a failed service lookup or after notification setup.
			progressHandler.sendEmptyMessage(1);
		};
	};

	/**
	 * Address being connected. It comes from AppData at start or from BlueList's result, and is
	 * saved back to AppData once linked.
	 */
	private String deviceAddress;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Connecting stops the thread started by startLink.
				if (linkThread != null)
					linkThread.interrupt();
				Log.i(TAG, "Connected to GATT server.");
				// Discovery results arrive in onServicesDiscovered, which completes the link
				// setup.
				Log.i(TAG, "Attempting to start service discovery:"
						+ mBtGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// With the flag down, command buttons show the connect dialog and the next
				// onCountFinish cancels polling.
				setLinked(false);
				progressHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG,
						"mBluetoothGatt = " + mBtGatt );

				// A missing service or characteristic ends setup with the dialog dismissed and the
				// link left false.
				BluetoothGattService RxService = gatt
						.getService(RX_SERVICE_UUID);
				if (RxService == null) {
					Log.i(TAG, "Rx service not found!");
					progressHandler.sendEmptyMessage(0);
					return;
				}

				BluetoothGattCharacteristic RxChar = RxService
						.getCharacteristic(RX_CHAR_UUID);
				if (RxChar == null) {
					Log.i(TAG, "Rx charateristic not found!");
					progressHandler.sendEmptyMessage(0);
					return;
				}

				// Notifications need both the local flag set here and the CCCD write to the
				// peripheral. Without the write, onCharacteristicChanged would not fire.
				mBtGatt.setCharacteristicNotification(RxChar, true);
				BluetoothGattDescriptor descriptor = RxChar
						.getDescriptor(CCCD);
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
				// The five-second pause runs before the first frame is sent. Interrupted or not,
				// the same steps follow: save the address, mark the link up, send the first status
				// request, start the counter and dismiss the dialog.
				try {
					Thread.sleep(5000);
					AppData.GetInstance(BlueControl.this).setBleAddress(
							deviceAddress);
					setLinked(true);
					Send("00", "00"); // Start Auto Request
					mCount.start();
					progressHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
					AppData.GetInstance(BlueControl.this).setBleAddress(
							deviceAddress);
					setLinked(true);
					Send("00", "00"); // Start Auto Request
					mCount.start();
					progressHandler.sendEmptyMessage(0);
				}
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Reads and notifications take the same path: bytes2hex and then OnReceive, and only
			// for the receive characteristic.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
					String str = bytes2hex(characteristic.getValue());
					Log.i(TAG, "Receive:" + str);
					OnReceive(str);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			System.out.println("onCharacteristicChanged");
			if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
				String str = bytes2hex(characteristic.getValue());
				Log.i(TAG, "Receive:" + str);
				OnReceive(str);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blue_control);
		init();
	}

	private String carNum;

	private int icon;

	/**
	 * Reads the car number and icon id from the intent and binds views. It then either finishes
	 * when there is no adapter, or wires the buttons and reconnects to the saved address. The
	 * counter is created last, so an early finish() leaves mCount null, which the lifecycle
	 * methods check.
	 */
	private void init() {
		setLinked(false);
		ivOpenTrunk = findViewById(R.id.iv_open_trunk);
		ivOpenTrunk.setVisibility(View.GONE);
		
		Intent in = getIntent();
		carNum = in.getStringExtra("carNum");
		icon = in.getIntExtra("carIcon", -1);
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.bluetooth);
		
		findViewById(R.id.ll_signal).setVisibility(View.GONE);
		
		tvCarNum = findViewById(R.id.tvCarNum);
		if(!TextUtils.isEmpty(carNum)){
			tvCarNum.setText(carNum);
		}
		ivCarLogo = findViewById(R.id.ivCarlogo);
		// -1 is the default when the intent carries no icon, and in that case the layout's own
		// logo stays.
		if(icon!=-1){
			String url = null;
			List<CarBean> map = ResUtil.getMap();
			// Linear search of ResUtil's list for the CarBean whose id matches; url stays null if
			// none does.
			for(int i= 0; i<map.size(); i++){
				CarBean car = map.get(i);
				if(car.getId()==icon){
					url = car.getUrl();
					break;
				}
			}
			// The previous bitmap is recycled before it is replaced, to free its pixel memory. The
			// isRecycled check keeps it from being recycled twice.
			BitmapDrawable btp = (BitmapDrawable) ivCarLogo.getDrawable();
			if(btp!=null && !btp.getBitmap().isRecycled()){
				btp.getBitmap().recycle();
			}
			ivCarLogo.setImageBitmap(getImageFromAssetsFile(url));
		}
		
		tvVol = findViewById(R.id.tvVoltage);
		tvStartTime = findViewById(R.id.tvStartTime);
		btnBack = findViewById(R.id.btnBack);
		btnList = findViewById(R.id.btnList);
		btnLock = findViewById(R.id.btnLock);
		btnUnlock = findViewById(R.id.btnUnlock);
		btnStart = findViewById(R.id.btnStart);
		btnTrunk = findViewById(R.id.btnTrunk);
		btnFind = findViewById(R.id.btnFind);
		btnBack.setVisibility(View.VISIBLE);
		btnList.setVisibility(View.VISIBLE);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter nothing can connect, so the screen closes before any listener is set.
		if (mBtAdapter == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		btnBack.setOnClickListener(this);
		btnList.setOnClickListener(this);
		btnLock.setOnClickListener(this);
		btnUnlock.setOnClickListener(this);
		btnTrunk.setOnClickListener(this);
		btnFind.setOnClickListener(this);
		btnStart.setOnClickListener(this);

		ivLock = findViewById(R.id.ivLock);
		ivUnlock = findViewById(R.id.ivUnLock);
		ivCar = findViewById(R.id.ivCar);

		ivLock.setVisibility(View.VISIBLE);
		ivUnlock.setVisibility(View.GONE);
		
		imageView_car_light = findViewById(R.id.ivLights);
		// 车门状态
		ivLFDoor = findViewById(R.id.iv_open_door1);
		ivLBDoor = findViewById(R.id.iv_open_door3);
		ivRFDoor = findViewById(R.id.iv_open_door2);
		ivRBDoor = findViewById(R.id.iv_open_door4);
		
		// Reconnect to the last saved device
		if(!TextUtils.isEmpty(AppData.GetInstance(BlueControl.this).getBleAddress())){
			startLink();
			deviceAddress = AppData.GetInstance(BlueControl.this).getBleAddress();

			mDevice = mBtAdapter.getRemoteDevice(deviceAddress);
			// Same connect path as reconnectHandler, but always with a new client, because the
			// cache is empty at this point.
			mBtGatt = mDevice.connectGatt(BlueControl.this, true, mGattCallback);
			hashBluetoothGatt.put(deviceAddress, mBtGatt);
			progressHandler.sendEmptyMessage(1);
		}
		
		// The counter drives polling: onCountFinish sends a status request and restarts it while
		// linked.
		mCount  = new Count(5000, 1000);
		mCount.setCountBack(this);
	}

	@Override
	public void onClick(View v) {

		// Back and list always act. Other buttons need an established link; without one, a dialog
		// offers to open the device list by clicking btnList.
		if (v.getId() == R.id.btnList || v.getId() == R.id.btnBack || link) {
			switch (v.getId()) {
			case R.id.btnStart:
				// The command depends on the ACC flag from the most recent status frame: false
				// sends 04 and true sends 03.
				if (!ACC)
					Send("04", "00");
				else
					Send("03", "00");
				break;
			case R.id.btnLock:
				Send("02", "00");
				break;
			case R.id.btnFind:
				Send("06", "00");
				break;
			case R.id.btnUnlock:
				Send("01", "00");
				break;
			case R.id.btnTrunk:
				Send("05", "00");
				break;
			case R.id.btnBack:
				if (mBtGatt != null)
					mBtGatt.disconnect();
				finish();
				break;
			case R.id.btnList:

				// If Bluetooth is off, the enable request comes first, and onActivityResult opens
				// BlueList once it succeeds.
				if (!mBtAdapter.isEnabled()) {
					Log.i(TAG, "onClick - BT not enabled yet");
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				} else {
					Intent newIntent = new Intent(BlueControl.this,
							BlueList.class);
					startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
				}
				break;
			default:
				break;
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ble_connect_fist)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									btnList.performClick();
								}
							});
			builder.create();
			builder.show();
		}

	}

	Count mCount;
	@Override
	public void onCountFinish() {
		if (link) {
			Send("00", "00");
			mCount.start();
		} else {
			mCount.cancel();
		}
	}

	@Override
	public void onCountTick(String second , long millisUntilFinished) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refused enable request, or a cancelled or empty device pick, does nothing.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, 跳转到搜索界面
				Intent newIntent = new Intent(BlueControl.this, BlueList.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}
			break;

		case REQUEST_SELECT_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// BlueList returns the chosen address under EXTRA_DEVICE, and connecting is handed
				// to reconnectHandler.
				deviceAddress = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

				Log.e("print", "---------REQUEST_SELECT_DEVICE-------"
						+ deviceAddress);

				reconnectHandler.sendEmptyMessage(0);
			}
			break;
		default:
			Log.e(TAG, "wrong request code");
			break;
		}
	}

	private Thread linkThread;

	/**
	 * Replaces any running blinker with a thread that posts 1 and then 0 to linkedHandler, 300 ms
	 * apart. It runs until a connection, the next startLink or onDestroy interrupts it.
	 */
	private void startLink() {
		if (linkThread != null)
			linkThread.interrupt();

		linkThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						linkedHandler.sendEmptyMessage(1);
						Thread.sleep(300);
						linkedHandler.sendEmptyMessage(0);
						Thread.sleep(300);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		linkThread.start();
	}

	/**
	 * Stores the flag read by onClick, onCountFinish and onResume, and posts its value to
	 * linkedHandler.
	 */
	private void setLinked(boolean link) {
		this.link = link;
		if (link) {
			linkedHandler.sendEmptyMessage(1);
		} else {
			linkedHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Filled from the latest status frame. Each flag is true when its bit character is '0', and
	 * statusHandler reads them on the main thread.
	 */
	boolean ACC, LFDoor, LBDoor, RBDoor, RFDoor, FenceStatus, Trunk;
	boolean SetFence, RemoveFence, TravelStatus, RemoteBoot, Door, Lock, Shock;
	String voltStr;

	/**
	 * Layout checked here: hex chars 0-1 are the frame type, 2-11 the serial from AppData, 12-13 a
	 * code byte and 14-15 a second byte. Frames shorter than 16 chars or from another serial are
	 * dropped. bytes2hex yields lower case, so letters are upper-cased before comparing.
	 */
	private void OnReceive(String piReceive) {
		String sReceive = piReceive.toUpperCase();
		if (TextUtils.isEmpty(sReceive)
				|| sReceive.length() < 16
				|| !sReceive.substring(2, 12).equals(
						AppData.GetInstance(BlueControl.this).getSN()))
			return;

		// Type 28 is a status frame and needs 18 chars: 12-13 is status byte B, 14-15 is status
		// byte A and 16-17 is the voltage in tenths.
		if (sReceive.subSequence(0, 2).equals("28")) {
			if (sReceive.length() < 18)
				return;
			String vehicleStatusA = HexUtil.hexStr2BinStr((String) sReceive
					.subSequence(14, 16));
			// Bit characters 7 down to 1 are read, and index 0 of either bit string is not used.
			ACC = vehicleStatusA.charAt(7) == '0' ? true : false;
			LFDoor = vehicleStatusA.charAt(6) == '0' ? true : false;
			LBDoor = vehicleStatusA.charAt(5) == '0' ? true : false;
			RBDoor = vehicleStatusA.charAt(4) == '0' ? true : false;
			RFDoor = vehicleStatusA.charAt(3) == '0' ? true : false;
			FenceStatus = vehicleStatusA.charAt(2) == '0' ? true : false;
			Trunk = vehicleStatusA.charAt(1) == '0' ? true : false;
			Log.e("print", "-----trunk---" + vehicleStatusA.charAt(1) + "---" + Trunk);
			String vehicleStatusB = HexUtil.hexStr2BinStr((String) sReceive
					.subSequence(12, 14));
			SetFence = vehicleStatusB.charAt(7) == '0' ? true : false;
			RemoveFence = vehicleStatusB.charAt(6) == '0' ? true : false;
			TravelStatus = vehicleStatusB.charAt(5) == '0' ? true : false;
			RemoteBoot = vehicleStatusB.charAt(4) == '0' ? true : false;
			Door = vehicleStatusB.charAt(3) == '0' ? true : false;
			Lock = vehicleStatusB.charAt(2) == '0' ? true : false;
			Shock = vehicleStatusB.charAt(1) == '0' ? true : false;
			// Example: a voltage byte of 7E is 126, and 126 / 10 gives 12.6, so voltStr becomes
			// "12.6V".
			float volt = ((float) Integer.parseInt(
					(String) sReceive.subSequence(16, 18), 16)) / 10;
			DecimalFormat decimalFormat = new DecimalFormat("0.0");
			voltStr = decimalFormat.format(volt) + "V";
			statusHandler.sendEmptyMessage(0);
		}

		else if(sReceive.substring(12, 14).equals("00")) //绑定答复
		{
			// For other types, chars 12-13 echo the command code and a result of 01 in chars 14-15
			// means success; other results are ignored. A successful 00 reply also saves the
			// address and marks the link up.
			if(sReceive.substring(14, 16).equals("01"))
			{
				AppData.GetInstance(BlueControl.this).setBleAddress(deviceAddress);
				setLinked(true);
			}
		}
		else if(sReceive.substring(12, 14).equals("01"))//开锁答复
		{
			if(sReceive.substring(14, 16).equals("01"))
			{
				// The toast goes through ToastHandler, with the string resource id in what,
				// because this runs on the GATT callback thread.
				Message m = new Message();
				m.what = R.string.unlock_suc;
				ToastHandler.sendMessage(m);
				//开锁语音
				SoundPlay.GetInstance(BlueControl.this).Play(R.raw.kaisuo);
			}
		}
		else if(sReceive.substring(12, 14).equals("02"))//关锁答复
		{
			if(sReceive.substring(14, 16).equals("01"))
			{
				Message m = new Message();
				m.what = R.string.lock_suc;
				ToastHandler.sendMessage(m);
				//关锁语音
				SoundPlay.GetInstance(BlueControl.this).Play(R.raw.guansuo);
			}
		}
		else if(sReceive.substring(12, 14).equals("03"))//启动答复
		{
			if(sReceive.substring(14, 16).equals("01"))
			{
				Message m = new Message();
				m.what = R.string.start_suc;
				ToastHandler.sendMessage(m);
				carLightHandler.sendEmptyMessage(0); // 发动成功，控制车灯
				//启动语音
				SoundPlay.GetInstance(BlueControl.this).Play(R.raw.qidong);
			}
		}else if(sReceive.substring(12, 14).equals("04"))//熄火答复
		{
			if(sReceive.substring(14, 16).equals("01"))
			{
				Message m = new Message();
				m.what = R.string.stop_suc;
				ToastHandler.sendMessage(m);
				//熄火语音
				SoundPlay.GetInstance(BlueControl.this).Play(R.raw.xihuo);
			}
		}else if(sReceive.substring(12, 14).equals("05"))//后备箱答复
		{
			if(sReceive.substring(14, 16).equals("01"))
			{
				Message m = new Message();
				m.what = R.string.trunk_has_open;
				ToastHandler.sendMessage(m);
			}
		}else if(sReceive.substring(12, 14).equals("06"))//寻车答复
		{
			if(sReceive.substring(14, 16).equals("01"))
			{
				Message m = new Message();
				m.what = R.string.find_car_suc;
				ToastHandler.sendMessage(m);
				//寻车+喇叭声音
				SoundPlay.GetInstance(BlueControl.this).Play(R.raw.xunche);
			}
		}
		

	}


	/**
	 * Builds the frame as hex text: 2A, the serial, the command, the parameter, the sequence and
	 * 23. Example: command 01, parameter 00 and sequence 10 give "2A" + serial + "01" + "00" +
	 * "0a" + "23".
	 */
	private void Send(String CommandType, String Param) {
		sendSequence++;
		// Example: after 255 (ff) the counter becomes 0 and is padded to "00". Single digits get a
		// leading zero, so 5 becomes "05".
		if (sendSequence > 0xFF)
			sendSequence = 0;
		String nStr = Integer.toHexString(sendSequence);
		if (nStr.length() < 2)
			nStr = "0" + nStr;
		String sSend = "2A" + AppData.GetInstance(BlueControl.this).getSN()
				+ CommandType + Param + nStr + "23";
		Log.i(TAG, "Send:" + sSend);
		writeTXCharacteristic(HexUtil.hexStr2BinArr(sSend));
	}

	/**
	 * Looks up the service and TX characteristic on each write and returns false when either is
	 * missing. Otherwise it returns whether writeCharacteristic accepted the write. It requires
	 * mBtGatt to be set.
	 */
	private boolean writeTXCharacteristic(byte[] value) {
		boolean status = false;
		BluetoothGattService RxService = mBtGatt.getService(RX_SERVICE_UUID);
		if (RxService == null) {
			Log.i(TAG, "Rx service not found!");
			return status;
		} else {
			BluetoothGattCharacteristic TxChar = RxService
					.getCharacteristic(TX_CHAR_UUID);
			if (TxChar == null) {
				Log.i(TAG, "Tx charateristic not found!");
				return status;
			} else {
				TxChar.setValue(value);
				status = mBtGatt.writeCharacteristic(TxChar);
				Log.i(TAG, "write TXchar - status=" + status);
			}
		}
		return status;
	}

	/**
	 * Masking with 0xff keeps negative bytes to two digits: (byte)0xF0 is -16, and 0xff & -16 is
	 * 240, giving "f0". Single digits get a leading zero, so {0x0A, 0xF0} gives "0af0". The output
	 * is lower case.
	 */
	public static String bytes2hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String tmp = null;
		for (byte b : bytes) {
			tmp = Integer.toHexString(0xff & b);
			if (tmp.length() == 1)
				tmp = "0" + tmp;
			sb.append(tmp);
		}
		return sb.toString();

	}

	/**
	 * Redraws from the decoded fields: door images, the lock or unlock icon by FenceStatus, the
	 * start button and light by ACC, the trunk image by Trunk, and the voltage text.
	 */
	private Handler statusHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			ivLFDoor.setImageResource(LFDoor ? R.mipmap.ic_open_door1 : R.mipmap.ic_close_door1); //左前门
			ivLBDoor.setImageResource(LBDoor ? R.mipmap.ic_open_door3 : R.mipmap.ic_close_door3); //左后门
			ivRBDoor.setImageResource(RBDoor ? R.mipmap.ic_open_door4 : R.mipmap.ic_close_door4); //右后门
			ivRFDoor.setImageResource(RFDoor ? R.mipmap.ic_open_door2 : R.mipmap.ic_close_door2); //右前门
			if (FenceStatus) { // 上锁状态
				ivLock.setVisibility(View.VISIBLE);
				ivUnlock.setVisibility(View.GONE);
			} else { // 开锁状态
				ivUnlock.setVisibility(View.VISIBLE);
				ivLock.setVisibility(View.GONE);
			}

			if (ACC) { // 发动
				 btnStart.setImageResource(R.mipmap.btn_srart);
				 imageView_car_light.setVisibility(View.GONE);
			} else { // 熄火
				 btnStart.setImageResource(R.mipmap.btn_stop);
				 imageView_car_light.setVisibility(View.VISIBLE);
			}
			ivOpenTrunk.setVisibility(Trunk?View.VISIBLE:View.GONE);
			tvVol.setText(voltStr);
			
		};
	};

	/**
	 * what holds a string resource id, and -1 means the text is carried in obj instead.
	 */
	private Handler ToastHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				if(msg.what!=-1){
					Toast.makeText(BlueControl.this, msg.what, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(BlueControl.this, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
				}
			}
			
		};
	};
	
	/**
	 * Flashes the light three times. A worker thread posts 1 and 0 to lightHandler 500 ms apart,
	 * five pauses or 2.5 s in all, then posts statusHandler so the views return to the latest
	 * status.
	 */
	private Handler carLightHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							lightHandler.sendEmptyMessage(1);
							Thread.sleep(500);
							lightHandler.sendEmptyMessage(0);
							Thread.sleep(500);
							lightHandler.sendEmptyMessage(1);
							Thread.sleep(500);
							lightHandler.sendEmptyMessage(0);
							Thread.sleep(500);
							lightHandler.sendEmptyMessage(1);
							Thread.sleep(500);
							lightHandler.sendEmptyMessage(0);
							statusHandler.sendEmptyMessage(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						
					}
				});
				
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	private Handler lightHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 1 shows the light and the start background; any other value hides the light and sets
			// the stop background.
			if(msg.what == 1){
				imageView_car_light.setVisibility(View.VISIBLE);
				btnStart.setBackgroundResource(R.mipmap.btn_srart);
			}else{
				imageView_car_light.setVisibility(View.GONE);
				btnStart.setBackgroundResource(R.mipmap.btn_stop);
			}
		};
	};
	
	ProgressDialog mProgressDialog;

	/**
	 * Opens the named asset and decodes it. It returns null when opening fails or the stream
	 * cannot be decoded as a bitmap.
	 */
	private Bitmap getImageFromAssetsFile(String fileName)
	{
		Bitmap image = null;
		 AssetManager am = getAssets();
		 try
		{
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			if(is != null)
			is.close();
		}
		catch (IOException e)
		{
		 e.printStackTrace();
		}
		Log.e("print", "----getImageFromAssetsFile-"+image);
	return image;
	}
	
	private Handler progressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// What 1 creates and shows a new dialog and replaces the stored reference; any other
			// value dismisses the dialog referenced last.
			if (msg.what == 1) {
				mProgressDialog = new ProgressDialog(BlueControl.this);
				mProgressDialog.setMessage(getResources().getString(
						R.string.connecting));
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			} else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		};
	};
	@Override
	public void onResume() {
		super.onResume();
		// Polling restarts only if the link is still up, because onPause cancelled the counter.
		if(mCount != null && link){
			mCount.onFinish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mCount!= null){
			// Cancelling stops the status requests while the screen is hidden.
			mCount.cancel();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown stops polling, disconnects the active client, closes every cached client and
		// stops the blinker thread.
		if(mCount!= null){
			mCount.cancel();
		}
		if(mBtGatt!= null)
			mBtGatt.disconnect();
		// The cached clients are released with the screen, and so is the link blink
		for (BluetoothGatt gatt : hashBluetoothGatt.values())
			if (gatt != null)
				gatt.close();
		if (linkThread != null)
			linkThread.interrupt();
	}

}
