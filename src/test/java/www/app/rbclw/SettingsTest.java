/*
 * Walks the Setting tab of MainActivity and the screens its grid opens, against the shared server
 * from AppTestCase. settings() logs in, waits for the device list and switches to the tab; open()
 * taps a grid title and builds whatever activity that tap started, using its intent. Small helpers
 * read text, click, type, build list rows from the adapter, check a toast and then reset it, and
 * fling a list until a given row count loads. Some tests fill the server first, through its
 * command socket or alarm helpers, or restart it with an edited seed.
 */
package www.app.rbclw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static www.app.rbclw.R.string.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import java.net.Socket;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import www.app.rbclw.activity.*;
import www.app.rbclw.service.Alert;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {
	/**
	 * Kept so tests can switch back to the home tab and check how the control card changed.
	 */
	private MainActivity main;

	/** Logs in, opens MainActivity and returns the Setting tab's screen once the device list is in. */
	private SettingActivity settings() {
		main = Robolectric.buildActivity(MainActivity.class, nextStarted(logIn(USER, PASS))).setup().get();
		// A non-empty hire date shows the device list has loaded, so the grid's entries can act on
		// the selected device.
		waitFor(() -> !data().getHireDate().isEmpty());
		main.getTabHost().setCurrentTabByTag("tab_more");
		return (SettingActivity) main.getLocalActivityManager().getActivity("tab_more");
	}

	/** Taps the grid entry with this title and returns the screen it opens, started. */
	private static Activity open(SettingActivity s, int title) throws Exception {
		find(s.findViewById(R.id.fl), s.getString(title)).performClick();
		Intent in = nextStarted(s);
		// Builds the exact activity class the tap started, with the same intent, so its extras
		// reach it.
		return Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in).setup().get();
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static View row(ListView lv, int i) {
		// Asks the adapter for a fresh row view, so any position can be read without it being laid
		// out on screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static void toast(int id) {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
		// Reset so the next toast() call waits for a new toast instead of matching this one again.
		ShadowToast.reset();
	}

	private static void scrollUntil(ListView lv, int n) {
		waitFor(() -> {
			// Flings only while rows are missing, since reaching the list's end is what loads the
			// next page.
			if (lv.getCount() < n) lv.fling(50000);
			return lv.getCount() == n;
		});
	}

	@Test
	public void gridHasTwoPagesSwitchedByAFlingAndOpensEachScreen() throws Exception {
		server.setExpiry(SN, "2099-01-01");
		SettingActivity s = settings();
		ViewFlipper fl = s.findViewById(R.id.fl);
		// A press at x 300 and a release at x 50 with negative velocity is a leftward fling, which
		// shows page 1.
		MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		MotionEvent left = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 100, 0);
		assertTrue(s.onFling(right, left, -1000, 0));
		assertEquals(1, fl.getDisplayedChild());
		assertTrue(s.onFling(left, right, 1000, 0));
		assertEquals(0, fl.getDisplayedChild());
		int[] titles = {commandInfo, alarmInfo, alarmMsg, carManager, renew,
				gesturePwd, aboutUs, changeCar, startTime, changePwd};
		// Screens pair with titles by index; the far expiry lets the guarded entries open
		// directly.
		Class<?>[] screens = {CommandActivity.class, AlarmSetting.class, AlarmMsg.class, CarManager.class, PayActivity.class,
				GestureSetActivity.class, AboutActivity.class, Register3.class, StartTimeActivity.class, ChangePwdActivity.class};
		for (int i = 0; i < titles.length; i++) {
			// Nine entries fit on a page, so i / 9 finds the first nine titles on page 0 and
			// changePwd on page 1.
			find(fl.getChildAt(i / 9), s.getString(titles[i])).performClick();
			assertEquals(screens[i].getName(), nextStarted(s).getComponent().getClassName());
		}
	}

	/** Sends a find-car command through the device socket server, as the Message service does. */
	private static void findCar() {
		try (Socket link = new Socket("127.0.0.1", StubServer.CAR_PORT)) {
			// Each call opens its own socket and sends one find command for this device.
			link.getOutputStream().write(("YWAPP,C2,1," + SN + ",XC,999999999#").getBytes());
			// Replies are split on '#'; the loop ends once the car's outcome for the find command
			// arrives, and a closed link ends it through the exception.
			Scanner in = new Scanner(link.getInputStream()).useDelimiter("#");
			while (!in.next().endsWith(",XC0")); // the car's outcome
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void commandLogShowsTimesAndLoadsTheNextPageAtTheEnd() throws Exception {
		// Thirty-one commands, all finished before login, fill one page of thirty and leave one
		// row for the next page.
		Thread[] cars = new Thread[31]; // one link a command: the stand-in car answers each after a delay
		for (int i = 0; i < cars.length; i++) (cars[i] = new Thread(SettingsTest::findCar)).start();
		for (Thread t : cars) t.join();
		CommandActivity c = (CommandActivity) open(settings(), commandInfo);
		ListView lv = c.findViewById(R.id.lv);
		waitFor(() -> lv.getCount() == 30);
		assertEquals("Find car", text(row(lv, 0), R.id.tvType));
		// Each time text starts with its label followed by a year.
		assertTrue(text(row(lv, 0), R.id.tvTime).startsWith(c.getString(send_time) + "20"));
		assertTrue(text(row(lv, 0), R.id.tvReTime).startsWith(c.getString(ach_time) + "20"));
		scrollUntil(lv, 31);
	}

	@Test
	public void alarmBoxesSendSetWarnSaveAndStartOrStopAlert() throws Exception {
		AlarmSetting a = (AlarmSetting) open(settings(), alarmInfo);
		// Cleared so the only service started after this point is the one the checkbox starts.
		shadowOf(a.getApplication()).clearStartedServices();
		ShadowToast.reset();
		CheckBox on = a.findViewById(R.id.cb_isOff), voice = a.findViewById(R.id.cb_voice);
		assertFalse(on.isChecked() || voice.isEnabled());
		// Ticking on also ticks voice and vibration, and each sends a request that shows its own
		// toast.
		on.performClick(); // also ticks voice and vibration: three requests
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertTrue(data().getAlarmOpen() && data().getAlarmVoice() && data().getAlarmVir());
		assertEquals(Alert.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
		voice.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 4);
		// Unticking voice sends a fourth request that updates the user's warn field on the server.
		assertEquals("1-0-1", server.userField(USER, "warn"));
		assertFalse(data().getAlarmVoice());
		on.performClick();
		// Unticking on clears the stored flag and stops the Alert service.
		waitFor(() -> !data().getAlarmOpen() && shadowOf(a.getApplication()).getNextStoppedService() != null);
	}

	@Test
	public void alarmMessagesShowTypeNamesAndLoadTheNextPageAtTheEnd() throws Exception {
		server.setExpiry(SN, "2099-01-01");
		// The added alarms join the seeded ones, so the list fills its first page of thirty and
		// needs the next page for row 30.
		for (int i = 0; i < 23; i++) server.addAlarm(SN, 11, "Fault");
		AlarmMsg m = (AlarmMsg) open(settings(), alarmMsg);
		ListView lv = m.findViewById(R.id.lv);
		waitFor(() -> lv.getCount() == 30);
		scrollUntil(lv, 31);
		String[] types = {m.getString(clgz), m.getString(in_electronic) + "[Office]", m.getString(out_ele) + "[Home]"};
		// Rows 0 and 24 come from the first page and row 30 from the second, and each shows its
		// type name with any place in brackets.
		int[] rows = {0, 24, 30};
		for (int i = 0; i < rows.length; i++) assertEquals(types[i], text(row(lv, rows[i]), R.id.tvType));
		assertEquals("Blue sedan", text(row(lv, 30), R.id.tvName));
	}

	@Test
	public void carManagerShowsDetailRenamesSetsSimAndOpensDeviceSettings() throws Exception {
		server.setExpiry(SN, "2099-01-01");
		CarManager c = (CarManager) open(settings(), carManager);
		Spinner sp = c.findViewById(R.id.spinner_mycar);
		waitFor(() -> text(c, R.id.editText_SN).equals(SN));
		// The spinner lists both of the user's devices.
		assertEquals(2, sp.getCount());
		type(c, R.id.editText_Number, "Family car");
		click(c, R.id.button_number);
		toast(save_succ);
		assertEquals("Family car", server.deviceField(SN, "name"));
		// A save renames the device on the server and also in the spinner's first entry.
		assertEquals("Family car", sp.getAdapter().getItem(0));
		type(c, R.id.editText_sim, "13700000000");
		click(c, R.id.button_sim);
		toast(save_succ);
		assertEquals("13700000000", server.deviceField(SN, "phone"));
		click(c, R.id.checkBox_Inspection);
		// Ticking the inspection box fills the date field from the device record.
		assertEquals("2025-03-15", text(c, R.id.editText_Inspection));
		click(c, R.id.button_setting);
		Intent in = nextStarted(c);
		assertEquals(DeviceSetActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("13700000000", in.getStringExtra("phone"));
		sp.setSelection(1);
		// Selecting the second device loads its detail and stores it as the selected device.
		waitFor(() -> text(c, R.id.editText_SN).equals("1F2E3D4C5B"));
		assertEquals(102, data().getSelectedDevice());
	}

	@Test
	public void deviceSettingsSendBgAndMmBodiesToAnSmsIntent() {
		// Opened directly, with the phone extra that CarManager would pass.
		DeviceSetActivity d = Robolectric.buildActivity(DeviceSetActivity.class,
				new Intent().putExtra("phone", "13800000000")).setup().get();
		int[] fields = {R.id.editText_passwordBD, R.id.editText_simBD, R.id.editText_passwordXG, R.id.editText_passwordNXG};
		int[] answers = {dev_pass, GSM_pass, dev_old_pass, dev_new_pass};
		String[] values = {"1234", "13900000000", "1234", "5678"}, bodies = {"BG1234N13900000000", "MM1234N5678"};
		for (int i = 0; i < 4; i++) {
			// Fields go in pairs: the first two belong to button_sendBD, the last two to
			// button_sendXG.
			View button = d.findViewById(i < 2 ? R.id.button_sendBD : R.id.button_sendXG);
			button.performClick();
			// Each tap with a field still empty answers with that field's toast; for i 1 the
			// password is filled and the sim toast follows.
			toast(answers[i]);
			type(d, fields[i], values[i]);
			// Even rounds only fill the first field; odd rounds fill the second and tap again to
			// send.
			if (i % 2 == 0) continue;
			button.performClick();
			Intent sms = shadowOf(d).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			assertEquals("smsto:13800000000", sms.getDataString());
			// i 1 gives bodies[0] and i 3 gives bodies[1], each sent to the phone from the extra.
			assertEquals(bodies[i / 2], sms.getStringExtra("sms_body"));
		}
	}

	@Test
	public void startTimeIsSavedAndShownOnTheControlCard() throws Exception {
		StartTimeActivity st = (StartTimeActivity) open(settings(), startTime);
		assertTrue(((CheckBox) st.findViewById(R.id.cb1)).isChecked());
		// Ticking the third box saves 40 and finishes the screen; cb1 is then unticked, so only
		// one box stays ticked.
		click(st, R.id.cb3);
		waitFor(st::isFinishing);
		assertEquals("40", server.deviceField(SN, "qd"));
		assertFalse(((CheckBox) st.findViewById(R.id.cb1)).isChecked());
		main.getTabHost().setCurrentTabByTag("tab_home");
		Activity home = main.getLocalActivityManager().getActivity("tab_home");
		// The home card picks up the new minutes from the server.
		waitFor(() -> text(home, R.id.tvStartTime).startsWith("40min"));
	}

	@Test
	public void changedCarModelShowsItsLogoOnTheControlCard() throws Exception {
		Register3 r = (Register3) open(settings(), changeCar);
		((Spinner) r.findViewById(R.id.sp)).setSelection(2);
		waitFor(() -> true); // the spinner reports the selection on its next layout
		click(r, R.id.btnRegister);
		waitFor(r::isFinishing);
		assertEquals("3", server.deviceField(SN, "model"));
		main.getTabHost().setCurrentTabByTag("tab_home");
		ImageView logo = main.getLocalActivityManager().getActivity("tab_home").findViewById(R.id.ivCarlogo);
		Bitmap suv = BitmapFactory.decodeStream(r.getAssets().open("car/3.png"));
		// The two logos must differ, or the final wait could pass on the logo shown before the
		// change.
		assertFalse(BitmapFactory.decodeStream(r.getAssets().open("car/1.png")).sameAs(suv));
		waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(suv));
	}

	@Test
	public void aboutShowsTheManifestVersionName() throws Exception {
		AboutActivity a = (AboutActivity) open(settings(), aboutUs);
		// The label is followed by the version name 1.0.
		assertEquals(a.getString(version) + "1.0", text(a, R.id.textView_About));
	}

	@Test
	public void renewalCheckGuardsAlarmMessagesAndCarManager() throws Exception {
		// No expiry is set, so the seeded one makes these two entries show the renewal prompt
		// instead of opening.
		SettingActivity s = settings();
		for (int title : new int[] {alarmMsg, carManager}) {
			find(s.findViewById(R.id.fl), s.getString(title)).performClick();
			AlertDialog owe = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(s.getString(owe_tips), shadowOf(owe).getMessage().toString());
			assertNull(shadowOf(s).getNextStartedActivity());
			// The prompt's negative button leads to the payment screen.
			owe.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(PayActivity.class.getName(), nextStarted(s).getComponent().getClassName());
		}
	}

	@Test
	public void emptyListsAnswerNoMsg() throws Exception {
		// Removes every seed line that starts with "alarm|", so the alarm list has nothing to
		// show.
		restartWithSeed(s -> s.replaceAll("(?m)^alarm\\|.*\n", ""));
		settings();
		// Built without an intent after login, so the list loads for the user just logged in and
		// finds nothing to show.
		Robolectric.buildActivity(CommandActivity.class).setup();
		toast(no_msg);
		Robolectric.buildActivity(AlarmMsg.class).setup();
		toast(no_msg);
	}
}
