/*
 * Drives the home screen that shows one tracked vehicle's status and sends it remote commands.
 * onResume requests the device list under request id 100. Its reply in onWebServiceReceive picks
 * the selected device and fills in the serial tsn, the icon, the start time and the expiry; a
 * Timer then broadcasts a C1 status poll for tsn every 5 seconds. Buttons broadcast C2 commands of
 * the form tsn,CODE,999999999, show a spinner and arm a shared 5-second timeout in the timer
 * field. rReceiver feeds R1 status reports through SetStatus and the door helpers, and handles R2
 * command replies that close the spinner, cancel the timeout and update the start field. onPause
 * must undo everything onResume registers, because receivers and the polling Timer are created
 * anew on every resume.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.ble.BlueControl;
import www.app.rbclw.model.CarBean;
import www.app.rbclw.service.Alert;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.ResUtil;
import www.app.rbclw.util.WebService;

// 首页
public class HomeActivity extends Activity implements View.OnClickListener,
		WebService.WebServiceListener {
	/**
	 * lockTheCar and unlockTheCar swap the images of the lock and unlock buttons, so their pressed
	 * look follows the last reported lock state.
	 */
	private ImageButton btnLock, btnUnlock, btnTrunk, btnStart, btnFind;

	/**
	 * Spinner shown while a command waits for a reply. Click handlers and the QD5 reply create it.
	 * Replies, SMS results or the 5-second timeout dismiss it and set it back to null, which is
	 * why every dismissal is guarded by a null check.
	 */
	private ProgressDialog loadingProgressDialog;
	private ImageView ivNet, ivGPS, ivBluetooth, ivLights, ivCar, ivDoor,
			ivCarIcon, ivLock, ivUnlock, ivCloseDoor1, ivCloseDoor2,
			ivCloseDoor3, ivCloseDoor4, ivOpenDoor1, ivOpenDoor2, ivOpenDoor3,
			ivOpenDoor4, ivOpenTrunk;

	private AnimationDrawable animationDrawable;
	/**
	 * isOnline gates the five remote command buttons. An R1 report sets it from its online flag,
	 * and an R2 CLOSE reply clears it, so commands do nothing until a poll reply says the device
	 * is online. isStart is read only in init.
	 */
	private boolean isStart = false, isOnline = false;
	private TextView tvCarNum, tvGPS, tvNet, tvVol, tvTemperature, tvTime,
			tvSN;
	/**
	 * Car model id from the device list reply. It selects the logo asset through the CarBean list
	 * and is passed on to BlueControl as carIcon.
	 */
	private int icon;
	private String[] names, serialNumbers, sims;
	private int[] deviceIds;
	/**
	 * Sent as IsAll in the device list request, and also chooses which branch of
	 * onWebServiceReceive handles the reply. With true, the reply selects one device and fills the
	 * screen.
	 */
	private boolean isAll = true;
	/**
	 * Keeps the expiry warning from repeating. It turns false only when the user taps one of the
	 * dialog's two buttons. Closing the dialog with Back leaves it true, so the warning comes back
	 * with the next device list reply.
	 */
	private boolean isShow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		init();
	}

	/**
	 * Binds the views and click listeners and puts the car picture into its default look. The
	 * open-door, open-trunk, unlock and light overlays stay hidden until an R1 report or a reply
	 * shows them. The voltage label gets a 12.00V placeholder that SetStatus later overwrites with
	 * the reported value.
	 */
	private void init() {
		tvSN = findViewById(R.id.tvSN);
		tvCarNum = findViewById(R.id.tvCarNum);
		tvGPS = findViewById(R.id.tvGpsOnline);
		tvNet = findViewById(R.id.tvNetOnline);
		tvVol = findViewById(R.id.tvVoltage);
		tvTemperature = findViewById(R.id.textView_Temperature);
		tvVol.setText("12.00V \n" + getString(R.string.voltage));
		ivBluetooth = findViewById(R.id.ivBlue);
		tvTime = findViewById(R.id.tvStartTime);
		ivCarIcon = findViewById(R.id.ivCarlogo);
		ivCar = findViewById(R.id.ivCar);
		ivDoor = findViewById(R.id.ivDoorOpen);
		ivDoor.setVisibility(View.GONE);
		ivGPS = findViewById(R.id.ivGpsLight);
		ivLights = findViewById(R.id.ivLights);
		ivNet = findViewById(R.id.ivNetlight);
		ivLock = findViewById(R.id.ivLock);
		ivUnlock = findViewById(R.id.ivUnLock);
		ivUnlock.setVisibility(View.GONE);
		ivLights.setVisibility(View.GONE);
		ivCloseDoor1 = findViewById(R.id.iv_close_door1);
		ivCloseDoor2 = findViewById(R.id.iv_close_door2);
		ivCloseDoor3 = findViewById(R.id.iv_close_door3);
		ivCloseDoor4 = findViewById(R.id.iv_close_door4);
		ivOpenDoor1 = findViewById(R.id.iv_open_door1);
		ivOpenDoor2 = findViewById(R.id.iv_open_door2);
		ivOpenDoor3 = findViewById(R.id.iv_open_door3);
		ivOpenDoor4 = findViewById(R.id.iv_open_door4);
		ivOpenTrunk = findViewById(R.id.iv_open_trunk);

		ivOpenDoor1.setVisibility(View.GONE);
		ivOpenDoor2.setVisibility(View.GONE);
		ivOpenDoor3.setVisibility(View.GONE);
		ivOpenDoor4.setVisibility(View.GONE);
		ivOpenTrunk.setVisibility(View.GONE);
		// setStart looks btnStart up by id itself, so it works here before the btnStart field is
		// assigned below. isStart is still false on first creation, so the start icon is shown.
		if (isStart) {
			setStart(STOP);
		} else {
			setStart(START);
		}

		btnLock = findViewById(R.id.btnLock);
		btnUnlock = findViewById(R.id.btnUnlock);
		btnTrunk = findViewById(R.id.btnTrunk);
		btnStart = findViewById(R.id.btnStart);
		btnFind = findViewById(R.id.btnFind);

		btnLock.setOnClickListener(this);
		btnUnlock.setOnClickListener(this);
		btnTrunk.setOnClickListener(this);
		btnStart.setOnClickListener(this);
		btnFind.setOnClickListener(this);
		ivBluetooth.setOnClickListener(this);

	}

	/**
	 * 获取设备
	 */
	private void getDeviceList() {
		// Request id 100 lets onWebServiceReceive tell this reply apart from the weather reply,
		// which uses id WEATHER (0). One page of up to 1000 devices is requested, so the whole
		// list normally arrives in a single reply, delivered through the listener added below.
		WebService ws = new WebService(HomeActivity.this, 100, true,
				"GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", AppData.GetInstance(HomeActivity.this).getUserId());
		property.put("PageNo", "1");
		property.put("PageCount", "1000");
		property.put("TypeID", "0");
		property.put("IsAll", isAll);
		property.put("TimeZone", AppData.GetInstance(null)
				.getTimeZone());
		property.put("Key",
				AppData.GetInstance(HomeActivity.this).getKey());
		ws.addWebServiceListener(this);
		ws.setURL("http://203.0.113.10:8080/openapiv3.asmx");
		ws.SyncGet(property);
	}

	/**
	 * Builds a GetWeather request for the device stored as selected in AppData, under id WEATHER.
	 * Its reply reaches the id == WEATHER branch of onWebServiceReceive.
	 */
	private void getWeather() {
		WebService web = new WebService(this, WEATHER, true, "GetWeather");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this)
				.getSelectedDevice());

		property.put("Key", AppData.GetInstance(this)
				.getKey());

		web.setURL("http://203.0.113.10:8080/openapiv3.asmx");
		web.addWebServiceListener(this);
		web.SyncGet(property);
	}

	/**
	 * Every click first passes the expiry gate. The stored hire date is parsed as yyyy-MM-dd,
	 * which is midnight at the start of that day, and compared with the current moment. An expiry
	 * equal to today's date is therefore already before now and counts as overdue. Only an overdue
	 * account stops the click; a date that fails to parse is logged, and the click goes on to the
	 * switch.
	 */
	@Override
	public void onClick(View v) {
		// 判断是否欠费
		final String endTime = AppData.GetInstance(HomeActivity.this)
				.getHireDate();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date nowDate = new Date(System.currentTimeMillis());
		try {
			Date date = format.parse(endTime);
			if (date.before(nowDate)) {

				// The overdue dialog offers renewal through PayActivity. The return below skips
				// the switch for every view, including the Bluetooth icon.
				new AlertDialog.Builder(HomeActivity.this)
						.setTitle(R.string.promot)
						.setMessage(R.string.owe_tips)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.xufei,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent _intent = new Intent();
										_intent.setClass(HomeActivity.this,
												PayActivity.class);
										HomeActivity.this.startActivity(_intent);
									}
								}).show();
				return;
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Remote commands share one pattern: show the commanding spinner, broadcast a Send intent
		// with Command C2 and Parameter tsn,CODE,999999999, and arm a 5-second timeout. setPackage
		// limits each broadcast to this app's own package. The answer comes back later in
		// rReceiver as an R2 intent carrying the bare code, or the code followed by 0 or 1.
		switch (v.getId()) {
		// 启动（下发启动指令）
		case R.id.btnStart:
			// While offline, the start button does nothing and shows no message; isOnline comes
			// from the last R1 report.
			if (isOnline) {
				// start == 2 means a running engine was reported, either by a QD0 reply or by
				// status 4 or 5. In that case the button asks to stop with code XH; any other
				// value asks to start with QD plus the stored start time.
				if (start == 2) {
					AlertDialog.Builder db = new AlertDialog.Builder(
							HomeActivity.this)
							.setTitle(R.string.prompt)
							.setMessage(
									getResources().getString(
											R.string.sure_command_stop))
							.setOnCancelListener(
									new AlertDialog.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});
					AlertDialog dialog = db.create();
					dialog.setButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									loadingProgressDialog = new ProgressDialog(
											HomeActivity.this);
									loadingProgressDialog
											.setMessage(getResources()
													.getString(
															R.string.commanding));

									loadingProgressDialog.setCancelable(false);
									loadingProgressDialog
											.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									loadingProgressDialog.show();

									// 发送广播下发指令
									Intent intent = new Intent();
									// Send is the outgoing action for commands. Replies come back
									// on the Recevice action that rReceiver is registered for in
									// onResume.
									intent.setAction("com.fw.gps.jjdz.Send");
									intent.putExtra("Command", "C2");
									// Example: with tsn ABC123 this sends ABC123,XH,999999999.
									String parameter = tsn + "," + "XH"
											+ ",999999999";
									intent.putExtra("Parameter", parameter);
									intent.setPackage(getPackageName());
									sendBroadcast(intent);

									// Only one command timeout exists at a time. The earlier timer
									// is cancelled before the field is replaced, so an older
									// timeout cannot close the spinner of this newer command.
									if (timer != null) {
										timer.cancel();
										timer.purge();
									}

									timer = new Timer();
									// If no reply cancels the timer within 5000 ms, this task
									// closes the spinner from the Timer's background thread and
									// clears the field. Replies cancel the timer but leave the
									// field set. The null check above then cancels it a second
									// time, and Timer.cancel has no effect on repeat calls.
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											if (loadingProgressDialog != null) {
												loadingProgressDialog
														.dismiss();
												loadingProgressDialog = null;
											}

											timer = null;
										}
									}, 5000);
								}
							});
					dialog.setButton2(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					dialog.show();
					break;
				} else {

					AlertDialog.Builder db = new AlertDialog.Builder(
							HomeActivity.this)
							.setTitle(R.string.prompt)
							.setMessage(
									getResources().getString(
											R.string.sure_commad_start))
							.setOnCancelListener(
									new AlertDialog.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});
					AlertDialog dialog = db.create();
					dialog.setButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									loadingProgressDialog = new ProgressDialog(
											HomeActivity.this);
									loadingProgressDialog
											.setMessage(getResources()
													.getString(
															R.string.commanding));

									loadingProgressDialog.setCancelable(false);
									loadingProgressDialog
											.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									loadingProgressDialog.show();

									// 发送广播下发指令
									Intent intent = new Intent();
									intent.setAction("com.fw.gps.jjdz.Send");
									intent.putExtra("Command", "C2");

									// The start time comes from AppData, where onWebServiceReceive
									// stored the device's qdTime. With tsn ABC123 and qdTime 10,
									// the parameter reads ABC123,QD10,999999999.
									String time = AppData
											.GetInstance(HomeActivity.this)
											.getQtTime();
									String parameter = tsn + "," + "QD" + time
											+ ",999999999";

									intent.putExtra("Parameter", parameter);
									intent.setPackage(getPackageName());
									sendBroadcast(intent);

									if (timer != null) {
										timer.cancel();
										timer.purge();
									}

									timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											timer = null;
											// 超时未收到回复，关闭等待框
											if (loadingProgressDialog != null) {
												loadingProgressDialog
														.dismiss();
												loadingProgressDialog = null;
											}
										}
									}, 5000);
								}
							});
					dialog.setButton2(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();

				}
			}
			break;
		// 锁车
		case R.id.btnLock:
			// start == 1 is set by a QD5 pre-start reply. Locking in that state asks for
			// confirmation first; in any other state the GS command is sent at once.
			if (isOnline) {
				if (start == 1) {
					AlertDialog.Builder db = new AlertDialog.Builder(
							HomeActivity.this)
							.setTitle(R.string.prompt)
							.setMessage(
									getResources().getString(
											R.string.prestarting_sure_command_lock))
							.setOnCancelListener(
									new AlertDialog.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});
					AlertDialog dialog = db.create();
					dialog.setButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									loadingProgressDialog = new ProgressDialog(
											HomeActivity.this);
									loadingProgressDialog
											.setMessage(getResources()
													.getString(
															R.string.commanding));
									loadingProgressDialog.setCancelable(false);
									loadingProgressDialog
											.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									loadingProgressDialog.show();

									// 发送广播下发指令
									Intent intent = new Intent();
									intent.setAction("com.fw.gps.jjdz.Send");
									intent.putExtra("Command", "C2");
									String parameter = tsn + "," + "GS"
											+ ",999999999";
									intent.putExtra("Parameter", parameter);
									intent.setPackage(getPackageName());
									sendBroadcast(intent);

									if (timer != null) {
										timer.cancel();
										timer.purge();
									}

									timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											if (loadingProgressDialog != null) {
												loadingProgressDialog
														.dismiss();
												loadingProgressDialog = null;
											}

											timer = null;
										}
									}, 5000);
								}
							});
					dialog.setButton2(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					dialog.show();

				} else {

					loadingProgressDialog = new ProgressDialog(
							HomeActivity.this);
					loadingProgressDialog.setMessage(getResources().getString(
							R.string.commanding));
					loadingProgressDialog.setCancelable(false);
					loadingProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingProgressDialog.show();

					// 发送广播下发指令
					Intent intent = new Intent();
					intent.setAction("com.fw.gps.jjdz.Send");
					intent.putExtra("Command", "C2");
					String parameter = tsn + "," + "GS" + ",999999999";
					intent.putExtra("Parameter", parameter);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);

					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}

							timer = null;
						}
					}, 5000);

				}
			}
			break;
		// 开锁
		case R.id.btnUnlock:
			// Unlocking asks for confirmation only while a running engine is reported (start ==
			// 2); otherwise KS is sent directly.
			if (isOnline) {
				if (start == 2) {
					AlertDialog.Builder db = new AlertDialog.Builder(
							HomeActivity.this)
							.setTitle(R.string.prompt)
							.setMessage(
									getResources().getString(
											R.string.sure_command_unlock))
							.setOnCancelListener(
									new AlertDialog.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});
					AlertDialog dialog = db.create();
					dialog.setButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									loadingProgressDialog = new ProgressDialog(
											HomeActivity.this);
									loadingProgressDialog
											.setMessage(getResources()
													.getString(
															R.string.commanding));
									loadingProgressDialog.setCancelable(false);
									loadingProgressDialog
											.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									loadingProgressDialog.show();

									// 发送广播下发指令
									Intent intent = new Intent();
									intent.setAction("com.fw.gps.jjdz.Send");
									intent.putExtra("Command", "C2");
									String parameter = tsn + "," + "KS"
											+ ",999999999";
									intent.putExtra("Parameter", parameter);
									intent.setPackage(getPackageName());
									sendBroadcast(intent);

									if (timer != null) {
										timer.cancel();
										timer.purge();
									}

									timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											timer = null;
											if (loadingProgressDialog != null) {
												loadingProgressDialog
														.dismiss();
												loadingProgressDialog = null;
											}

										}
									}, 5000);
								}
							});
					dialog.setButton2(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					dialog.show();
					break;
				} else {

					loadingProgressDialog = new ProgressDialog(
							HomeActivity.this);
					loadingProgressDialog.setMessage(getResources().getString(
							R.string.commanding));
					loadingProgressDialog.setCancelable(false);
					loadingProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingProgressDialog.show();

					// 发送广播下发指令
					Intent intent = new Intent();
					intent.setAction("com.fw.gps.jjdz.Send");
					intent.putExtra("Command", "C2");
					String parameter = tsn + "," + "KS" + ",999999999";
					intent.putExtra("Parameter", parameter);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);

					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer = null;
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}

						}
					}, 5000);

				}
			}
			break;
		// 开启后备箱
		case R.id.btnTrunk:
			// The trunk command always asks for confirmation, whatever the start state, and uses
			// code TR.
			if (isOnline) {
				AlertDialog.Builder db = new AlertDialog.Builder(
						HomeActivity.this)
						.setTitle(R.string.prompt)
						.setMessage(
								getResources().getString(
										R.string.sure_send_trunk_command))
						.setOnCancelListener(
								new AlertDialog.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								});
				AlertDialog dialog = db.create();
				dialog.setButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								loadingProgressDialog = new ProgressDialog(
										HomeActivity.this);
								loadingProgressDialog
										.setMessage(getResources().getString(
												R.string.commanding));
								loadingProgressDialog.setCancelable(false);
								loadingProgressDialog
										.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								loadingProgressDialog.show();

								// 发送广播下发指令
								Intent intent = new Intent();
								intent.setAction("com.fw.gps.jjdz.Send");
								intent.putExtra("Command", "C2");
								String parameter = tsn + "," + "TR"
										+ ",999999999";
								intent.putExtra("Parameter", parameter);
								intent.setPackage(getPackageName());
								sendBroadcast(intent);

								if (timer != null) {
									timer.cancel();
									timer.purge();
								}

								timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										if (loadingProgressDialog != null) {
											loadingProgressDialog.dismiss();
											loadingProgressDialog = null;
										}

										timer = null;
									}
								}, 5000);
							}
						});
				dialog.setButton2(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			break;
		// 跳转蓝牙控车
		case R.id.ivBlue:
			// The Bluetooth icon opens BlueControl with the shown car name and the icon id. Unlike
			// the remote commands, it does not need the device to be online.
			Date date;
			try {
				date = format.parse(endTime);
				// Whole days are counted by long integer division, which truncates toward zero.
				// For example, 30.9 days ahead gives 30 and shows the renewal prompt, while 31.2
				// days gives 31 and opens BlueControl at once. Confirming the prompt still opens
				// BlueControl; the renew button opens PayActivity instead.
				if (Math.abs((date.getTime() - nowDate.getTime())
						/ (1000 * 60 * 60 * 24)) <= 30) {

					// 服务即将到期，提示续费
					String day = String.valueOf((date.getTime() - nowDate
							.getTime()) / (1000 * 60 * 60 * 24));
					new AlertDialog.Builder(HomeActivity.this)
							.setTitle(R.string.promot)
							.setMessage(R.string.service_daoqi)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											Intent in = new Intent(
													HomeActivity.this,
													BlueControl.class);
											in.putExtra("carNum", tvCarNum
													.getText().toString()
													.trim());
											in.putExtra("carIcon", icon);
											startActivity(in);
											dialog.dismiss();
										}
									})
							.setNegativeButton(R.string.xufei,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent _intent = new Intent();
											_intent.setClass(HomeActivity.this,
													PayActivity.class);
											HomeActivity.this
													.startActivity(_intent);
											dialog.dismiss();
										}
									}).show();
					break;
				} else if (date.before(nowDate)) {

					Intent in = new Intent(HomeActivity.this,
							BlueControl.class);
					in.putExtra("carNum", tvCarNum.getText().toString().trim());
					in.putExtra("carIcon", icon);
					startActivity(in);
					break;
				} else {
					// 如果不在一个月内
					Intent in = new Intent(HomeActivity.this,
							BlueControl.class);
					in.putExtra("carNum", tvCarNum.getText().toString().trim());
					in.putExtra("carIcon", icon);
					startActivity(in);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			break;
		// 寻车
		case R.id.btnFind:
			// Find-car (XC) is sent straight away, without a confirmation dialog.
			if (isOnline) {
				loadingProgressDialog = new ProgressDialog(HomeActivity.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.commanding));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();

				// 发送广播下发指令
				Intent intent = new Intent();
				intent.setAction("com.fw.gps.jjdz.Send");
				intent.putExtra("Command", "C2");
				String parameter = tsn + "," + "XC" + ",999999999";
				intent.putExtra("Parameter", parameter);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);

				if (timer != null) {
					timer.cancel();
					timer.purge();
				}

				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer = null;
						if (loadingProgressDialog != null) {
							loadingProgressDialog.dismiss();
							loadingProgressDialog = null;
						}

					}
				}, 5000);
			}
			break;

		}
	}

	/**
	 * Undoes onResume: removes the three receivers registered there and stops the status poll. The
	 * two methods must stay paired, since onResume builds new receivers and a new Timer on every
	 * resume, and unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(sendReceiver);
		unregisterReceiver(deliveryReceiver);
		unregisterReceiver(rReceiver);

		// Cancelling stops future polls. Nulling the field leaves onResume to build a fresh Timer,
		// because a cancelled Timer accepts no new tasks.
		timerRefresh.cancel();
		timerRefresh = null;
	}

	/**
	 * Shows the locked picture and the pressed lock button, and also redraws every door as closed
	 * through closeTheDoor.
	 */
	private void lockTheCar() {
		if (ivUnlock.getVisibility() == View.VISIBLE) {
			ivUnlock.setVisibility(View.GONE);
		}
		ivLock.setVisibility(View.VISIBLE);
		btnLock.setImageResource(R.mipmap.btn_lock_pressed);
		btnUnlock.setImageResource(R.mipmap.btn_open_lock_normal);
		closeTheDoor();
	}

	/**
	 * Hides the whole-door overlay and each open-door image, then shows all four closed doors. The
	 * trunk overlay is left as it was.
	 */
	private void closeTheDoor() {
		if (ivDoor.getVisibility() == View.VISIBLE) {
			ivDoor.setVisibility(View.GONE);
		}

		if (ivOpenDoor1.getVisibility() == View.VISIBLE) {
			ivOpenDoor1.setVisibility(View.GONE);
		}
		if (ivOpenDoor2.getVisibility() == View.VISIBLE) {
			ivOpenDoor2.setVisibility(View.GONE);
		}
		if (ivOpenDoor3.getVisibility() == View.VISIBLE) {
			ivOpenDoor3.setVisibility(View.GONE);
		}
		if (ivOpenDoor4.getVisibility() == View.VISIBLE) {
			ivOpenDoor4.setVisibility(View.GONE);
		}
		ivCloseDoor1.setVisibility(View.VISIBLE);
		ivCloseDoor2.setVisibility(View.VISIBLE);
		ivCloseDoor3.setVisibility(View.VISIBLE);
		ivCloseDoor4.setVisibility(View.VISIBLE);
	}

	/**
	 * The light helpers only toggle the lights overlay. SetStatus status codes 4 to 7 and the XH0
	 * reply drive them.
	 */
	private void lightOn() {
		ivLights.setVisibility(View.VISIBLE);

	}

	private void lightOff() {
		if (ivLights.getVisibility() == View.VISIBLE) {
			ivLights.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike lockTheCar, unlocking leaves the door images untouched, so each door keeps whatever
	 * the last R1 report drew.
	 */
	private void unlockTheCar() {
		if (ivLock.getVisibility() == View.VISIBLE) {
			ivLock.setVisibility(View.GONE);
		}
		ivUnlock.setVisibility(View.VISIBLE);
		btnLock.setImageResource(R.mipmap.btn_lock_normal);
		btnUnlock.setImageResource(R.mipmap.btn_open_lock_pressed);
	}

	/**
	 * Draws each door from the R1 fields, where 0 means open and any other value means closed. A
	 * closed door shows the closed-door image when its window value is 1, and the open-window
	 * image otherwise; an open door swaps in the open overlay. As coded, left_front pairs with
	 * door 1 and left_front_window, right_front with door 3 and left_rear_window, left_rear with
	 * door 2 and right_rear_window, and right_rear with door 4 and right_front_window. trunk 0
	 * shows the open-trunk overlay.
	 */
	private void setTheDoor(int left_front, int right_front, int left_rear,
			int right_rear, int left_front_window, int left_rear_window,
			int right_rear_window, int right_front_window, int trunk) {
		Log.e("print", "--------setTheDoor---------" + left_front + ","
				+ right_front + "," + left_rear + "," + right_rear + ","
				+ left_front_window + "," + left_rear_window + ","
				+ right_rear_window + "," + right_front_window + ","

		);
		if (left_front == 0) {
			ivCloseDoor1.setVisibility(View.GONE);
			ivOpenDoor1.setVisibility(View.VISIBLE);
		} else {
			if (left_front_window == 1) {
				ivCloseDoor1.setImageResource(R.mipmap.ic_close_door1);
			} else {
				ivCloseDoor1.setImageResource(R.mipmap.ic_open_window1);
			}
			ivCloseDoor1.setVisibility(View.VISIBLE);
			ivOpenDoor1.setVisibility(View.GONE);
		}
		if (right_front == 0) {
			ivCloseDoor3.setVisibility(View.GONE);
			ivOpenDoor3.setVisibility(View.VISIBLE);
		} else {
			if (left_rear_window == 1) {
				ivCloseDoor3.setImageResource(R.mipmap.ic_close_door3);
			} else {
				ivCloseDoor3.setImageResource(R.mipmap.ic_open_window3);
			}
			ivCloseDoor3.setVisibility(View.VISIBLE);
			ivOpenDoor3.setVisibility(View.GONE);
		}
		if (left_rear == 0) {
			ivCloseDoor2.setVisibility(View.GONE);
			ivOpenDoor2.setVisibility(View.VISIBLE);
		} else {
			if (right_rear_window == 1) {
				ivCloseDoor2.setImageResource(R.mipmap.ic_close_door2);
			} else {
				ivCloseDoor2.setImageResource(R.mipmap.ic_open_window2);
			}
			ivCloseDoor2.setVisibility(View.VISIBLE);
			ivOpenDoor2.setVisibility(View.GONE);
		}
		if (right_rear == 0) {
			ivCloseDoor4.setVisibility(View.GONE);
			ivOpenDoor4.setVisibility(View.VISIBLE);
		} else {
			if (right_front_window == 1) {
				ivCloseDoor4.setImageResource(R.mipmap.ic_close_door4);
			} else {
				ivCloseDoor4.setImageResource(R.mipmap.ic_open_window4);
			}
			ivCloseDoor4.setVisibility(View.VISIBLE);
			ivOpenDoor4.setVisibility(View.GONE);
		}
		// 后备箱
		if (trunk == 0) {
			ivOpenTrunk.setVisibility(View.VISIBLE);
		} else {
			ivOpenTrunk.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据车子 当前状态设置 车门
	 * 
	 * @param status
	 *            车子的状态
	 * @param values
	 *            实时状态各字段，可为 null
	 */
	private void SetStatus(int status, String values[]) {
		// Applies one status code and, when values is given, the full R1 field list. Codes 4 and 5
		// mark the engine running (start = 2, stop icon, lights on); 4 also locks, while 5 only
		// closes the doors. Code 6 locks and code 7 unlocks, both with the lights off. Other codes
		// change nothing beyond the reset below. R2 replies pass null so that only the lock state
		// changes.
		try {
			// Each report first puts the start state back to 0 with the start icon, unless a QD5
			// pre-start is in progress (start == 1). A running engine therefore stays shown only
			// while reports keep saying 4 or 5. Example: start is 2 and a report with status 6
			// arrives, so start drops to 0 and the button shows start again.
			if (start != 1) {
				start = 0;
				setStart(START);
			}
			switch (status) {
			// 锁车并亮灯
			case 4:
				start = 2;
				setStart(STOP);
				lockTheCar();
				lightOn();
				break;
			// 关闭车门并亮灯
			case 5:
				start = 2;
				setStart(STOP);
				closeTheDoor();
				lightOn();
				break;
			// 锁定状态（关灯上锁）
			case 6:
				lightOff();
				lockTheCar();
				break;
			// 解锁状态（关灯开锁）
			case 7:
				lightOff();
				unlockTheCar();
				break;
			}
			// Field layout: 0 serial, 1 online, 2 status, 3 temperature, 4 voltage, 5 to 8 doors,
			// 9 overall door flag, 10 to 13 windows, 14 trunk, so at least 15 entries are needed.
			// A shorter or non-numeric list throws inside the try and is only logged, and values
			// already updated, such as temperature, stay on screen. Example:
			// SN1,1,6,25,12.3,1,1,1,1,1,1,1,1,1,1 locks the car, shows 25°C and 12.3V, draws all
			// doors and windows closed, and hides the trunk overlay.
			if (values != null) {
				tvTemperature.setVisibility(View.VISIBLE);
				tvTemperature.setText(getResources().getString(R.string.temp)
						+ "\n" + values[3] + "°C");
				Log.e("print", "-----bytes--" + values.length);
				tvVol.setText(values[4] + "V" + "\n"
						+ getResources().getString(R.string.voltage));
				// window, closed:1,opened:0
				setTheDoor(Integer.parseInt(values[5]),
						Integer.parseInt(values[6]),
						Integer.parseInt(values[7]),
						Integer.parseInt(values[8]),
						Integer.parseInt(values[10]),
						Integer.parseInt(values[11]),
						Integer.parseInt(values[12]),
						Integer.parseInt(values[13]), Integer
								.parseInt(values[14]));
				// Field 9 at 0 switches the main picture to the door-open car image; any other
				// value restores the plain car.
				if (Integer.parseInt(values[9]) == 0) {
					ivCar.setImageResource(R.mipmap.ic_door_open);

				} else {
					ivCar.setImageResource(R.mipmap.ic_car);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Engine state shared by the click handlers, SetStatus and the R2 replies. It is 1 after a QD5
	 * pre-start reply, 2 after a QD0 reply or status 4 or 5, and 0 otherwise. It starts at 0, the
	 * int default.
	 */
	int start;

	/**
	 * 设置启动按钮图标 0:启动 1:熄火
	 */
	private void setStart(int situation) {
		// Only START (0) and STOP (1) change the icon; any other value leaves it as it is.
		switch (situation) {
		case START:
			((ImageButton) findViewById(R.id.btnStart))
					.setImageResource(R.mipmap.btn_srart);
			break;
		case STOP:
			((ImageButton) findViewById(R.id.btnStart))
					.setImageResource(R.mipmap.btn_stop);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The device list is requested before polling starts. tsn stays null until that reply is
		// handled, and until then every R1 and R2 reply fails the serial check and is ignored.
		getDeviceList();

		// The first poll runs after 5000 ms and then repeats every 5000 ms, broadcasting C1 with
		// only the serial as Parameter. The answer returns to rReceiver as an R1 intent.
		timerRefresh = new Timer();
		timerRefresh.schedule(new TimerTask() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.fw.gps.jjdz.Send");
				intent.putExtra("Command", "C1");
				intent.putExtra("Parameter", tsn);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}, 5000, 5000);

		// Two SMSReceiver instances listen for the SMS send and delivery result actions. Both of
		// them and rReceiver are registered on every resume and removed in onPause.
		sendReceiver = new SMSReceiver();
		IntentFilter sendFilter = new IntentFilter(ACTION_SMS_SEND);
		registerReceiver(sendReceiver, sendFilter);

		deliveryReceiver = new SMSReceiver();
		IntentFilter deliveryFilter = new IntentFilter(ACTION_SMS_DELIVERY);
		registerReceiver(deliveryReceiver, deliveryFilter);
		IntentFilter filter_device = new IntentFilter();
		// 指令接收
		filter_device.addAction("com.fw.gps.jjdz.Recevice");
		registerReceiver(rReceiver, filter_device);
	}

	/**
	 * Handles replies that arrive as Recevice broadcasts. Both reply kinds split Parameter on
	 * commas and act only when field 0 equals tsn, so reports for another device, or any report
	 * before tsn is known, are dropped. The Command extra must be present, since it is compared
	 * with equals.
	 */
	private BroadcastReceiver rReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("print", "---rReceiver--" + intent.getStringExtra("Command")
					+ "-----" + intent.getStringExtra("Parameter"));
			if (intent.getAction().equals("com.fw.gps.jjdz.Recevice")) {
				Log.i(intent.getStringExtra("Command"),
						intent.getStringExtra("Parameter"));

				// R1，实时状态,R2,控制状态
				String result[];
				// R1 is a status report. Field 1 equal to 1 means online and anything else means
				// offline; the net and GPS labels always change together.
				if (intent.getStringExtra("Command").equals("R1")) {
					result = intent.getStringExtra("Parameter").split(",");// 0为sn，1在线，2实时状态
					if (result[0].equals(tsn)) {
						// 0离线,1在线
						if (result[1].equals("1")) {
							isOnline = true;
							tvNet.setText(R.string.net_online);
							ivNet.setImageResource(R.mipmap.ic_green_nav_normal);
							tvGPS.setText(R.string.GPS_online);
							ivGPS.setImageResource(R.mipmap.ic_green_nav_normal);
						} else {
							isOnline = false;
							tvNet.setText(R.string.net_outline);
							ivNet.setImageResource(R.mipmap.ic_red_nav_normal);
							tvGPS.setText(R.string.GPS_outline);
							ivGPS.setImageResource(R.mipmap.ic_red_nav_normal);
						}

						// Field 2 may be missing or empty when only the online flag is reported.
						// The door and lock pictures then keep their last state.
						if (result.length > 2 && result[2].length() > 0) {
							// 实时状态
							int status = Integer.parseInt(result[2]);
							SetStatus(status, result);
						}
					}
				} else if (intent.getStringExtra("Command").equals("R2")) {
					// R2 is a command reply. A bare code (GS, KS, MS, QD, XH) confirms the device
					// took the command; the code plus 0 reports success, and plus 1 failure. Bare
					// TR and XC count as success, like TR0 and XC0. CLOSE reports a disconnected
					// device, FAILED a send failure, and QD5 the pre-start step. Most branches
					// close the spinner and cancel the pending timeout, and some also play a
					// sound.
					result = intent.getStringExtra("Parameter").split(",");// 0为sn，1状态
					if (result[0].equals(tsn)) {
						// 控制状态
						if (result[1].equals("CLOSE")) {
							// 断开状态
							showToast(getResources().getString(
									R.string.dev_disconnect));
							// CLOSE marks the device offline, so the command buttons stop working
							// until an R1 report says online again. The pending timeout is not
							// cancelled here.
							isOnline = false;
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
						} else if (result[1].equals("FAILED")) {
							// 指令发送失败
							showToast(getResources().getString(
									R.string.command_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
						} else if (result[1].equals("GS")) {
							// The lock command was taken: the spinner already closes here, so a
							// later GS0 or GS1 only updates the picture and the toast.
							start = 0;
							showToast(getResources().getString(
									R.string.lock_command_succ));
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.guansuo);
							mediaPlayer.start();
						} else if (result[1].equals("GS0")) {
							// 锁定成功
							start = 0;
							// GS0 redraws the locked car. SetStatus(6, null) then repeats the
							// lock, turns the lights off and, since start is already 0, keeps the
							// start icon; the null argument skips the field display.
							lockTheCar();
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.guansuo);
							mediaPlayer.start();
							showToast(getResources()
									.getString(R.string.lock_succ));
							SetStatus(6, null);
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("GS1")) {
							// 锁定失败
							showToast(getResources().getString(
									R.string.lock_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("KS")) {
							start = 0;
							showToast(getResources().getString(
									R.string.unlock_command_succ));
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.kaisuo);
							mediaPlayer.start();

						} else if (result[1].equals("KS0")) {
							// 解锁成功
							start = 0;
							unlockTheCar();
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.kaisuo);
							mediaPlayer.start();
							showToast(getResources().getString(
									R.string.unlock_succ));
							SetStatus(7, null);
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("KS1")) {
							// 解锁失败
							showToast(getResources().getString(
									R.string.unlock_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("TR")
								|| result[1].equals("TR0")) {
							// 后备箱开关成功
							showToast(getResources().getString(
									R.string.open_trunk_succ));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.kaisuo);
							mediaPlayer.start();
							// Two seconds after a trunk or find-car success, a one-shot Timer
							// sends message 0 to ksHandler, which handles it on the main thread.
							Timer timer1 = new Timer();
							timer1.schedule(new TimerTask() {
								@Override
								public void run() {
									ksHandler.sendEmptyMessage(0);
								}
							}, 2000);
						} else if (result[1].equals("TR1")) {
							// 后备箱开关失败
							showToast(getResources().getString(
									R.string.open_trunk_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("XC")
								|| result[1].equals("XC0")) {
							// 寻车成功
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.xunche);
							mediaPlayer.start();
							showToast(getResources().getString(
									R.string.look_car_succ));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							Timer timer1 = new Timer();
							timer1.schedule(new TimerTask() {
								@Override
								public void run() {
									ksHandler.sendEmptyMessage(0);
								}
							}, 2000);
						} else if (result[1].equals("XC1")) {
							// 寻车失败
							showToast(getResources().getString(
									R.string.look_car_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("MS")) {
							start = 0;
							showToast(getResources().getString(
									R.string.mute_command_succ));
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							// The MS reply replaces the timeout with a 100 ms task. The spinner
							// text switches to the muting message at once, below, and about 100 ms
							// later the task closes the spinner and clears the timer field on the
							// Timer thread.
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									// Looper.prepare may run only once per thread. That holds
									// here, since each new Timer has its own thread and this task
									// runs once.
									Looper.prepare();
									if (loadingProgressDialog != null) {
										loadingProgressDialog.dismiss();
										loadingProgressDialog = null;
									}
									timer = null;
									// quit first, so the loop returns and the timer thread ends
									Looper.myLooper().quit();
									Looper.loop();
								}
							}, 100);
							if (loadingProgressDialog != null)
								loadingProgressDialog.setMessage(getResources()
										.getString(R.string.mute_ing));
						} else if (result[1].equals("MS0")) {
							// 静音成功
							start = 0;
							showToast(getResources().getString(
									R.string.mute_succ));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("MS1")) {
							// 静音失败
							showToast(getResources().getString(
									R.string.mute_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("QD")) {
							// 接收到启动指令
							showToast(getResources().getString(
									R.string.start_command_succ));
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.qidong);
							mediaPlayer.start();
						} else if (result[1].equals("QD5")) {
							// 点火前提示
							showToast(getResources().getString(
									R.string.pre_start));
							// QD5 opens a new spinner with the pre-start message and schedules no
							// timeout of its own. It stays until a later reply such as QD0 or QD1,
							// an SMS result, or a still-armed timeout closes it. start = 1 then
							// makes lock ask for confirmation and keeps SetStatus from resetting
							// the start state.
							loadingProgressDialog = new ProgressDialog(
									HomeActivity.this);
							loadingProgressDialog.setMessage(getResources()
									.getString(R.string.pre_start_ing));
							loadingProgressDialog.setCancelable(false);
							loadingProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							loadingProgressDialog.show();
							start = 1;
						} else if (result[1].equals("QD0")) {
							// 启动成功
							showToast(getResources().getString(
									R.string.start_succ));
							// QD0 is the only R2 reply that sets start to 2 and shows the stop
							// icon. From then on the start button sends XH, and unlock asks for
							// confirmation.
							start = 2;
							setStart(STOP);
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("QD1")) {
							// 启动失败
							showToast(getResources().getString(
									R.string.start_failed));

							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							// A failed start returns start to 0, which also ends any pre-start
							// state set by QD5.
							start = 0;
							setStart(START);
						} else if (result[1].equals("XH")) {
							// 接收到熄火指令
							showToast(getResources().getString(
									R.string.stop_command_succ));
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							mediaPlayer = MediaPlayer
									.create(HomeActivity.this, R.raw.xihuo);
							mediaPlayer.start();
						} else if (result[1].equals("XH0")) {
							// 熄火成功
							lightOff();
							showToast(getResources()
									.getString(R.string.stop_succ));
							// A successful engine stop clears start, so the next press of the
							// start button sends QD again.
							start = 0;
							setStart(START);
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (result[1].equals("XH1")) {
							// 熄火失败
							showToast(getResources().getString(
									R.string.stop_failed));
							if (loadingProgressDialog != null) {
								loadingProgressDialog.dismiss();
								loadingProgressDialog = null;
							}
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						}
					}
				}
			}
		}
	};
	/**
	 * timer holds the single pending command timeout shared by all buttons and replies, and
	 * timerRefresh holds the status poll. Besides the main thread, timer is also set to null by
	 * its own tasks on the Timer thread.
	 */
	Timer timerRefresh, timer;
	/**
	 * Each reply that plays a sound creates a new player and stores it here, replacing the
	 * previous reference.
	 */
	private MediaPlayer mediaPlayer;

	private void showToast(String msg) {
		Toast toast = Toast.makeText(HomeActivity.this, msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Reports send and delivery results for SMS commands, telling the two apart by comparing the
	 * intent action with the two action constants. On send, OK gives the success toast, and the
	 * generic, radio-off, null-PDU and no-service errors give the failure toast. On delivery, OK
	 * says the device received the command, and radio-off gives the failure toast. Other codes
	 * show nothing.
	 */
	public class SMSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("print", "-SMSReceiver-onReceive--" + intent.getAction()
					+ "---" + getResultCode());
			String actionName = intent.getAction();
			int resultCode = getResultCode();
			// The spinner closes before the action is checked, so any SMS result, even an unlisted
			// code, ends the wait.
			if (loadingProgressDialog != null) {
				loadingProgressDialog.dismiss();
				loadingProgressDialog = null;
			}
			if (actionName.equals(ACTION_SMS_SEND)) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					showToast(getResources().getString(R.string.command_succ));
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					showToast(getResources().getString(
							R.string.command_failed_));
					break;
				default:
					break;

				}

			} else if (actionName.equals(ACTION_SMS_DELIVERY)) {

				switch (resultCode) {

				case Activity.RESULT_OK:
					showToast(getResources().getString(
							R.string.dev_receive_command));
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					showToast(getResources().getString(
							R.string.command_failed_));
					break;
				default:
					break;

				}
			}
		}
	}

	/**
	 * Expiry date and start time of the selected device, copied from its list entry and also
	 * stored in AppData. qtTime feeds the start-time label, while the click handlers read both
	 * values back from AppData.
	 */
	private String date = "", qtTime = "";

	/**
	 * tsn is the device serial: the Parameter of every C1 and C2 broadcast starts with it, and
	 * every R1 and R2 reply must carry it in field 0. tsim is the device phone number, saved to
	 * AppData.
	 */
	String tsim, tsn;
	private SMSReceiver sendReceiver;
	private SMSReceiver deliveryReceiver;
	/**
	 * These two actions are what SMSReceiver compares an incoming intent's action against, and
	 * what the two receivers are registered for in onResume.
	 */
	private static String ACTION_SMS_SEND = "lab.sample.sms.send";
	private static String ACTION_SMS_DELIVERY = "lab.sample.sms.delivery";

	/**
	 * Request id for getWeather, kept apart from the device list id 100 so that
	 * onWebServiceReceive can route each reply.
	 */
	private static final int WEATHER = 0;

	/**
	 * Created as a field while the activity is constructed on the main thread, so it handles its
	 * messages there. The trunk and find-car replies post message 0 to it.
	 */
	private Handler ksHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * Arguments for setStart; they are not values of the start field.
	 */
	private static final int START = 0;
	private static final int STOP = 1;

	/**
	 * Routes web service replies by request id. For id 100 the JSON must carry state, resSize and
	 * nowPage; otherwise the JSONException is logged and nothing changes. state 0 means success,
	 * and any other value shows the network error toast.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if (id == 100) {
			try {
				JSONObject obj = new JSONObject(result);
				int state = Integer.parseInt(obj.getString("state"));
				String resSize = obj.getString("resSize");
				String nowPage = obj.getString("nowPage");

				if (state == 0) {
					JSONArray arr = obj.getJSONArray("arr");
					// With isAll set, the reply re-selects the device chosen earlier. The stored
					// id is remembered, the selection is reset to 0, and the list is searched for
					// that id. A match copies the device's name, serial, icon, phone, start time
					// and expiry into the screen and into AppData.
					if (isAll) {
						int deviceId = AppData.GetInstance(
								HomeActivity.this).getSelectedDevice();

						AppData.GetInstance(HomeActivity.this)
								.setSelectedDevice(0);

						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.getJSONObject(i);
							if (deviceId == item.getInt("id")) {
								String devName = item.getString("name");

								AppData.GetInstance(HomeActivity.this)
										.setSelectedDevice(
												item.getInt("id"));
								AppData.GetInstance(HomeActivity.this)
										.setSelectedDeviceName(
												item.getString("name"));
								String groupId = item.getString("groupID");
								String directionType = item
										.getString("car");

								tvCarNum.setText(devName);
								int devStatus = Integer.parseInt(item
										.getString("status"));

								icon = item.getInt("icon");
								tsn = item.getString("sn");
								tsim = item.getString("phone");
								AppData.GetInstance(HomeActivity.this)
										.setDeviceSIM(tsim);
								date = item.getString("expireDate");
								qtTime = item.getString("qdTime");
								AppData.GetInstance(HomeActivity.this)
										.setQtTime(qtTime);
								tvSN.setText(devName);
								AppData.GetInstance(HomeActivity.this)
										.setHireDate(date);
								break;
							}
						}
						// No match leaves the selection at 0, so the first device is taken
						// instead. Example: stored id 7 and a list with ids 3 and 9 selects device
						// 3. With an empty list nothing is selected, and tsn, icon and the stored
						// expiry keep their earlier values.
						if (AppData.GetInstance(HomeActivity.this)
								.getSelectedDevice() == 0) {
							if (arr.length() > 0) {
								JSONObject item = arr.getJSONObject(0);
								String devName = item.getString("name");

								AppData.GetInstance(HomeActivity.this)
										.setSelectedDevice(
												item.getInt("id"));
								AppData.GetInstance(HomeActivity.this)
										.setSelectedDeviceName(
												item.getString("name"));
								String groupId = item.getString("groupID");
								String directionType = item
										.getString("car");

								tvCarNum.setText(devName);
								int devStatus = Integer.parseInt(item
										.getString("status"));

								icon = item.getInt("icon");
								tsn = item.getString("sn");
								tsim = item.getString("phone");
								AppData.GetInstance(HomeActivity.this)
										.setDeviceSIM(tsim);
								date = item.getString("expireDate");
								qtTime = item.getString("qdTime");
								AppData.GetInstance(HomeActivity.this)
										.setQtTime(qtTime);
								tvSN.setText(devName);
								AppData.GetInstance(HomeActivity.this)
										.setHireDate(date);
							}
						}
						// 获取car icon
						String url = null;
						// The icon id is matched against the CarBean list to find the asset path
						// of the car logo. When no id matches, url stays null.
						List<CarBean> cars=ResUtil.getMap();
                      for(int i=0;i<cars.size();i++){
                    	  CarBean car=cars.get(i);
                    	  if(car.getId()==icon)
                    	  {
                    		  url =car.getUrl();
                    		  break;
                    	  }
                      }
						// The old logo bitmap is recycled before the new one is set, which frees
						// its pixel memory right away. The check skips an empty view and a bitmap
						// that is already recycled.
						BitmapDrawable obmpd = (BitmapDrawable) ivCarIcon
								.getDrawable();
						if (obmpd != null && !obmpd.getBitmap().isRecycled()) {
							obmpd.getBitmap().recycle();
						}
						ivCarIcon.setImageBitmap(getImageFromAssetsFile(url));

						// The start time is shown in minutes; for example, qdTime 10 gives 10min
						// above the start-time label.
						tvTime.setText(qtTime + "min" + "\n"
								+ getResources().getString(R.string.startTime));
						// Same expiry rules as the click gate, but the dialogs appear only while
						// isShow is true. An overdue date gives the arrears dialog, and a date
						// within 30 whole days gives the near-expiry dialog. Because the overdue
						// test runs first, the 30-day branch only sees dates from now to just
						// under 31 days ahead.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date nowDate = new Date(System.currentTimeMillis());
						final String endTime = AppData
								.GetInstance(HomeActivity.this).getHireDate();
						try {

							Date date = format.parse(endTime);
							if (date.before(nowDate)) {
								if (isShow) {
									new AlertDialog.Builder(HomeActivity.this)
											.setTitle(R.string.promot)
											.setMessage(R.string.owe_tips)
											.setPositiveButton(
													R.string.confirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															isShow = false;
														}
													})
											.setNegativeButton(
													R.string.xufei,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent _intent = new Intent();
															_intent.setClass(
																	HomeActivity.this,
																	PayActivity.class);
															HomeActivity.this
																	.startActivity(_intent);
															isShow = false;
														}
													}).show();
								}
							} else if (Math.abs((date.getTime() - nowDate
									.getTime()) / (1000 * 60 * 60 * 24)) <= 30) {
								// 服务到期提示：剩余天数在 30 天以内
								String two = String.valueOf((date.getTime() - nowDate
										.getTime()) / (1000 * 60 * 60 * 24));
								System.out.println(two);

								if (isShow) {
									new AlertDialog.Builder(HomeActivity.this)
											.setTitle(R.string.promot)
											.setMessage(R.string.service_daoqi)
											.setPositiveButton(
													R.string.confirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															isShow = false;
														}
													})
											.setNegativeButton(
													R.string.xufei,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent _intent = new Intent();
															_intent.setClass(
																	HomeActivity.this,
																	PayActivity.class);
															HomeActivity.this
																	.startActivity(_intent);
															isShow = false;
														}
													}).show();
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// The serial is stored even when the list was empty, in which case the
						// earlier tsn is written again.
						AppData.GetInstance(HomeActivity.this).setDeviceSN(tsn);

					} else {

						// Without isAll, only the device ids and statuses are parsed into arrays;
						// the screen and the selection are left untouched.
						deviceIds = new int[arr.length()];
						names = new String[arr.length()];
						serialNumbers = new String[arr.length()];
						sims = new String[arr.length()];
						int[] statuses = new int[arr.length()];

						for (int i = 0; i < arr.length(); i++) {
							JSONObject device = arr.getJSONObject(i);
							String deviceId = device.getString("id");

							String status = device.getString("status");
							deviceIds[i] = Integer.parseInt(deviceId);

							statuses[i] = Integer.parseInt(status);

						}

					}

				} else {
					showToast(getResources().getString(
							R.string.waring_internet_error));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == WEATHER) {
			if (result.equals("anyType{}")) {

			} else {

			}
		}

	}

	/**
	 * Decodes a bitmap from an asset path. An IOException while opening is logged and null is
	 * returned; BitmapFactory also returns null when the data cannot be decoded.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("print", "----getImageFromAssetsFile-" + image);
		return image;

	}

	// 返回键弹出退出确认
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a Back press opens the exit dialog; key repeats are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			dialog();
		}

		// Returns true for every Back event, repeats included, so the default Back handling never
		// finishes the activity. Other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming exit stops the Message and Alert services with explicit intents, then ends the
	 * whole process directly instead of finishing the activity.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_exit);
		builder.setTitle(R.string.prompt);
		builder.setPositiveButton(R.string.confirm_,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent s1Intent = new Intent(HomeActivity.this,
								www.app.rbclw.service.Message.class);
						s1Intent.setPackage(getPackageName());
						Intent s2Intent = new Intent(HomeActivity.this,
								Alert.class);
						s2Intent.setPackage(getPackageName());

						stopService(s1Intent);
						stopService(s2Intent);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.create().show();
	}

	/**
	 * onStop and onDestroy only call through to the superclass; the receivers and the polling
	 * timer are released in onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
