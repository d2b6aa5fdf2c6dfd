/*
 * Drives the app's Bluetooth car control end to end against Robolectric's Bluetooth shadows
 * standing in for the car module. The @Before method builds one GATT service with a notifying RX
 * and a writable TX characteristic. It attaches that service to any GATT link opened to ADDR, so
 * the app's service discovery finds it. The tests write frames on TX and check them with
 * written(), and feed status or reply frames on RX through receive(). A link only comes up after
 * link() fires the connection, so link() must run before any frame is checked.
 */
package www.app.rbclw;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.HomeActivity;
import www.app.rbclw.activity.MainActivity;
import www.app.rbclw.ble.BlueControl;
import www.app.rbclw.ble.BlueList;
import www.app.rbclw.util.HexUtil;

/** The car's Bluetooth module is played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTestCase {
	/**
	 * The only device address the module answers on; the scan in the first test reports this
	 * device, and the second test stores it as the saved address.
	 */
	static final String ADDR = "00:11:22:AA:BB:CC";
	/**
	 * Order matters: the second test pairs each button with the command byte at the same index of
	 * its commands array, and with sequence number index + 2.
	 */
	static final int[] CONTROLS = {R.id.btnLock, R.id.btnUnlock, R.id.btnStart, R.id.btnTrunk, R.id.btnFind};
	/**
	 * Every MediaPlayer the app creates is recorded here in creation order, so the last entry is
	 * the most recent sound played.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Set afresh for each test in module(); receive() notifies on rx, and the tests read the
	 * notification descriptor of rx.
	 */
	private BluetoothGattCharacteristic rx, tx;

	/** The module: one service with RX (notifies) and TX (takes writes), found once a GATT link opens. */
	@Before
	public void module() {
		// Gives every media source a 1000 ms duration, so the app's sound players can be prepared
		// and reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothGattService service = new BluetoothGattService(BlueControl.RX_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(BlueControl.RX_CHAR_UUID, PROPERTY_NOTIFY, PERMISSION_READ);
		rx.addDescriptor(new BluetoothGattDescriptor(BlueControl.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		tx = new BluetoothGattCharacteristic(BlueControl.TX_CHAR_UUID, PROPERTY_WRITE, PERMISSION_WRITE);
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		// The interceptor runs whenever a GATT client connects to ADDR and adds the service there,
		// so a later discoverServices call finds RX and TX.
		shadowOf(adapter.getRemoteDevice(ADDR)).setGattConnectionInterceptor(
				gatt -> shadowOf(gatt).addDiscoverableService(service));
	}

	@Test
	public void iconOpensBlueControlWhichPicksLinksPollsAndLocks() {
		// A successful login starts MainActivity; its intent is replayed here so the tabs exist.
		Intent next = nextStarted(logIn(USER, PASS));
		ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The Home tab runs as an embedded activity, reached through MainActivity's
		// LocalActivityManager.
		HomeActivity home = (HomeActivity) mainCtl.get().getLocalActivityManager().getActivity("tab_home");
		// the shipped seed's expiry is past: the icon only answers with the renewal prompt
		waitFor(() -> SN.equals(data().getSN()));
		// The latest dialog is captured before the tap, so assertNotSame below proves that the tap
		// raised a new dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		home.findViewById(R.id.ivBlue).performClick();
		AlertDialog owe = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, owe);
		assertEquals(home.getString(R.string.owe_tips), shadowOf(owe).getMessage());
		assertNull(shadowOf(home).peekNextStartedActivity());

		String expiry = LocalDate.now().plusYears(1).toString();
		// Moving the server's expiry one year ahead and cycling pause/resume makes MainActivity
		// fetch the device data again; the wait ends once the stored hire date carries the new
		// date.
		server.setExpiry(SN, expiry);
		mainCtl.pause().resume();
		waitFor(() -> data().getHireDate().startsWith(expiry));
		home.findViewById(R.id.ivBlue).performClick();
		BlueControl control = Robolectric.buildActivity(BlueControl.class, nextStarted(home)).setup().get();
		assertEquals("Blue sedan", ((TextView) control.findViewById(R.id.tvCarNum)).getText().toString());

		// without a link every control asks to connect first; confirming opens the list
		for (int id : CONTROLS) {
			control.findViewById(id).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(control.getString(R.string.ble_connect_fist), shadowOf(ask).getTitle());
			ask.getButton(id == R.id.btnFind ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
					.performClick();
		}
		Intent pick = nextStarted(control);
		BlueList list = Robolectric.buildActivity(BlueList.class, pick).setup().get();
		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		// The scan callback the list registered receives the car once; the list then holds exactly
		// one row.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(car, -60, new byte[0]);
		ListView lv = (ListView) list.findViewById(R.id.lv);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent picked = shadowOf(list).getResultIntent();
		assertEquals(ADDR, picked.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		// Passing the list's result back to BlueControl, as if the list had finished, makes
		// BlueControl connect to the picked address.
		shadowOf(control).receiveResult(pick, Activity.RESULT_OK, picked);

		BluetoothGatt gatt = link();
		assertEquals(ADDR, data().getBleAddress());
		// The subscription writes ENABLE_NOTIFICATION_VALUE to the RX descriptor, so the module's
		// notifications reach the app.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				rx.getDescriptor(BlueControl.CCCD).getValue());
		// Written frames read 2A, SN, command byte, a second byte, a sequence number, 23; the
		// first poll after subscribing carries command 00 and sequence 01.
		assertEquals("2A" + SN + "000001" + "23", written(gatt));
		// Five seconds of main-looper time brings the next poll, and the sequence number goes from
		// 01 to 02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("2A" + SN + "000002" + "23", written(gatt));

		control.findViewById(R.id.btnLock).performClick();
		// Lock sends command 02 and takes the next sequence number, 03, because polls and commands
		// share one counter.
		assertEquals("2A" + SN + "020003" + "23", written(gatt));
		// The reply repeats command 02 and sequence 03 with 01 as the second byte; the app answers
		// it with the lock_suc toast and the guansuo sound.
		receive(gatt, "2A" + SN + "020103" + "23");
		assertEquals(control.getString(R.string.lock_suc), ShadowToast.getTextOfLatestToast());
		ShadowMediaPlayer sound = sounds.get(sounds.size() - 1);
		assertEquals(R.raw.guansuo, sound.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
	}

	@Test
	public void controlsWriteTheirFramesAndStatusFramesSetTheCar() {
		nextStarted(logIn(USER, PASS));
		// Storing the SN and address directly makes BlueControl connect on setup with no list
		// step.
		data().setDeviceSN(SN);
		data().setBleAddress(ADDR);
		ActivityController<BlueControl> screen = Robolectric.buildActivity(BlueControl.class).setup();
		BlueControl control = screen.get();
		BluetoothGatt gatt = link();
		assertEquals("2A" + SN + "000001" + "23", written(gatt));

		// doors: left front open; unlocked; engine running; trunk open; 12.3 V
		receive(gatt, "28" + SN + "FF" + "3C" + "7B");
		assertEquals(R.mipmap.ic_open_door1, image(control, R.id.iv_open_door1));
		assertEquals(R.mipmap.ic_close_door2, image(control, R.id.iv_open_door2));
		assertEquals(R.mipmap.ic_close_door3, image(control, R.id.iv_open_door3));
		assertEquals(R.mipmap.ic_close_door4, image(control, R.id.iv_open_door4));
		assertEquals(View.VISIBLE, control.findViewById(R.id.ivUnLock).getVisibility());
		assertEquals(View.GONE, control.findViewById(R.id.ivLock).getVisibility());
		assertEquals(R.mipmap.btn_srart, image(control, R.id.btnStart));
		assertEquals(View.VISIBLE, control.findViewById(R.id.iv_open_trunk).getVisibility());
		assertEquals("12.3V", ((TextView) control.findViewById(R.id.tvVoltage)).getText().toString());
		// with the engine running Start stops it
		String[] commands = {"02", "01", "03", "05", "06"};
		for (int i = 0; i < CONTROLS.length; i++) {
			control.findViewById(CONTROLS[i]).performClick();
			// After the single poll used 01, the five clicks take sequence numbers 02 to 06; for
			// example, Find is index 4, so its frame is 2A SN 06 00 06 23.
			assertEquals("2A" + SN + commands[i] + "00" + String.format("%02X", i + 2) + "23", written(gatt));
		}

		// the other way round, and a frame for another SN changes nothing
		receive(gatt, "28" + "1F2E3D4C5B" + "FF" + "3C" + "50");
		assertEquals("12.3V", ((TextView) control.findViewById(R.id.tvVoltage)).getText().toString());
		// 0xC3 is the bitwise complement of 0x3C, so every flag from the first frame flips; 0x78
		// is 120, shown as 12.0V.
		receive(gatt, "28" + SN + "FF" + "C3" + "78");
		assertEquals(R.mipmap.ic_close_door1, image(control, R.id.iv_open_door1));
		assertEquals(R.mipmap.ic_open_door2, image(control, R.id.iv_open_door2));
		assertEquals(R.mipmap.ic_open_door3, image(control, R.id.iv_open_door3));
		assertEquals(R.mipmap.ic_open_door4, image(control, R.id.iv_open_door4));
		assertEquals(View.VISIBLE, control.findViewById(R.id.ivLock).getVisibility());
		assertEquals(View.GONE, control.findViewById(R.id.ivUnLock).getVisibility());
		assertEquals(R.mipmap.btn_stop, image(control, R.id.btnStart));
		assertEquals(View.GONE, control.findViewById(R.id.iv_open_trunk).getVisibility());
		assertEquals("12.0V", ((TextView) control.findViewById(R.id.tvVoltage)).getText().toString());
		control.findViewById(R.id.btnStart).performClick();
		// After this frame Start sends command 04, where it sent 03 after the first frame; its
		// sequence number is 07.
		assertEquals("2A" + SN + "040007" + "23", written(gatt));
		// leaving the screen releases its GATT client
		screen.pause().stop().destroy();
		assertTrue(shadowOf(gatt).isClosed());
	}

	/** The module takes the link on its own Bluetooth thread; the app finds its services and subscribes. */
	private BluetoothGatt link() {
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts();
		// The app opens its GATT client asynchronously, so the newest client for ADDR is taken
		// once one exists.
		waitFor(() -> !gatts.isEmpty());
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// The connection is fired on a separate thread, and the wait lasts until that thread has
		// ended, so the callback never runs on the main looper.
		Thread binder = new Thread(() -> shadowOf(gatt).notifyConnection(ADDR));
		binder.start();
		waitFor(() -> !binder.isAlive());
		// Idling afterwards runs what the connection callback posted to the main thread:
		// discovery, subscription and the first poll.
		shadowOf(Looper.getMainLooper()).idle();
		return gatt;
	}

	/** The module notifies a frame on RX. */
	private void receive(BluetoothGatt gatt, String hex) {
		byte[] value = HexUtil.hexStr2BinArr(hex);
		rx.setValue(value);
		// The value is set on rx and also passed to the callback, so code reading either sees the
		// frame; idling then lets posted UI updates happen.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String written(BluetoothGatt gatt) {
		// Upper-casing lets the frame compare with the upper-case hex literals in the tests.
		return BlueControl.bytes2hex(shadowOf(gatt).getLatestWrittenBytes()).toUpperCase();
	}
}
