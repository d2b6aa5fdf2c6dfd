package www.app.rbclw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import www.app.rbclw.activity.LoginActivity;
import www.app.rbclw.util.AppData;

/** Starts the stand-in servers on this machine for each test and drives the app from LoginActivity. */
public abstract class AppTestCase {
	public static final String USER = "13800000000", PASS = "123456", SN = "0A1B2C3D4E";
	protected StubServer server;

	@Before
	public void startServers() throws Exception {
		System.setProperty("server.host", "127.0.0.1");
		Field app = AppData.class.getDeclaredField("_object");
		app.setAccessible(true);
		app.set(null, null);
		server = StubServer.start(Paths.get("stubs/seed.txt"), "127.0.0.1");
	}

	@After
	public void stopServers() {
		server.stop();
	}

	/** Restarts the stand-in servers from an edited copy of the seed. */
	protected void restartWithSeed(UnaryOperator<String> edit) throws IOException {
		Path seed = Files.createTempFile("seed", ".txt");
		seed.toFile().deleteOnExit();
		Files.writeString(seed, edit.apply(Files.readString(Paths.get("stubs/seed.txt"))));
		server.stop();
		server = StubServer.start(seed, "127.0.0.1");
	}

	/** Runs the main looper until the condition holds, for up to 10 s of real time. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types the name and password into LoginActivity, taps Log in and returns the login screen. */
	protected LoginActivity logIn(String name, String pass) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUser)).setText(name);
		((EditText) login.findViewById(R.id.etPwd)).setText(pass);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** The next activity that the given one started, waiting for it. */
	public static Intent nextStarted(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	protected static AppData data() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	/** The text of the TextView with this id. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The resource id the ImageView with this id was drawn from. */
	protected static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The first TextView under v showing this text, or null. */
	protected static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}
}
