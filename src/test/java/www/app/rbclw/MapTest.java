/*
 * Checks the map screens against the stub server's seeded device 101: the Locate tab's car marker,
 * popup and address, the navigation intent, history track playback and its empty case. It also
 * checks coordinate conversion and course names directly. Map state is read from the MapView's
 * overlays through find(), and the popup text comes from LocateActivity's private popupText field.
 * openMain() stores the MainActivity controller in main so each test can pause it at the end;
 * tests that skip openMain build the screen alone after setting the selected device in AppData.
 */
package www.app.rbclw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import www.app.rbclw.activity.CarManager;
import www.app.rbclw.activity.HistoryViewActivity;
import www.app.rbclw.activity.LocateActivity;
import www.app.rbclw.activity.MainActivity;
import www.app.rbclw.util.CoordinateUtils;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestCase {
	/** Device 101's seeded position (bd09) and its nearest seeded place. */
	static final GeoPoint CAR = new GeoPoint(31230400, 121473700);
	static final String ADDRESS = "Blue sedan:People's Square, Huangpu";

	private ActivityController<MainActivity> main;

	/** Logs in and opens MainActivity; its Control tab picks the first device. */
	private MainActivity openMain() {
		main = Robolectric.buildActivity(MainActivity.class, nextStarted(logIn(USER, PASS))).setup();
		// The Control tab picks device 101 and loads its hire date asynchronously; the tests
		// depend on both.
		waitFor(() -> data().getSelectedDevice() == 101 && !data().getHireDate().isEmpty());
		return main.get();
	}

	/**
	 * Returns the first overlay of the requested class on the given MapView, and fails the test if
	 * there is none.
	 */
	private static <T> T find(Activity a, int mapId, Class<T> type) {
		for (Overlay o : ((MapView) a.findViewById(mapId)).getOverlays())
			if (type.isInstance(o)) return type.cast(o);
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void locateTabTracksTheCarAndItsPopupShowsStatusAndAddress() throws Exception {
		// A future expiry keeps the renewal prompt from showing, so the tab shows the car.
		server.setExpiry(SN, "2099-12-31");
		MainActivity m = openMain();
		m.getTabHost().setCurrentTabByTag("tab_position");
		LocateActivity locate = (LocateActivity) m.getLocalActivityManager().getActivity("tab_position");
		ItemizedOverlay<?> items = find(locate, R.id.mapView, ItemizedOverlay.class);
		waitFor(() -> items.size() == 1);
		MapView map = locate.findViewById(R.id.mapView);
		assertEquals(CAR, items.getItem(0).getPoint());
		assertEquals(CAR, map.getController().getCenter());
		// Opening on the car centres the map there at zoom 15.
		assertEquals(15, map.getController().getZoom());

		items.tap(0);
		assertTrue(map.getPopupOverlay().isShowing());
		assertEquals(CAR, map.getPopupOverlay().getPoint());
		assertEquals(1, map.getPopupOverlay().getBitmaps().length);
		// The popup's first line holds name, status and positioning type, and the second the fix
		// time; the last line holds speed and course name.
		String popup = popup(locate);
		assertTrue(popup, popup.startsWith("Blue sedan   Parked   GPS\n2024-06-01 20:05:00\n"));
		assertTrue(popup, popup.endsWith("Speed:0.0Km/h  Direction:East"));
		// The address arrives by a separate lookup after the popup, so it is waited for.
		waitFor(() -> text(locate, R.id.tvAddress).equals(ADDRESS));

		// The poll started on resume picks up where the server now has the car.
		server.setDeviceField(SN, "lat", "31.240000");
		server.setDeviceField(SN, "lng", "121.490000");
		main.pause().resume();
		waitFor(() -> items.size() == 1 && items.getItem(0).getPoint().equals(new GeoPoint(31240000, 121490000)));
		waitFor(() -> text(locate, R.id.tvAddress).equals("Blue sedan:The Bund, Huangpu"));
		main.pause();
	}

	private static String popup(LocateActivity locate) throws Exception {
		Field f = LocateActivity.class.getDeclaredField("popupText");
		f.setAccessible(true);
		return ((TextView) f.get(locate)).getText().toString();
	}

	@Test
	public void navigationSendsTheCarAsWgs84GeoIntent() {
		logIn(USER, PASS);
		// Without MainActivity, the user id marks that login has finished; the device is then
		// selected by hand.
		waitFor(() -> data().getUserId() == 1);
		data().setSelectedDevice(101);
		data().setSelectedDeviceName("Blue sedan");
		ActivityController<LocateActivity> c = Robolectric.buildActivity(LocateActivity.class).setup();
		ItemizedOverlay<?> items = find(c.get(), R.id.mapView, ItemizedOverlay.class);
		waitFor(() -> items.size() == 1);
		c.get().findViewById(R.id.btn_nav).performClick();
		// The click starts the geo intent at once, so no waiting is needed.
		Intent geo = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// bd09 121.4737, 31.2304 -> gcj02 -> wgs84 by the public formulas (latitude first in geo:)
		String[] latLng = geo.getData().getSchemeSpecificPart().split(",");
		assertEquals("geo", geo.getData().getScheme());
		// The expected values are the seeded bd09 point after both conversions, compared to 1e-9
		// degrees.
		assertEquals(31.226269837472532, Double.parseDouble(latLng[0]), 1e-9);
		assertEquals(121.46265198434502, Double.parseDouble(latLng[1]), 1e-9);
		c.pause();
	}

	@Test
	public void historyFromCarManagerDrawsAndPlaysTheTrack() throws Exception {
		// One more fix at the last spot: a consecutive repeat the polyline drops.
		restartWithSeed(s -> s + "\ntrack|device=101|time=2024-06-01 20:30:00|lat=31.230400|lng=121.473700|course=75|speed=0|stop=1\n");
		server.setExpiry(SN, "2099-12-31");
		MainActivity m = openMain();
		m.getTabHost().setCurrentTabByTag("tab_more");
		Activity setting = m.getLocalActivityManager().getActivity("tab_more");
		View entry = find(setting.getWindow().getDecorView(), setting.getString(R.string.carManager));
		entry.performClick();
		Intent toManager = nextStarted(setting);
		assertEquals(CarManager.class.getName(), toManager.getComponent().getClassName());
		CarManager manager = Robolectric.buildActivity(CarManager.class, toManager).setup().get();
		manager.findViewById(R.id.button_history).performClick();
		ActivityController<HistoryViewActivity> c = Robolectric.buildActivity(HistoryViewActivity.class,
				nextStarted(manager)).setup();
		HistoryViewActivity history = c.get();
		GraphicsOverlay line = find(history, R.id.bmapsView, GraphicsOverlay.class);
		waitFor(() -> line.getData() != null);
		GeoPoint[] poly = line.getData().getGeometry().getPolyLine();
		assertEquals(13, poly.length);
		assertEquals(new GeoPoint(31223500, 121445600), poly[0]);
		assertEquals(CAR, poly[12]);
		SeekBar seek = history.findViewById(R.id.seekBar_play);
		// The seek bar's maximum equals the point count of the drawn line, 13.
		assertEquals(13, seek.getMax());

		CheckBox play = history.findViewById(R.id.checkBox_play);
		play.setChecked(true);
		// Playback disables the seek bar while running; it unticks itself and re-enables the bar
		// when it reaches the end.
		assertFalse(seek.isEnabled());
		waitFor(() -> !play.isChecked());
		assertEquals(13, seek.getProgress());
		assertTrue(seek.isEnabled());
		MapView map = history.findViewById(R.id.bmapsView);
		assertEquals(CAR, map.getController().getCenter());
		View popup = (View) history.findViewById(R.id.mychildhistory_pop_textView).getParent();
		assertEquals(CAR, ((MapView.LayoutParams) popup.getLayoutParams()).point);
		// The popup shows 20:30:00, the time of the appended fix, so playback reaches that fix
		// though the line drops it.
		assertTrue(text(history, R.id.mychildhistory_pop_textView).startsWith("Blue sedan      GPS\n2024-06-01 20:30:00"));
		popup.performClick();
		waitFor(() -> text(history, R.id.textView_address).equals(ADDRESS));
		c.pause();
		main.pause();
	}

	@Test
	public void historyWithoutPointsSaysSoAndDisablesPlayback() {
		logIn(USER, PASS);
		waitFor(() -> data().getUserId() == 1);
		data().setSelectedDevice(101);
		// A range with no seeded fixes, passed as the start and end extras.
		Intent range = new Intent().putExtra("start", "2020-01-01 00:00").putExtra("end", "2020-01-02 00:00");
		ActivityController<HistoryViewActivity> c = Robolectric.buildActivity(HistoryViewActivity.class,
				range.setClassName("www.app.rbclw", HistoryViewActivity.class.getName())).setup();
		// An empty track gives the no_msg toast, and both play controls stay disabled.
		waitFor(() -> c.get().getString(R.string.no_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.get().findViewById(R.id.checkBox_play).isEnabled());
		assertFalse(c.get().findViewById(R.id.seekBar_play).isEnabled());
		c.pause();
	}

	@Test
	public void coordinateConversionsMatchThePublicFormulas() {
		assertArrayEquals(new double[] { 116.39762729119315, 39.90865673957631 },
				CoordinateUtils.bd09togcj02(116.404, 39.915), 1e-12);
		assertArrayEquals(new double[] { 116.39775550083061, 39.91359571849836 },
				CoordinateUtils.gcj02towgs84(116.404, 39.915), 1e-12);
		// outside China gcj02 is wgs84
		assertArrayEquals(new double[] { -0.1276, 51.5072 }, CoordinateUtils.gcj02towgs84(-0.1276, 51.5072), 0);
	}

	@Test
	public void courseNamesSplitTheCompassIntoEightSectors() {
		// Sectors are 45 degrees wide with edges between 22/23, 67/68 and so on; North covers 0-22
		// and 338 upward, so 400 is North, while -1 falls in the northwest sector.
		int[] degrees = { 0, 22, 23, 67, 68, 112, 113, 157, 158, 202, 203, 247, 248, 292, 293, 337, 338, 400, -1 };
		int[] names = { R.string.course_N, R.string.course_N, R.string.course_EN, R.string.course_EN,
				R.string.course_E, R.string.course_E, R.string.course_ES, R.string.course_ES, R.string.course_S,
				R.string.course_S, R.string.course_WS, R.string.course_WS, R.string.course_W, R.string.course_W,
				R.string.course_WN, R.string.course_WN, R.string.course_N, R.string.course_N, R.string.course_WN };
		for (int i = 0; i < degrees.length; i++)
			assertEquals("course " + degrees[i], names[i], LocateActivity.returnCourse(degrees[i]));
	}

	@Test
	public void locateTabAsksForRenewalOnceTheServiceHasExpired() throws Exception {
		MainActivity m = openMain();
		AlertDialog controlTabs = ShadowAlertDialog.getLatestAlertDialog();
		m.getTabHost().setCurrentTabByTag("tab_position");
		// Opening the Locate tab raises a new dialog, distinct from the Control tab's, with the
		// renewal message, because the seeded expiry has passed.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(controlTabs, prompt);
		assertEquals(m.getString(R.string.owe_tips), shadowOf(prompt).getMessage().toString());
		// status 4 reads as the poll's redraw of the popup reads it
		LocateActivity locate = (LocateActivity) m.getLocalActivityManager().getActivity("tab_position");
		ItemizedOverlay<?> items = find(locate, R.id.mapView, ItemizedOverlay.class);
		waitFor(() -> items.size() == 1);
		items.tap(0);
		// The expired device's status 4 is read as Service expired in the popup the poll redraws.
		assertTrue(popup(locate), popup(locate).startsWith("Blue sedan   Service expired   GPS\n"));
		main.pause();
	}
}
