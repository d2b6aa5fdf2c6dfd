/*
 * Drives the account flows end to end through real activities under Robolectric: login with and
 * without remembering, three-step registration, password reset and change, a forced return to
 * login, and the exit dialogs. Each step reads the Intent the previous screen started and launches
 * it with build, which first checks the target class. Outcomes are judged by toasts, started and
 * stopped services, remembered fields and state kept by the test server.
 */
package www.app.rbclw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.*;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {
	private static final String NEW_SN = "9A8B7C6D5E", PHONE = "13700000000";

	/**
	 * Fails as soon as a screen starts a different activity than the test expects, before anything
	 * is created.
	 */
	private static <T extends Activity> T build(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup runs create, start, resume and makes the window visible, so the screen is ready
		// for clicks.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types pairs of (view id, text). */
	private static void fill(Activity a, Object... idText) {
		// For example (R.id.etUser, "a", R.id.etPwd, "b") fills two fields.
		for (int i = 0; i < idText.length; i += 2)
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	private static String toastAfterClick(Activity a, int id) {
		// Reset first so a toast from an earlier click cannot satisfy the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in with the remember box as given; returns the MainActivity intent. */
	private Intent logIn(String name, String pass, boolean remember) {
		LoginActivity login = open(LoginActivity.class, null);
		fill(login, R.id.etUser, name, R.id.etPwd, pass);
		((CheckBox) login.findViewById(R.id.cb_rem)).setChecked(remember);
		login.findViewById(R.id.btn_login).performClick();
		// Read through nextStarted, as after the other clicks here that go through the server,
		// rather than straight from the shadow.
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static ShadowApplication app() { // started / stopped services
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static String service(Intent i) {
		// Short class names are relative to the app package, e.g. ".service.Alert".
		return i == null ? null : i.getComponent().getShortClassName();
	}

	@Test
	public void logInStartsServicesAndRemembersTheUser() {
		// With the alarm switch on, login starts Alert before Message; with it off only Message
		// starts, which the null check further down confirms.
		data().setAlarmOpen(true);
		logIn(USER, PASS, true);
		assertEquals(".service.Alert", service(app().getNextStartedService()));
		assertEquals(".service.Message", service(app().getNextStartedService()));
		LoginActivity again = open(LoginActivity.class, null);
		// Remembering fills both fields the next time the login screen opens.
		assertEquals("Demo User", text(again, R.id.etUser));
		assertEquals(PASS, text(again, R.id.etPwd));
		data().setAlarmOpen(false);
		((CheckBox) again.findViewById(R.id.cb_rem)).setChecked(false);
		again.findViewById(R.id.btn_login).performClick();
		build(MainActivity.class, nextStarted(again));
		assertEquals(".service.Message", service(app().getNextStartedService()));
		assertNull(app().getNextStartedService());
		again = open(LoginActivity.class, null);
		// With remember unchecked the name still comes back but the password field is empty.
		assertEquals("Demo User", text(again, R.id.etUser));
		assertEquals("", text(again, R.id.etPwd));
	}

	@Test
	public void registerThenLogInAndSeeTheDevice() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.btn_register).performClick();
		Register1 r1 = build(Register1.class, shadowOf(login).getNextStartedActivity());
		fill(r1, R.id.etSN, NEW_SN);
		r1.findViewById(R.id.btnNext).performClick();
		Register2 r2 = build(Register2.class, shadowOf(r1).getNextStartedActivity());
		fill(r2, R.id.etPhone, PHONE, R.id.etPwd1, "secret", R.id.etPwd2, "secret");
		r2.findViewById(R.id.btnNext).performClick();
		Register3 r3 = build(Register3.class, shadowOf(r2).getNextStartedActivity());
		((Spinner) r3.findViewById(R.id.sp)).setSelection(2);
		// Position 2 is the third entry; idling delivers the selection before the click. The
		// server is expected to store "3", the id of the third CarBean in ResUtil.getMap.
		shadowOf(Looper.getMainLooper()).idle();
		r3.findViewById(R.id.btnRegister).performClick();
		RegisterSucc succ = build(RegisterSucc.class, nextStarted(r3));
		assertEquals("3", server.deviceField(NEW_SN, "model"));
		succ.findViewById(R.id.btn_login).performClick();
		// RegisterSucc's button starts LoginActivity directly, so its intent is read at once.
		build(LoginActivity.class, shadowOf(succ).getNextStartedActivity());
		MainActivity main = build(MainActivity.class, logIn(PHONE, "secret", false));
		Activity home = main.getLocalActivityManager().getActivity("tab_home");
		// The device's name reaches the home tab only after a server reply, so the test waits for
		// it.
		waitFor(() -> "New device".equals(text(home, R.id.tvCarNum)));
	}

	@Test
	public void forgottenPasswordIsResetAndWorksAtLogin() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.tv_forget).performClick();
		ForgetPwd forget = build(ForgetPwd.class, shadowOf(login).getNextStartedActivity());
		fill(forget, R.id.et_username, USER, R.id.et_sn, SN, R.id.et_sn_tel, "13800000000");
		forget.findViewById(R.id.btn_comfirm).performClick();
		ResetPwdActivity reset = build(ResetPwdActivity.class, nextStarted(forget));
		fill(reset, R.id.et_pwd, "newpass", R.id.et_pwd2, "newpass");
		assertEquals(reset.getString(R.string.pwd_reset_succ), toastAfterClick(reset, R.id.btn_comfirm));
		// Success both shows the toast and closes the reset screen.
		assertTrue(reset.isFinishing());
		logIn(USER, "newpass", false);
	}

	@Test
	public void passwordChangedFromTheSettingsGridWorksAtLogin() {
		MainActivity main = build(MainActivity.class, logIn(USER, PASS, false));
		main.getTabHost().setCurrentTabByTag("tab_more");
		Activity setting = main.getLocalActivityManager().getActivity("tab_more");
		assertTrue(find(setting.getWindow().getDecorView(), setting.getString(R.string.changePwd)).performClick());
		ChangePwdActivity change = build(ChangePwdActivity.class, shadowOf(setting).getNextStartedActivity());
		fill(change, R.id.etOldPwd, "wrong", R.id.etPwd1, "changed", R.id.etPwd2, "changed");
		assertEquals(change.getString(R.string.change_pwd_fail), toastAfterClick(change, R.id.btnSave));
		// Only the old password is refilled for the second try; the new-password fields keep
		// "changed".
		fill(change, R.id.etOldPwd, PASS);
		assertEquals(change.getString(R.string.change_pwd_succ), toastAfterClick(change, R.id.btnSave));
		logIn(USER, "changed", false);
	}

	@Test
	public void newerLoginElsewhereSendsBackToLoginAtTheNextCheck() throws Exception {
		MainActivity main = build(MainActivity.class, logIn(USER, PASS, false));
		// Waits for the first check, logged under tag "print" with state 0, so the app is logged
		// in and checking before the second login happens.
		waitFor(() -> ShadowLog.getLogsForTag("print").stream().anyMatch(l -> l.msg.contains("result--{\"state\":0")));
		assertFalse(main.isFinishing());
		// A second login for the same user, made straight against the local server outside the
		// app, in WebService's form: service path, method name, then query parameters.
		new URL("http://127.0.0.1:8080/openapiv3.asmx/Login2?LoginName=" + USER + "&Pass=" + PASS + "&LoginAPP=&Key=k")
				.openStream().close();
		// Advances the main looper clock past the next check; the app is then expected to open
		// LoginActivity, finish MainActivity and stop the Alert service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		build(LoginActivity.class, nextStarted(main));
		assertTrue(main.isFinishing());
		assertEquals(".service.Alert", service(app().getNextStoppedService()));
	}

	@Test
	public void exitDialogsOnHomeLocateAndSettingStopBothServices() {
		MainActivity main = build(MainActivity.class, logIn(USER, PASS, false));
		// Each of the three tabs handles the back key itself; every one must show the same exit
		// question and stop Message, then Alert.
		for (String tab : new String[] {"tab_home", "tab_position", "tab_more"}) {
			main.getTabHost().setCurrentTabByTag(tab);
			Activity child = main.getLocalActivityManager().getActivity(tab);
			child.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(child.getString(R.string.sure_exit), shadowOf(exit).getMessage().toString());
			exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(".service.Message", service(app().getNextStoppedService()));
			assertEquals(".service.Alert", service(app().getNextStoppedService()));
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid())); // recorded only: the JVM runs on
			// Cleared so the next tab's kill check cannot pass on this tab's record.
			ShadowProcess.clearKilledProcesses();
		}
	}

	@Test
	public void wrongInputsAreAnswered() {
		Register1 r1 = open(Register1.class, null);
		assertEquals(r1.getString(R.string.input_device_sn), toastAfterClick(r1, R.id.btnNext));
		Register2 r2 = open(Register2.class, new Intent().putExtra("sn", NEW_SN));
		assertEquals(r2.getString(R.string.input_phone_num), toastAfterClick(r2, R.id.btnNext));
		fill(r2, R.id.etPhone, PHONE, R.id.etPwd1, "a");
		assertEquals(r2.getString(R.string.pass_setEmp), toastAfterClick(r2, R.id.btnNext));
		fill(r2, R.id.etPwd2, "b");
		assertEquals(r2.getString(R.string.pwd_not_same), toastAfterClick(r2, R.id.btnNext));
		// The same Intent is changed in place for the second Register3, so type and pwd carry over
		// while tel and sn change.
		Intent reg = new Intent().putExtra("type", 1).putExtra("tel", USER).putExtra("pwd", "x").putExtra("sn", NEW_SN);
		Register3 r3 = open(Register3.class, reg);
		assertEquals(r3.getString(R.string.user_exist), toastAfterClick(r3, R.id.btnRegister));
		r3 = open(Register3.class, reg.putExtra("tel", PHONE).putExtra("sn", "FFFFFFFFFF"));
		assertEquals(r3.getString(R.string.sn_not_exist), toastAfterClick(r3, R.id.btnRegister));

		ForgetPwd forget = open(ForgetPwd.class, null);
		assertEquals(forget.getString(R.string.input_em), toastAfterClick(forget, R.id.btn_comfirm));
		// A known name and SN with a telephone number that does not match.
		fill(forget, R.id.et_username, USER, R.id.et_sn, SN, R.id.et_sn_tel, "13900000009");
		assertEquals(forget.getString(R.string.zd_error), toastAfterClick(forget, R.id.btn_comfirm));
		// PHONE is expected to have no account here, which gives the name_empty toast.
		fill(forget, R.id.et_username, PHONE);
		assertEquals(forget.getString(R.string.name_empty), toastAfterClick(forget, R.id.btn_comfirm));
		// Failed checks leave the screen open.
		assertFalse(forget.isFinishing());
	}
}
