/*
 * Drives the renewal payment screen under Robolectric, using the login and server helpers
 * inherited from AppTestCase. Each test reaches PayActivity either from the Setting tab grid or
 * from the renewal prompt on the home tab, picks a pay method and option, then taps Pay.
 * payAndShowResult builds the WXPayEntryActivity that the payment started and reads its state
 * text. That lets a test see the failed answer first and then, once the pay SDK class is told to
 * report success, the paid answer. Orders and device fields are read back from the shared server
 * object.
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
import android.view.View;
import android.widget.CheckBox;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.MainActivity;
import www.app.rbclw.activity.PayActivity;
import www.app.rbclw.wxapi.WXPayEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestCase {

	@Test
	public void weChatPayFromTheSettingGridAnswersUnpaidThenPaid() {
		PayActivity pay = openFromSettingGrid();
		// The screen fills its fields only after a request returns, so the other fields are read
		// only after this wait.
		waitFor(() -> "2024-06-30".equals(text(pay, R.id.tvExpirdate)));
		assertEquals("Demo User", text(pay, R.id.tv_user));
		assertEquals("13800000000", text(pay, R.id.tvSim));
		assertTrue(((CheckBox) pay.findViewById(R.id.cb1)).isChecked());
		// cb1 is the first pay method and ll_2 picks an option row; the order line checked below
		// reflects both choices.
		pay.findViewById(R.id.ll_2).performClick();

		// The first attempt gets no success result from the SDK, so the result screen shows
		// pay_fail and the server holds one unpaid order.
		assertEquals(pay.getString(R.string.pay_fail), payAndShowResult(pay));
		assertEquals(List.of("WxPay|101|35000|2|unpaid"), server.orders());

		// Makes the next WXAPIFactory pay call report code 0, which the app turns into the
		// pay_succ answer.
		WXAPIFactory.setNextPayResult(0);
		assertEquals(pay.getString(R.string.pay_succ), payAndShowResult(pay));
		// After a paid answer the pay button stays disabled, unlike after the failed attempt,
		// where it was enabled again.
		assertFalse(pay.findViewById(R.id.btn_comfirm).isEnabled());
		assertEquals("2024-06-30", server.deviceField(SN, "expire"));
	}

	@Test
	public void aliPayFromTheRenewPromptAnswersUnpaidThenPaid() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(logIn(USER, PASS))).setup().get();
		// The home tab is a child activity hosted by MainActivity's LocalActivityManager, not a
		// separately started screen.
		Activity home = main.getLocalActivityManager().getActivity("tab_home");
		String tips = home.getString(R.string.owe_tips);
		// The latest dialog may have no message yet, so String.valueOf keeps the comparison from
		// failing on null while waiting.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& tips.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the renewal prompt starts PayActivity from the home tab, so that
		// intent is the one built next.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, nextStarted(home)).setup().get();
		// llCb2 switches to the second pay method, which unticks cb1 as asserted below.
		pay.findViewById(R.id.llCb2).performClick();
		pay.findViewById(R.id.ll_3).performClick();
		assertFalse(((CheckBox) pay.findViewById(R.id.cb1)).isChecked());

		assertEquals(pay.getString(R.string.pay_fail), payAndShowResult(pay));
		assertEquals(List.of("AliPay|101|480|3|unpaid"), server.orders());

		// The next PayTask call returns this result status, which the result screen answers with
		// pay_succ.
		PayTask.setNextResultStatus("9000");
		assertEquals(pay.getString(R.string.pay_succ), payAndShowResult(pay));
		assertFalse(pay.findViewById(R.id.btn_comfirm).isEnabled());
		assertEquals("2024-06-30", server.deviceField(SN, "expire"));
	}

	@Test
	public void payServiceRefusesAWrongPasswordOnBothPaths() {
		PayActivity pay = openFromSettingGrid();
		// The stored password is changed after the screen opened, so the pay request carries
		// credentials the server rejects.
		data().setUserPass("wrong");
		ShadowToast.reset();
		pay.findViewById(R.id.btn_comfirm).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// Switches to the second pay method so the same refusal is checked on the other payment
		// path.
		pay.findViewById(R.id.llCb2).performClick();
		ShadowToast.reset();
		pay.findViewById(R.id.btn_comfirm).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt leaves an order on the server or starts the result screen.
		assertTrue(server.orders().isEmpty());
		assertNull(shadowOf(pay).getNextStartedActivity());
	}

	/** Logs in, opens the Setting tab and taps its Renew entry. */
	private PayActivity openFromSettingGrid() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(logIn(USER, PASS))).setup().get();
		// Waits until the device list has selected a device before switching to the Setting tab.
		waitFor(() -> data().getSelectedDevice() != 0);
		main.getTabHost().setCurrentTabByTag("tab_more");
		Activity setting = main.getLocalActivityManager().getActivity("tab_more");
		// performClick returns true only when a click listener ran, so this also checks that the
		// Renew entry is wired.
		assertTrue(find(setting.getWindow().getDecorView(), setting.getString(R.string.renew)).performClick());
		return Robolectric.buildActivity(PayActivity.class, nextStarted(setting)).setup().get();
	}

	/** Taps Pay, opens the result screen the payment leads to and returns its text once the pay button is enabled again or the payment went through. */
	private static String payAndShowResult(PayActivity pay) {
		View button = pay.findViewById(R.id.btn_comfirm);
		// A failed payment re-enables the button, while a paid one leaves it disabled and is
		// recognised by the pay_succ text instead.
		button.performClick();
		WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, nextStarted(pay)).setup().get();
		waitFor(() -> button.isEnabled() || text(result, R.id.tv_state).equals(result.getString(R.string.pay_succ)));
		return text(result, R.id.tv_state);
	}
}
