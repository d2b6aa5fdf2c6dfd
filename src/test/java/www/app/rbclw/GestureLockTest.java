/*
 * Drives the gesture-pattern lock through its screens: turning it on from the Setting tab, drawing
 * patterns by touch, unlocking after the Home key, wrong attempts, reset and turning it off. A
 * saved pattern lands in two places, the server's user field shoushimm and AppData's pass, and the
 * tests check both. Sending the Home-key broadcast to a stopped MainActivity makes it start
 * JiesuoActivity on resume. draw() turns a digit string into a touch stroke over the 3x3 grid.
 */
package www.app.rbclw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.GestureSetActivity;
import www.app.rbclw.activity.JiesuoActivity;
import www.app.rbclw.activity.LoginActivity;
import www.app.rbclw.activity.MainActivity;
import www.app.rbclw.lock.LocusPassWordView;
import www.app.rbclw.lock.SetPasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest extends AppTestCase {

	@Test
	public void tickingTheBoxSetsTheDrawnPattern() {
		// The Setting entry is found by its label; performClick returning true shows the view has
		// a click listener.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(logIn(USER, PASS))).setup().get();
		main.getTabHost().setCurrentTabByTag("tab_more");
		Activity setting = main.getLocalActivityManager().getActivity("tab_more");
		assertTrue(find(setting.getWindow().getDecorView(), setting.getString(R.string.gesturePwd)).performClick());
		Intent next = nextStarted(setting);
		assertEquals(GestureSetActivity.class.getName(), next.getComponent().getClassName());
		GestureSetActivity set = Robolectric.buildActivity(GestureSetActivity.class, next).setup().get();
		set.findViewById(R.id.cb_Open).performClick();
		SetPasswordActivity pwd = Robolectric.buildActivity(SetPasswordActivity.class, nextStarted(set)).setup().get();
		draw(pwd, "0125");
		// Finishing marks that the save round trip is done, after which the server and local
		// copies are checked.
		waitFor(pwd::isFinishing);
		assertEquals("0125", server.userField(USER, "shoushimm"));
		assertEquals("0125", data().getPass());
		assertTrue(data().getGestureState());
		assertEquals(pwd.getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightPatternUnlocksFromHomeAndTheNextHomeLocksAgain() {
		ActivityController<MainActivity> main = mainPastSettingTab("0125");
		JiesuoActivity lock = homeAndReturn(main);
		// Clearing the stored SN before unlocking shows that unlocking loads the device data
		// again: the wait below ends only once the SN is back.
		data().setDeviceSN("");
		draw(lock, "0125");
		assertTrue(lock.isFinishing());
		assertFalse(data().getLock());
		waitFor(() -> SN.equals(data().getSN()));
		// A second Home press still brings up the lock, so unlocking once leaves the lock on for
		// later.
		homeAndReturn(main);
	}

	@Test
	public void wrongPatternsAreMarkedAndTheFifthSendsToLogin() throws Exception {
		JiesuoActivity lock = homeAndReturn(mainPastSettingTab("0125"));
		// Four wrong patterns each give the pass_error toast and mark the view without closing the
		// screen; the fifth is the one that sends to login.
		for (int i = 0; i < 4; i++) {
			// 036 is a three-point pattern that differs from the saved 0125.
			draw(lock, "036");
			assertEquals(lock.getString(R.string.pass_error), ShadowToast.getTextOfLatestToast());
			assertTrue(marked(lock));
			assertFalse(lock.isFinishing());
		}
		draw(lock, "036");
		assertEquals(LoginActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
		assertTrue(lock.isFinishing());
		assertEquals(lock.getString(R.string.pass_fre), ShadowToast.getTextOfLatestToast());
		// Along with the redirect to login, the stored user password is cleared.
		assertEquals("", data().getUserPass());
	}

	@Test
	public void resetAsksForTheOldPatternThenSetsANewOne() {
		GestureSetActivity set = gestureSet("0125");
		set.findViewById(R.id.btn_reset).performClick();
		Intent next = nextStarted(set);
		// The isReset extra makes JiesuoActivity check the old pattern and lead to
		// SetPasswordActivity, not back into the app.
		assertTrue(next.getBooleanExtra("isReset", false));
		JiesuoActivity lock = Robolectric.buildActivity(JiesuoActivity.class, next).setup().get();
		draw(lock, "0125");
		assertEquals(SetPasswordActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
		// The old pattern is cleared both on the server and locally before any new one is drawn.
		assertEquals("", server.userField(USER, "shoushimm"));
		assertEquals("", data().getPass());
	}

	@Test
	public void untickingTheBoxClearsThePattern() {
		GestureSetActivity set = gestureSet("0125");
		CheckBox box = set.findViewById(R.id.cb_Open);
		assertTrue(box.isChecked());
		// Saving in gestureSet left a save_succ toast, so the toast list is cleared to make sure
		// the one checked comes from unticking.
		ShadowToast.reset();
		box.performClick();
		waitFor(() -> "".equals(data().getPass()));
		assertEquals("", server.userField(USER, "shoushimm"));
		assertEquals(set.getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());
	}

	/** Saves the pattern, logs in again (loading it) and opens the Setting tab, which clears the lock flag. */
	private ActivityController<MainActivity> mainPastSettingTab(String pattern) {
		savePattern(pattern);
		// Logging in again loads the saved pattern from the server into AppData, which the next
		// assertion checks.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(logIn(USER, PASS))).setup();
		assertEquals(pattern, data().getPass());
		main.get().getTabHost().setCurrentTabByTag("tab_more");
		assertFalse(data().getLock());
		return main;
	}

	/** Presses Home (the broadcast MainActivity hears) and comes back: MainActivity opens the lock screen on resume. */
	private static JiesuoActivity homeAndReturn(ActivityController<MainActivity> main) {
		// Stopping before the broadcast lets it arrive while MainActivity is in the background.
		main.pause().stop();
		main.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		main.restart().start().resume();
		Intent next = nextStarted(main.get());
		assertEquals(JiesuoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("home", next.getStringExtra("activity"));
		return Robolectric.buildActivity(JiesuoActivity.class, next).setup().get();
	}

	/** Saves the pattern; returns GestureSetActivity as the Setting tab (which clears the lock flag) opens it. */
	private GestureSetActivity gestureSet(String pattern) {
		savePattern(pattern);
		// Clearing the lock flag here does what opening the Setting tab would, so
		// GestureSetActivity opens without the lock screen.
		data().setLock(false);
		return Robolectric.buildActivity(GestureSetActivity.class).setup().get();
	}

	/** Logs in and saves the pattern through SetPasswordActivity. */
	private void savePattern(String pattern) {
		nextStarted(logIn(USER, PASS));
		SetPasswordActivity pwd = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		draw(pwd, pattern);
		// Saving is asynchronous, so the wait covers both the server field and AppData.
		waitFor(() -> pattern.equals(server.userField(USER, "shoushimm")) && pattern.equals(data().getPass()));
	}

	/** Draws the pattern (point numbers 0-8, row by row) on the activity's LocusPassWordView by touch. */
	private static void draw(Activity activity, String pattern) {
		LocusPassWordView v = activity.findViewById(R.id.mLocusPassWordView);
		// Idling first lets layout give the view its size, which the grid maths below needs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
		// The grid is three equal square cells per side, centred in the view; for a 300x400 view,
		// cell = 100, left = 0 and top = 50.
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		float left = (v.getWidth() - cell * 3) / 2f, top = (v.getHeight() - cell * 3) / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < pattern.length(); i++) {
			// Point p lies in column p % 3 and row p / 3; in the 300x400 example point 5 is column
			// 2, row 1, touched at (250, 200).
			int p = pattern.charAt(i) - '0';
			// First point is DOWN, last is UP, the rest MOVE; a one-digit pattern would get only
			// DOWN, since index 0 is tested first.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pattern.length() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share down time t and are 50 ms apart.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, action, left + cell * (p % 3 + 0.5f), top + cell * (p / 3 + 0.5f), 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean marked(Activity activity) throws Exception {
		// The view's private error flag records whether the last pattern was shown as wrong; it is
		// read by reflection.
		java.lang.reflect.Field error = LocusPassWordView.class.getDeclaredField("error");
		error.setAccessible(true);
		return error.getBoolean(activity.findViewById(R.id.mLocusPassWordView));
	}
}
