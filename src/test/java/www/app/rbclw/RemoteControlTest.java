/*
 * Exercises the home screen's control tab and the services started at login, against the shared
 * server from AppTestCase. openControlTab logs in, builds every service that login asked to start,
 * in start order, then builds MainActivity and keeps its home tab. Control tests tap buttons,
 * confirm any dialog and wait for the outcome toast, then compare played sounds and the server's
 * command log. Other tests play the device socket server themselves on its port to check
 * AsyncClient framing and a non-blocking service start, or fire the Alert service's timer to check
 * alarm notifications. The @After hook pauses the activity and destroys every service recorded in
 * services.
 */
package www.app.rbclw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.HomeActivity;
import www.app.rbclw.activity.MainActivity;
import www.app.rbclw.service.Alert;
import www.app.rbclw.service.Message;
import www.app.rbclw.util.AsyncClient;

/** Remote control over the device socket, and new-alarm notifications. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends AppTestCase {
	/**
	 * Every media player created during a test, in creation order, so the sequence of played raw
	 * sounds can be checked.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Services built by the test, in start order; newAlarm relies on the Alert service being
	 * first, and stopApp destroys whatever is left.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private ActivityController<MainActivity> main;
	private HomeActivity home;

	@Before
	public void recordSounds() {
		// ShadowMediaPlayer.create gives null for a source without media info
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The listener runs for each MediaPlayer the app creates, so sounds grows by one per
		// playback request.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	@After
	public void stopApp() {
		if (main != null) {
			main.pause();
		}
		services.forEach(ServiceController::destroy);
	}

	/** Logs in, starts the services login asked for, opens the tabs. */
	private void openControlTab() throws Exception {
		Intent next = nextStarted(logIn(USER, PASS));
		// Drains the queue of service intents recorded by the shadow application, building and
		// starting each one in order.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			// startCommand(0, 1) delivers the intent with no flags and start id 1, as a first
			// start would.
			services.add(Robolectric.buildService(c, i).create().startCommand(0, 1));
		}
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		home = (HomeActivity) main.get().getLocalActivityManager().getActivity("tab_home");
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private void assertNothingSent() {
		// The app broadcasts commands with a Command extra; the check covers both that broadcast
		// and the server's log for this device.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "C2".equals(i.getStringExtra("Command"))));
		assertTrue(server.commandLog(SN).isEmpty());
	}

	private void waitOnline(boolean online) {
		String want = home.getString(online ? R.string.net_online : R.string.net_outline);
		// The online label is refreshed from status frames, so the test polls it instead of
		// reading it once.
		waitFor(() -> text(home, R.id.tvNetOnline).equals(want));
	}

	/** Taps a control, confirms its question (0: none), and waits for the toast of the outcome. */
	private void control(int button, int question, int outcome) {
		home.findViewById(button).performClick();
		// A question of 0 means the control acts at once without a confirmation dialog.
		if (question != 0) {
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(home.getString(question), shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits for the matching toast rather than any toast, because earlier controls leave their
		// own toasts behind.
		waitFor(() -> home.getString(outcome).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void controlTabShowsTheDeviceAndItsStatus() throws Exception {
		openControlTab();
		waitFor(() -> text(home, R.id.tvCarNum).equals("Blue sedan"));
		// The start time card joins the minutes and the startTime label with a newline.
		assertEquals("20min\n" + home.getString(R.string.startTime), text(home, R.id.tvStartTime));
		assertNotNull(((BitmapDrawable) ((ImageView) home.findViewById(R.id.ivCarlogo)).getDrawable()).getBitmap());
		waitOnline(true);
		assertEquals(home.getString(R.string.temp) + "\n26°C", text(home, R.id.textView_Temperature));
		assertEquals("12.6V\n" + home.getString(R.string.voltage), text(home, R.id.tvVoltage));
		// With nothing open on the car, the car image stays at ic_car.
		assertEquals(R.mipmap.ic_car, image(home, R.id.ivCar));
	}

	@Test
	public void controlsSendTheirCommandsAndShowTheOutcomes() throws Exception {
		// A far expiry keeps the renewal prompt from blocking the controls, unlike the expired
		// test below.
		server.setExpiry(SN, "2099-12-31");
		openControlTab();
		waitOnline(true);
		control(R.id.btnLock, 0, R.string.lock_succ);
		control(R.id.btnUnlock, 0, R.string.unlock_succ);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivUnLock).getVisibility());
		control(R.id.btnStart, R.string.sure_commad_start, R.string.start_succ);
		assertEquals(R.mipmap.btn_stop, image(home, R.id.btnStart));
		control(R.id.btnStart, R.string.sure_command_stop, R.string.stop_succ);
		assertEquals(R.mipmap.btn_srart, image(home, R.id.btnStart));
		control(R.id.btnTrunk, R.string.sure_send_trunk_command, R.string.open_trunk_succ);
		control(R.id.btnFind, 0, R.string.look_car_succ);
		// Ten players from six controls: start and stop each create one, while lock, unlock, trunk
		// and find each create two.
		waitFor(() -> sounds.size() == 10);
		assertEquals(List.of(R.raw.guansuo, R.raw.guansuo, R.raw.kaisuo, R.raw.kaisuo, R.raw.qidong, R.raw.xihuo,
				R.raw.kaisuo, R.raw.kaisuo, R.raw.xunche, R.raw.xunche),
				sounds.stream().map(ShadowMediaPlayer::getSourceResId).toList());
		// Start and stop share btnStart; its image switches between btn_stop and btn_srart to show
		// which command the next tap sends.
		assertEquals(List.of("GS", "KS", "QD20", "XH", "TR", "XC"), server.commandLog(SN));
	}

	@Test
	public void trunkSpinnerTimesOutFiveSecondsAfterTheConfirm() throws Exception {
		server.setExpiry(SN, "2099-12-31");
		openControlTab();
		waitOnline(true);
		home.findViewById(R.id.btnTrunk).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The wait exceeds five seconds, so a timeout counted from the tap would already have
		// passed before the confirm.
		Thread.sleep(5500); // the user waits before confirming
		server.stop(); // and no reply comes
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The spinner must appear after the confirm and then close on its own, which shows the
		// timeout is counted from the confirm.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		waitFor(() -> !spinner.isShowing());
	}

	/** The device socket server's port, played by the test. */
	private ServerSocket carServer() throws Exception {
		// Stops the shared server so the test can bind its device port itself.
		server.stop();
		ServerSocket cars = new ServerSocket();
		// Lets the bind succeed while a socket just closed on that port is still lingering.
		cars.setReuseAddress(true);
		// A backlog of 1 lets theSocketServiceStartsWithoutWaitingForASlowServer fill the queue
		// after only a few connects.
		cars.bind(new InetSocketAddress("127.0.0.1", 7700), 1);
		return cars;
	}

	@Test
	public void aMessageAfterAnEmptyOneIsStillDelivered() throws Exception {
		try (ServerSocket cars = carServer()) {
			List<String> got = new CopyOnWriteArrayList<>();
			AsyncClient client = new AsyncClient();
			client.addReceiveListener(got::add);
			// Init comes before Start, and Start returns true once the client is connected to the
			// server bound above.
			client.Init();
			assertTrue(client.Start());
			try (Socket car = cars.accept()) {
				// The leading '#' closes an empty frame ahead of the real one, and the listener
				// must still get the text between the delimiters.
				car.getOutputStream().write("#YWAPP,B1,7#".getBytes(StandardCharsets.UTF_8));
				waitFor(() -> got.contains("YWAPP,B1,7"));
			}
			client.Stop();
		}
	}

	@Test
	public void theSocketServiceStartsWithoutWaitingForASlowServer() throws Exception {
		List<Socket> queued = new ArrayList<>();
		try (ServerSocket cars = carServer()) {
			// Keeps connecting until one attempt times out after 300 ms, which shows the backlog
			// is full and any further connect will hang.
			for (boolean full = false; !full;) { // fill the backlog: further connects hang
				Socket s = new Socket();
				queued.add(s);
				try {
					s.connect(cars.getLocalSocketAddress(), 300);
				} catch (SocketTimeoutException e) {
					full = true;
				}
			}
			// Closing the server after two seconds makes the service's hanging connect fail
			// instead of hanging forever.
			new Thread(() -> {
				try {
					Thread.sleep(2000);
					cars.close(); // the hanging connect then fails
				} catch (Exception ignored) {
				}
			}).start();
			long start = System.currentTimeMillis();
			services.add(Robolectric.buildService(Message.class).create().startCommand(0, 1));
			// Creating and starting the Message service must return well before the server closes,
			// so its connect cannot be on the calling thread.
			assertTrue(System.currentTimeMillis() - start < 1000);
		} finally {
			for (Socket s : queued) s.close();
		}
	}

	@Test
	public void expiredServiceShowsTheRenewalPromptAndSendsNothing() throws Exception {
		// No expiry is set, so the seeded one applies and the lock control shows the renewal
		// prompt instead of sending.
		openControlTab();
		waitOnline(true);
		home.findViewById(R.id.btnLock).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.owe_tips), shadowOf(prompt).getMessage().toString());
		assertNothingSent();
	}

	/** Logs in with alarms on and waits for the notification of the latest alarm. */
	private NotificationManager alarmsOn(boolean voice, boolean vibration) throws Exception {
		// The alarm settings are stored before login so the services started at login see them.
		data().setAlarmOpen(true);
		data().setAlarmVoice(voice);
		data().setAlarmVir(vibration);
		openControlTab();
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Logging in with alarms on posts one notification, for the latest alarm already on the
		// server.
		waitFor(() -> shadowOf(nm).size() == 1);
		return nm;
	}

	/** Adds an alarm on the server and fires the Alert service's timer. */
	private Notification newAlarm(NotificationManager nm) {
		// The id returned for the new alarm is also the id of its notification.
		int id = server.addAlarm(SN, 3, "Low voltage");
		ShadowAlarmManager timer = shadowOf((AlarmManager) services.get(0).get().getSystemService(Context.ALARM_SERVICE));
		// Fires the Alert service's next scheduled alarm, so it checks the server without waiting
		// for the real interval.
		timer.fireAlarm(timer.peekNextScheduledAlarm());
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	private static Uri raw(int id) {
		// Builds the resource Uri the notifications use for a raw sound of this package.
		return Uri.parse("android.resource://www.app.rbclw/" + id);
	}

	@Test
	public void newAlarmBecomesANotification() throws Exception {
		NotificationManager nm = alarmsOn(true, true);
		// 8 is the id of the latest seeded alarm, and it doubles as its notification id.
		Notification seeded = shadowOf(nm).getNotification(8); // the latest alarm on the server
		assertEquals("Blue sedan: Power cut", seeded.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(raw(R.raw.cmwgh), seeded.sound);
		Notification added = newAlarm(nm);
		assertEquals("Blue sedan: Low voltage", added.extras.getString(Notification.EXTRA_TITLE));
		// The notification text begins with a date and time of the alarm.
		assertTrue(added.extras.getString(Notification.EXTRA_TEXT).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:.*"));
		// With voice and vibration on, the added alarm relies on the default sound and vibration
		// flags.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, added.defaults);
		// Removed from services so stopApp does not destroy it a second time; destroying it must
		// cancel its scheduled timer.
		Service alert = services.remove(0).destroy().get(); // login started Alert first
		assertTrue(alert instanceof Alert);
		assertTrue(shadowOf((AlarmManager) alert.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmSoundAndVibrationFollowTheSettings() throws Exception {
		// Changes only the seed's sound name, so the latest alarm names raw/alarm instead of
		// raw/cmwgh.
		restartWithSeed(s -> s.replace("sound=cmwgh", "sound=alarm")); // a seed whose latest alarm names raw/alarm
		NotificationManager nm = alarmsOn(true, false);
		assertEquals(raw(R.raw.alarm), shadowOf(nm).getNotification(8).sound);
		// With vibration off the seeded alarm sets no defaults and carries its own sound.
		assertEquals(0, shadowOf(nm).getNotification(8).defaults);
		// These settings change after login, yet the next alarm follows them, so the service reads
		// them for each alarm.
		data().setAlarmVoice(false);
		data().setAlarmVir(true);
		Notification added = newAlarm(nm);
		assertEquals(null, added.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, added.defaults);
	}

	@Test
	public void statusFramesDriveTheCarCard() throws Exception {
		server.setExpiry(SN, "2099-12-31");
		// Engine on and locked gives status 4; the strings give one digit for each door and
		// window, and the trunk flag.
		server.setDeviceField(SN, "engine", "1"); // running and locked: status 4
		server.setDeviceField(SN, "doors", "0111");
		server.setDeviceField(SN, "windows", "1011");
		server.setDeviceField(SN, "trunk", "0");
		openControlTab();
		waitOnline(true);
		assertEquals(R.mipmap.btn_stop, image(home, R.id.btnStart));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivLock).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivLights).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_open_door1).getVisibility());
		// The third window's flag shows as the open-window image on that door's view.
		assertEquals(R.mipmap.ic_open_window3, image(home, R.id.iv_close_door3));
		assertEquals(R.mipmap.ic_door_open, image(home, R.id.ivCar));
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_open_trunk).getVisibility());
		// Once the server reports the device offline, the next status frame moves the label to
		// net_outline.
		server.setDeviceField(SN, "online", "0");
		waitOnline(false);
		// While offline, a find tap sends nothing at all.
		home.findViewById(R.id.btnFind).performClick(); // offline: no command
		assertNothingSent();
	}

	@Test
	public void commandOutcomes() throws Exception {
		server.setExpiry(SN, "2099-12-31");
		server.setDeviceField(SN, "engine", "1");
		server.setDeviceField(SN, "doors", "0111");
		openControlTab();
		waitOnline(true);
		// With the engine running, unlock asks for confirmation first.
		control(R.id.btnUnlock, R.string.sure_command_unlock, R.string.unlock_succ); // running: asks first
		// Lock is still sent while a door is open and fails, so the unlocked icon stays visible.
		control(R.id.btnLock, 0, R.string.lock_failed); // a door is open
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivUnLock).getVisibility());
		// Until the next status frame arrives the app still treats the device as online, so find
		// is sent and fails.
		server.setDeviceField(SN, "online", "0"); // the next status frame is yet to come
		control(R.id.btnFind, 0, R.string.command_failed);
		assertEquals(List.of("KS", "GS", "XC"), server.commandLog(SN));
	}

	@Test
	public void bootStartsTheAppsOwnAlertService() {
		// The app's manifest receiver gets the boot broadcast; the always-true wait below comes
		// before started services are checked.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // to the manifest's receiver
		waitFor(() -> true);
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(Alert.class.getName(), started.getComponent().getClassName());
		// The started service belongs to the app's own package.
		assertEquals(app().getPackageName(), started.getComponent().getPackageName());
	}
}
