/*
 * Drives the app's near-locations list, the near-locations and near-offers maps and the location
 * updates behind them, against the stub service under Robolectric. Each test calls start() first,
 * which fills the shared activity and location manager fields that every helper reads. Positions
 * come in through fix(), which feeds a simulated GPS location into the shadow location manager and
 * then lets pending work run. The helpers content(), map() and markers() look at whatever fragment
 * currently fills the content frame, so a test checks its type before it reads the map.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SearchView;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.GeocoderAnswering;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NearJobsTest {

	/**
	 * Set by start(); every helper reads it, so no helper works before start() has run.
	 */
	private MainActivity a;
	private LocationManager lm;

	/**
	 * Runs after each test, pass or fail, so no stub service is left running into the next test.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void nearListLoadsManagedLocationsByPositionTogglesUnmanagedSearchesAndOpensTheMap() {
		start();
		// Mask 1 | 2 = 3 sets both bits, giving three managed rows here; a mask of 2 alone gives
		// two in the next test.
		NearLocationsListFragment list = nearList(1 | 2);
		final ListView rows = list.getListView();
		AppRun.until("the near list is in", () -> rows.getAdapter().getCount() == 3);
		assertEquals(List.of("Kletterschule Rathen", "Berggasthof Basteiblick", "Weinstube am Markt"), titles(rows));

		// Turning unmanaged locations on adds one row at index 2, and turning them off again takes
		// it back out.
		shadowOf(a).clickMenuItem(R.id.menu_unmanaged_on_off);
		AppRun.until("unmanaged ones are in", () -> rows.getAdapter().getCount() == 4);
		assertEquals("Gipfelglück Outdoor", ((CTLocation) rows.getAdapter().getItem(2)).getTitle());
		shadowOf(a).clickMenuItem(R.id.menu_unmanaged_on_off);
		AppRun.until("managed ones only again", () -> rows.getAdapter().getCount() == 3);

		((SearchView) AppRun.optionsMenu(a).findItem(R.id.search).getActionView()).setQuery("stube", false);
		AppRun.until("the search is applied", () -> rows.getAdapter().getCount() == 1);

		shadowOf(a).clickMenuItem(R.id.menu_switch_to_map);
		// The instanceof check comes first so that markers(), which casts the content to a map
		// fragment, is only reached once the map is shown.
		AppRun.until("the map has its marker", () -> content() instanceof NearLocationsMapFragment && markers().size() == 1);
		// The marker title is longer than the row title "Weinstube am Markt".
		assertEquals("Weinstube am Markt Pirna", markers().get(0).getTitle());
		assertEquals(50.958, map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	@Config(shadows = GeocoderAnswering.class)
	public void nearMapShowsEnabledCategoriesFollowsThePositionAddsALocationAndOpensDetails() throws Exception {
		start();
		a.onCTLoginProcess("anna", "anna123");
		AppRun.until("logged in", () -> "Du bist jetzt bei CITYPORTAL angemeldet".equals(ShadowToast.getTextOfLatestToast()));
		final ListView rows = nearList(2).getListView();
		AppRun.until("the near list is in", () -> rows.getAdapter().getCount() == 2);
		shadowOf(a).clickMenuItem(R.id.menu_switch_to_map);
		AppRun.until("the map has its markers", () -> content() instanceof NearLocationsMapFragment && markers().size() == 2);
		assertEquals(List.of("Berggasthof Basteiblick an der Basteibrücke", "Weinstube am Markt Pirna"), markerTitles());

		// Minute 3 is later than nearList's fix at minute 0; an earlier or equal time would be
		// ignored and the camera would not move.
		fix(50.93, 14.16, 3);
		assertEquals(50.93, map().getCameraPosition().target.latitude, 1e-9);

		shadowOf(a).clickMenuItem(R.id.menu_add_location);
		// settle(0) after the fragment exists lets the dialog show before the latest alert dialog
		// is read.
		AppRun.until("the add dialog is up", () -> a.getSupportFragmentManager().findFragmentByTag("AddLocationFragment") != null);
		AppRun.settle(0);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the GeocoderAnswering shadow in place, the city field comes up filled with "Kurort
		// Rathen" for the fix at 50.93, 14.16.
		assertEquals("Kurort Rathen", ((android.widget.EditText) dialog.findViewById(R.id.newlocation_city)).getText().toString());
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.until("the location is added", () -> a.getString(R.string.add_location_success).equals(ShadowToast.getTextOfLatestToast()));
		// Asks the stub service directly for the location nearest the fix, to prove the add
		// reached the service.
		String stored = get("getLocationsByCoord&lat=50.93&lon=14.16&limit=1");
		assertTrue(stored, stored.contains("\"title\":\"Felsenbühne Rathen\"") && stored.contains("\"lat\":50.93,"));

		map().clickInfoWindow(markers().get(1));
		AppRun.until("the details are up", () -> content() instanceof LocationDetailsPagerFragment);
		assertEquals("Weinstube am Markt", a.getSupportActionBar().getTitle());
	}

	@Test
	public void nearOffersMapMarksCouponAndDealLocationsOpensDetailsAndTurnsWithTheHeading() {
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		start();
		AppRun.menu(a, R.id.bt_navi_near_offers);
		// Before any fix the offers map is centred at 50.9167.
		assertEquals(50.9167, map().getCameraPosition().target.latitude, 1e-9);

		fix(50.958, 14.081, 0);
		AppRun.until("the offers are in", () -> markers().size() == 4);
		assertEquals(List.of("Kletterschule Rathen", "Berggasthof Basteiblick", "Elbe-Apotheke", "Weinstube am Markt"), markerTitles());
		assertEquals(50.958, map().getCameraPosition().target.latitude, 1e-9);
		final Marker first = markers().get(0);
		// The times must rise (minute 0, then 1) so that the second fix is taken and moves the
		// camera.
		fix(50.959, 14.081, 1);
		assertEquals(50.959, map().getCameraPosition().target.latitude, 1e-9);
		// The offers are loaded again after the second fix; the check is that marker 0 is a new
		// object, not only that there are four markers.
		AppRun.until("the offers are in again", () -> markers().size() == 4 && markers().get(0) != first);

		// Live mode is switched on before the sensor events so that they turn the map; with these
		// two readings the test expects a bearing of 90 degrees within 0.5.
		shadowOf(a).clickMenuItem(R.id.menu_livemode_on_off);
		shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.81f }).build());
		shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(mag, new float[] { -30, 0, -40 }).build());
		assertEquals(90, map().getCameraPosition().bearing, 0.5);

		map().clickInfoWindow(markers().get(2));
		AppRun.settle(0);
		assertEquals("Elbe-Apotheke", ShadowToast.getTextOfLatestToast());
		assertEquals("Elbe-Apotheke", a.getSupportActionBar().getTitle());
	}

	@Test
	public void updatesRunOnlyWhileTheListIsResumedAndAMapOpenedForOneLocationStaysOnIt() {
		// The controller is kept so the test can pause and resume the activity.
		org.robolectric.android.controller.ActivityController<MainActivity> run = start();
		AppRun.menu(a, R.id.bt_navi_near_locations);
		AppRun.settle(0);
		// One listener while the list is resumed, none after pause, and one again after resume.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		run.pause();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		run.resume();
		AppRun.settle(0);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

		final ListView rows = nearList(1 | 2).getListView();
		AppRun.until("the near list is in", () -> rows.getAdapter().getCount() == 3);
		rows.performItemClick(rows, 0, 0);
		AppRun.settle(0);
		shadowOf(a).clickMenuItem(R.id.menu_switch_to_map);
		AppRun.until("the one-location map", () -> content() instanceof NearLocationsMapFragment && markers().size() == 1);
		fix(50.93, 14.16, 3);
		// After row 0 is tapped, the map shows just that location, and it stays at 50.958 even
		// after the later fix at 50.93.
		assertEquals(50.958, map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void aMapOpenedAtAPositionWithoutLocationsCentresThere() {
		start();
		a.switchContent(new NearLocationsMapFragment(new com.google.android.gms.maps.model.LatLng(50.93, 14.16)));
		// settle(300) rather than 0 gives the map fragment time to set its camera.
		AppRun.settle(300);
		assertEquals(50.93, map().getCameraPosition().target.latitude, 1e-9);
		assertTrue(markers().isEmpty());
	}

	/**
	 * Fetches a stub service command over HTTP and returns the whole body decoded as UTF-8; the
	 * stream is closed even if reading fails.
	 */
	private static String get(String query) throws Exception {
		java.net.URL url = new java.net.URL("http://www.service-host.example/service/service.php?output=json&cmd=" + query);
		try (java.io.InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/**
	 * Opens the near list with the category mask stored, gives a fix at Rathen and waits for the
	 * service's answer (the list may show an earlier run's rows until then).
	 */
	private NearLocationsListFragment nearList(int mask) {
		// commit() writes the mask synchronously, so the fragment sees it when it loads.
		a.getSharedPreferences("Citymap:Categories", 0).edit().putInt("enabledCategoriesMask", mask).commit();
		// Only navigates when the list isn't already showing, so a second call reuses the same
		// fragment.
		if (!(content() instanceof NearLocationsListFragment))
			AppRun.menu(a, R.id.bt_navi_near_locations);
		// The fragment is taken after navigating, so the wait below watches the fragment that is
		// actually on screen.
		final NearLocationsListFragment list = (NearLocationsListFragment) content();
		fix(50.958, 14.081, 0);
		AppRun.until("the service answered", () -> list.getLocation() != null);
		return list;
	}

	/**
	 * Starts the app, keeps its activity and location manager in the fields, and returns the
	 * controller for lifecycle steps.
	 */
	private org.robolectric.android.controller.ActivityController<MainActivity> start() {
		org.robolectric.android.controller.ActivityController<MainActivity> run = AppRun.start();
		a = run.get();
		lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		return run;
	}

	/** A GPS fix, {@code minute} minutes after the first one (one no later than the last one taken is ignored). */
	private void fix(double lat, double lon, int minute) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		// For example minute 3 gives a time 180,000 ms after minute 0 and an elapsed realtime of
		// 13 minutes, 780,000,000,000 ns; both rise together with the minute.
		l.setTime(1700000000000L + TimeUnit.MINUTES.toMillis(minute));
		l.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(10 + minute));
		// settle(0) after the simulated fix lets the listeners and any reload run before the
		// caller asserts.
		shadowOf(lm).simulateLocation(l);
		AppRun.settle(0);
	}

	/**
	 * Returns whatever fragment fills the content frame, or null when none does.
	 */
	private Fragment content() {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private GoogleMap map() {
		// Throws ClassCastException if the content is not a map fragment.
		return ((com.google.android.gms.maps.SupportMapFragment) content()).getMap();
	}

	private List<Marker> markers() {
		return map().getMarkers();
	}

	private List<String> markerTitles() {
		List<String> titles = new ArrayList<String>();
		for (Marker m : markers())
			titles.add(m.getTitle());
		return titles;
	}

	/**
	 * Reads the titles from the adapter rather than from the row views, so it also covers rows
	 * that are not laid out.
	 */
	private static List<String> titles(ListView rows) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			titles.add(((CTLocation) rows.getAdapter().getItem(i)).getTitle());
		return titles;
	}
}
