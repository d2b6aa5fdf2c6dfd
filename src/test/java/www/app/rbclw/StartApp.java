/*
 * Opens LoginActivity under Robolectric, prints the server.host system property, then walks the
 * window's view tree depth first. Each visible TextView (a subclass such as EditText or Button
 * counts too) is printed with its class name and text. If the text is empty, its hint follows in
 * brackets. Each level is indented two more spaces.
 */
package www.app.rbclw;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import www.app.rbclw.activity.LoginActivity;

/** The app's start (run by ./start, not by the test suite): opens LoginActivity and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void open() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("server.host = " + System.getProperty("server.host"));
		print(login.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A hidden view ends the walk for its whole subtree, so nothing inside a GONE or INVISIBLE
		// group is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
