/*
 * Checks login through the web service for the seeded user: right credentials start MainActivity,
 * finish the login screen and store the user id and keys; a wrong password shows
 * waring_login_error and keeps the screen open.
 */
package www.app.rbclw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.LoginActivity;
import www.app.rbclw.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ServersTest extends AppTestCase {

	@Test
	public void seededUserLogsInThroughTheWebService() {
		LoginActivity login = logIn(USER, PASS);
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(1, data().getUserId());
		// The keys are compared with the server's own user record, so the test does not depend on
		// their values.
		assertEquals(server.userField(USER, "key"), data().getKey());
		assertEquals(server.userField(USER, "loginKey"), data().getLoginKey());
	}

	@Test
	public void wrongPasswordIsAnswered() {
		LoginActivity login = logIn(USER, "wrong");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.waring_login_error), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}
}
