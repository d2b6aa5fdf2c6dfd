/*
 * Checks that tapping Log in on a fresh LoginActivity, with an empty name and a filled password,
 * shows the input_not_empty toast.
 */
package www.app.rbclw.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginWithEmptyNameAsksForBothFields() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUser)).setText("");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// getTextOfLatestToast reads only the last toast shown, so any later toast would hide this
		// one.
		assertEquals(login.getString(R.string.input_not_empty), ShadowToast.getTextOfLatestToast());
	}
}
