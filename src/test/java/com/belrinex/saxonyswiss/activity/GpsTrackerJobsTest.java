/*
 * Drives the GPS tracker screen through the real services under Robolectric. The screen's service
 * starts are recorded, and runTrackerStart runs each one against a single GeoTrackerService kept
 * in geo. fix feeds locations through the shadow LocationManager, so the service appends them to
 * the track file, and the tests then check the map polyline and the counter text. The tests cover
 * recording and uploading to the stub server, pause, resume with new sampling, reset, and the send
 * checks for login, title and an expired session. The stub server is stopped after each test.
 */
package com.belrinex.saxonyswiss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.services.GeoTrackerService;
import com.belrinex.saxonyswiss.services.PostDataService;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerJobsTest {

	/**
	 * The current tracker screen; one test replaces it with a rebuilt one.
	 */
	private GPSTrackerActivity tracker;
	/**
	 * Null until the first runTrackerStart; later starts go to this same instance.
	 */
	private ServiceController<GeoTrackerService> geo;

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void recordsThreeFixesDrawsThemAndSendsThemToTheServer() throws Exception {
		MainActivity main = AppRun.start().get();
		// Sending needs a valid stored session, so the test logs in and waits until it is stored.
		main.onCTLoginProcess("anna", "anna123");
		AppRun.until("logged in", () -> CommonUtils.isSessionValid(CommonUtils.restoreCTSession(main)));
		openTracker(main);

		// With 1 m and 1 s sampling, every simulated location is recorded.
		setSampling(1, 1);
		assertEquals("Abtastrate - 1 m", text(R.id.seekbarDistanceValue));
		tracker.findViewById(R.id.tgbt_service).performClick();
		assertEquals(tracker.getString(R.string.service_start), ShadowToast.getTextOfLatestToast());
		runTrackerStart();

		// Three locations ten seconds apart give one polyline of three points and a counter of 3.
		fix(50.9580, 14.0810, 0);
		fix(50.9598, 14.0842, 10);
		fix(50.9620, 14.0860, 20);
		List<Polyline> lines = map().getPolylines();
		assertEquals(1, lines.size());
		assertEquals(3, lines.get(0).getPoints().size());
		assertEquals(50.9598, lines.get(0).getPoints().get(1).latitude, 1e-9);
		assertEquals(tracker.getString(R.string.tv_trailservice_debugdata) + " : 3", text(R.id.debugtext));

		((EditText) tracker.findViewById(R.id.tracktitle_label)).setText("Amselgrund");
		tracker.findViewById(R.id.bt_send).performClick();
		// Pressing send stops the recorder first; destroying it removes its GPS listener before
		// the upload starts.
		Intent stopped = shadowOf(tracker).getNextStoppedService();
		assertEquals(GeoTrackerService.class.getName(), stopped.getComponent().getClassName());
		geo.destroy();
		Intent post = shadowOf(tracker).getNextStartedService();
		assertEquals(PostDataService.class.getName(), post.getComponent().getClassName());
		Robolectric.buildService(PostDataService.class, post).create().startCommand(0, 1);
		// The stub server's stored upload is read back as JSON holding the title and the track in
		// recorded order.
		AppRun.until("the track is stored", () -> StubServer.uploads().size() == 1);
		JSONObject upload = new JSONObject(StubServer.uploads().get(0));
		assertEquals("Amselgrund", upload.getString("title"));
		JSONArray track = upload.getJSONArray("track");
		assertEquals(3, track.length());
		assertEquals(50.962, track.getJSONObject(2).getDouble("latitude"), 1e-9);
		AppRun.until("the outcome is shown", () -> "Der Track wurde gesendet.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pauseKeepsTheTrackResumeChangesTheSamplingResetEmptiesIt() {
		openTracker(AppRun.start().get());
		// Reset while nothing records only toasts that the service is not running.
		tracker.findViewById(R.id.bt_reset).performClick();
		assertEquals(tracker.getString(R.string.service_dont_run), ShadowToast.getTextOfLatestToast());

		setSampling(1, 1);
		tracker.findViewById(R.id.tgbt_service).performClick();
		runTrackerStart();
		fix(50.9580, 14.0810, 0);
		fix(50.9598, 14.0842, 10);

		tracker.findViewById(R.id.tgbt_pause).performClick();
		assertEquals(tracker.getString(R.string.service_pause_on), ShadowToast.getTextOfLatestToast());
		// Pause is a service start too; afterwards no GPS request remains, so the next location is
		// not recorded and the line keeps 2 points.
		runTrackerStart();
		assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		fix(50.9620, 14.0860, 20);
		assertEquals(2, map().getPolylines().get(0).getPoints().size());

		// Resuming takes the new sampling: 90 s becomes a 90000 ms interval and 20 m the minimum
		// distance, while the track keeps its 2 points.
		setSampling(20, 90);
		assertEquals("Abtastrate - 90s (ca. 1 Minute)", text(R.id.seekbarTimeValue));
		tracker.findViewById(R.id.tgbt_pause).performClick();
		assertEquals(tracker.getString(R.string.service_pause_off), ShadowToast.getTextOfLatestToast());
		runTrackerStart();
		LocationRequest request = gps().getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(90000, request.getIntervalMillis());
		assertEquals(20f, request.getMinUpdateDistanceMeters(), 0f);
		assertEquals(tracker.getString(R.string.tv_trailservice_debugdata) + " : 2", text(R.id.debugtext));

		tracker.findViewById(R.id.bt_reset).performClick();
		assertEquals(tracker.getString(R.string.service_reset), ShadowToast.getTextOfLatestToast());
		runTrackerStart();
		// Reset empties the track file, so the line has no points until the next location adds
		// one.
		assertEquals(0, map().getPolylines().get(0).getPoints().size());
		assertEquals(tracker.getString(R.string.tv_trailservice_debugdata) + " : 0", text(R.id.debugtext));
		fix(50.9641, 14.0830, 200);
		assertEquals(1, map().getPolylines().get(0).getPoints().size());

		// a new screen, as after a restart, stops the service that the earlier one started
		tracker = Robolectric.buildActivity(GPSTrackerActivity.class, tracker.getIntent()).setup().get();
		// The service is still listed as running, so the new screen's toggle starts checked and a
		// click stops the service.
		assertTrue(((CompoundButton) tracker.findViewById(R.id.tgbt_service)).isChecked());
		tracker.findViewById(R.id.tgbt_service).performClick();
		assertEquals(tracker.getString(R.string.service_stop), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(tracker).getNextStoppedService());
		geo.destroy();
		assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void sendNeedsALoginAndATitleAndShowsWhatTheServerAnswers() {
		MainActivity main = AppRun.start().get();
		openTracker(main);
		// Without a login the send is refused before any service starts.
		tracker.findViewById(R.id.bt_send).performClick();
		assertEquals(tracker.getString(R.string.noLoginCT), ShadowToast.getTextOfLatestToast());

		main.onCTLoginProcess("ben", "ben123");
		AppRun.until("logged in", () -> CommonUtils.isSessionValid(CommonUtils.restoreCTSession(main)));
		tracker.findViewById(R.id.tgbt_service).performClick();
		runTrackerStart();
		// A recording runs but the title is empty: the send is refused and the recorder is not
		// stopped.
		tracker.findViewById(R.id.bt_send).performClick();
		assertEquals(tracker.getString(R.string.empty_track_title), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tracker).getNextStoppedService());

		// the server forgets its sessions on a restart, so the stored one has expired
		StubServer.stop();
		StubServer.start();
		((EditText) tracker.findViewById(R.id.tracktitle_label)).setText("Kurz");
		tracker.findViewById(R.id.bt_send).performClick();
		// The post goes to the restarted server; its refusal message follows the failure text, and
		// nothing is stored.
		Robolectric.buildService(PostDataService.class, shadowOf(tracker).getNextStartedService()).create().startCommand(0, 1);
		AppRun.until("the refusal is shown", () -> ShadowToast.getTextOfLatestToast().startsWith("Der Track konnte nicht gesendet werden. Keine gültige Sitzung"));
		assertTrue(StubServer.uploads().isEmpty());
	}

	private void openTracker(MainActivity main) {
		// The tracker opens from the trails screen's add-track item, and the started activity is
		// built here as the host would build it.
		AppRun.menu(main, R.id.bt_navi_trails);
		shadowOf(main).clickMenuItem(R.id.menu_add_track);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GPSTrackerActivity.class.getName(), intent.getComponent().getClassName());
		tracker = Robolectric.buildActivity(GPSTrackerActivity.class, intent).setup().get();
	}

	/**
	 * setProgress calls the bars' change listeners, which set the labels the tests read.
	 */
	private void setSampling(int metres, int seconds) {
		((SeekBar) tracker.findViewById(R.id.seekbarDistance)).setProgress(metres);
		((SeekBar) tracker.findViewById(R.id.seekBarTime)).setProgress(seconds);
	}

	/** Runs the tracker's recorded service start as the host would and lists the service as running. */
	private void runTrackerStart() {
		Intent intent = shadowOf(tracker).getNextStartedService();
		assertNotNull(intent);
		// Only the first start creates the service and lists it as running in the ActivityManager
		// shadow; later starts reach the same instance, like repeated startService calls.
		if (geo == null) {
			geo = Robolectric.buildService(GeoTrackerService.class, intent).create();
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(tracker, GeoTrackerService.class);
			ShadowActivityManager am = shadowOf((ActivityManager) tracker.getSystemService(Context.ACTIVITY_SERVICE));
			am.setServices(Collections.singletonList(info));
		}
		// withIntent makes startCommand receive this start's config.
		geo.withIntent(intent).startCommand(0, 1);
		// Idling delivers the broadcast sent by the command.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double lat, double lon, int seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Wall-clock time and elapsed realtime advance by the same seconds, so each location is
		// later than the one before.
		l.setTime(1400000000000L + seconds * 1000L);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1000000000L);
		// Delivered only to registered listeners; while paused it reaches no one.
		gps().simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowLocationManager gps() {
		return shadowOf((LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE));
	}

	private GoogleMap map() {
		// The polylines are read from the map of the screen's map fragment.
		return ((SupportMapFragment) tracker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private String text(int id) {
		return ((TextView) tracker.findViewById(id)).getText().toString();
	}
}
