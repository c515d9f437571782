/*
 * Robolectric tests that start MainActivity through AppRun and check the event month pages and
 * event details, the trail list, detail and map, and the favourites pager. Expected values come
 * either from the same CTMajorEventHolder data the screens read or from events built here from
 * JSON. Navigation goes through the navigation menu, menu items, list clicks or switchContent.
 * Each such step commits a fragment transaction, so the main looper is idled before the helpers
 * read the fragment now in content_frame. StubServer is stopped after every test.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.GPSTrackerActivity;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 12: events (month pages, detail), trails (list, detail, map), favourites. */
@RunWith(RobolectricTestRunner.class)
public class EventTrailFavoriteJobsTest {

	/**
	 * StubServer is static, so stopping it after each test keeps a server from one test running
	 * into the next.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void eventsShowTwelveMonthPagesAndTheTappedEventsDetail() {
		// The expected titles come from the holder the event screen reads, so the month check
		// follows the loaded data rather than a fixed list.
		MainActivity activity = AppRun.start().get();
		ArrayList<CTEvent> all = CTMajorEventHolder.getInstance().getMajorEvent(activity).getEvents();
		AppRun.menu(activity, R.id.bt_navi_events);

		ViewPager pager = (ViewPager) content(activity).getView().findViewById(R.id.viewpager);
		// Pages start at the current month, so the loop advances a Calendar from today by one
		// month per page.
		assertEquals(12, pager.getAdapter().getCount());
		Calendar month = Calendar.getInstance();
		for (int page = 0; page < 12; page++) {
			// The "yyyy-MM" prefix picks each page's expected events; for example, a startDate of
			// "2030-03-01" belongs only to the page whose month formats as "2030-03".
			String yearMonth = new SimpleDateFormat("yyyy-MM").format(month.getTime());
			assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.GERMAN).format(month.getTime()),
					pager.getAdapter().getPageTitle(page));
			pager.setCurrentItem(page, false);
			// instantiateItem returns the page's fragment as an Object, and list() casts it and
			// finds its android.R.id.list.
			ListView list = list(pager.getAdapter().instantiateItem(pager, page));
			ArrayList<String> expected = new ArrayList<String>();
			for (CTEvent event : all) {
				if (event.getStartDate().startsWith(yearMonth)) {
					expected.add(event.getTitle());
				}
			}
			// Filtering is asynchronous, so the test waits for the count. The check below then
			// tests membership by title only and leaves row order unchecked.
			AppRun.until("page " + page + " is filtered", () -> list.getCount() == expected.size());
			for (int row = 0; row < list.getCount(); row++) {
				assertTrue(expected.contains(((CTEvent) list.getItemAtPosition(row)).getTitle()));
			}
			month.add(Calendar.MONTH, 1);
		}

		pager.setCurrentItem(0, false);
		ListView first = list(pager.getAdapter().instantiateItem(pager, 0));
		shadowOf(first).performItemClick(0);
		// Idling the main looper commits the detail fragment's transaction before content() reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		View detail = content(activity).getView();
		assertTrue(content(activity) instanceof EventDetailFragment);
		assertEquals("Sonnenaufgang an der Bastei", text(detail, R.id.title));
		assertEquals("Geführte Frühwanderung zur Basteibrücke", text(detail, R.id.teaser));
		assertEquals("Geführte Frühwanderung zur Basteibrücke. Anmeldung nicht nötig.", text(detail, R.id.description));
		// The expected date is the day the test runs, so the first event of the current month's
		// page has to start today.
		assertEquals("Datum: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(detail, R.id.eventdate));
		assertEquals("Zeit: 05:30 - 08:00", text(detail, R.id.eventtime));
		assertEquals("Berggasthof Basteiblick", text(detail, R.id.location));
		// The star shows only for favourites, and this event has not been added.
		assertFalse(detail.findViewById(R.id.favstar).isShown());
	}

	@Test
	public void eventDetailKeepsAFavouriteAndHandsTheEventToTheCalendar() {
		MainActivity activity = AppRun.start().get();
		// event() looks the event up by id in the loaded data and fails the test if it is absent.
		CTEvent event = event(activity, 1);
		activity.switchContent(EventDetailFragment.newInstance(event));
		shadowOf(Looper.getMainLooper()).idle();
		View star = content(activity).getView().findViewById(R.id.favstar);
		// This is a separate FavoriteManager from the fragment's, so the isFavorite checks below
		// see only what the fragment has stored.
		FavoriteManager favorites = FavoriteManager.newInstance(activity);

		shadowOf(activity).clickMenuItem(R.id.menu_fav_add);
		assertEquals(activity.getString(R.string.event_fav_is_added), ShadowToast.getTextOfLatestToast());
		assertTrue(star.isShown());
		assertTrue(favorites.isFavorite(event));
		// Adding the same event a second time gives the "not added" toast, so a duplicate
		// favourite is refused. The star click then removes the event.
		shadowOf(activity).clickMenuItem(R.id.menu_fav_add);
		assertEquals(activity.getString(R.string.event_fav_is_not_added), ShadowToast.getTextOfLatestToast());
		star.performClick();
		assertFalse(star.isShown());
		assertFalse(favorites.isFavorite(event));

		shadowOf(activity).clickMenuItem(R.id.menu_add_to_cal);
		// The calendar menu item starts an ACTION_EDIT intent for an event item.
		// getNextStartedActivity takes it off the activity's queue.
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		// The begin time is today at 05:30:00.000, which matches "Zeit: 05:30 - 08:00". Seconds
		// and milliseconds are zeroed because getLongExtra is compared to the exact millisecond.
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 5);
		begin.set(Calendar.MINUTE, 30);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		assertEquals(begin.getTimeInMillis(), calendar.getLongExtra("beginTime", 0));
		assertEquals("Sonnenaufgang an der Bastei", calendar.getStringExtra("title"));
		assertEquals("Geführte Frühwanderung zur Basteibrücke. Anmeldung nicht nötig.", calendar.getStringExtra("description"));
		assertEquals("Berggasthof Basteiblick", calendar.getStringExtra("eventLocation"));
	}

	@Test
	public void eventDetailOpensItsLocationAndMapOrSaysTheLocationIsMissing() {
		MainActivity activity = AppRun.start().get();
		activity.switchContent(EventDetailFragment.newInstance(event(activity, 2)));
		shadowOf(Looper.getMainLooper()).idle();
		// Event 2 names a location that exists, so the button opens that location's details with
		// the location passed as the "location" parcelable argument.
		content(activity).getView().findViewById(R.id.btn_toLocation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof LocationDetailsPagerFragment);
		assertEquals("Festung Königstein", ((CTLocation) content(activity).getArguments().getParcelable("location")).getTitle());

		// Going back returns to the event detail, so the map menu item below is the event screen's
		// own.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.menu_switch_to_map);
		shadowOf(Looper.getMainLooper()).idle();
		NearLocationsMapFragment map = (NearLocationsMapFragment) content(activity);
		List<Marker> markers = map.getMap().getMarkers();
		// The map shows exactly one marker, and the camera is centred on the location's
		// coordinates to within 1e-6 degrees.
		assertEquals(1, markers.size());
		assertEquals("Festung Königstein Museum und Aussicht", markers.get(0).getTitle());
		assertEquals(50.919, map.getMap().getCameraPosition().target.latitude, 1e-6);
		assertEquals(14.0716, map.getMap().getCameraPosition().target.longitude, 1e-6);

		// Event 8 names a location that has no match. Both the button and the map menu show a
		// toast, and the screen stays on the event detail.
		activity.switchContent(EventDetailFragment.newInstance(event(activity, 8)));
		shadowOf(Looper.getMainLooper()).idle();
		View detail = content(activity).getView();
		assertEquals("Alte Mühle Porschdorf", text(detail, R.id.location));
		detail.findViewById(R.id.btn_toLocation).performClick();
		assertEquals("Zugehörige Location wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
		// Clearing the recorded toasts makes the next check prove that the map menu shows its own
		// toast, not the one left from the button.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.menu_switch_to_map);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Zugehörige Location wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
		assertTrue(content(activity) instanceof EventDetailFragment);

		activity.switchContent(EventDetailFragment.newInstance(event(activity, 3)));
		shadowOf(Looper.getMainLooper()).idle();
		// For event 3 the location text is INVISIBLE rather than GONE, so it keeps its space in
		// the layout.
		assertEquals(View.INVISIBLE, content(activity).getView().findViewById(R.id.location).getVisibility());
	}

	@Test
	public void aMonthPageKeepsTheEventsOfItsMonthAndYearOnly() throws Exception {
		MainActivity activity = AppRun.start().get();
		// The starts sit around the edges of March 2030: the last minute of February, the first
		// moment of April, and March of 2029 and 2031. Only 2030-03-01 and 2030-03-31 may remain,
		// in that order.
		String[][] starts = { { "2030-02-28", "23:59:00" }, { "2030-03-31", "23:59:00" }, { "2031-03-15", "10:00:00" },
				{ "2030-03-01", "00:00:00" }, { "2030-04-01", "00:00:00" }, { "2029-03-20", "12:00:00" } };
		ListView list = monthPage(activity, Calendar.MARCH, starts);
		// The wait ends once the list holds fewer than all six events, that is, once the month
		// filter has run.
		AppRun.until("the month filter is done", () -> list.getCount() < starts.length);
		assertEquals(2, list.getCount());
		assertEquals("2030-03-01", ((CTEvent) list.getItemAtPosition(0)).getStartDate());
		assertEquals("2030-03-31", ((CTEvent) list.getItemAtPosition(1)).getStartDate());

		// May 2030 has none of these events, so the page shows its empty view with the empty-list
		// text.
		ListView empty = monthPage(activity, Calendar.MAY, starts);
		AppRun.until("the empty text is shown", () -> empty.getEmptyView().isShown());
		assertEquals(activity.getString(R.string.empty_event_list), text(empty.getEmptyView(), R.id.empty_list_text));
	}

	@Test
	public void aRecreatedMonthPageKeepsItsEvents() throws Exception {
		ActivityController<MainActivity> run = AppRun.start();
		monthPage(run.get(), Calendar.MARCH, new String[][] { { "2030-03-01", "10:00:00" }, { "2030-04-01", "10:00:00" } });
		// After recreation, the restored page must still hold only the March event of the two
		// given, so the passed events and the month outlive the activity.
		MainActivity activity = AppRun.recreate(run);
		ListView list = (ListView) content(activity).getView().findViewById(android.R.id.list);
		AppRun.until("the month's event", () -> list.getCount() == 1);
	}

	/** Opens an event list page of the given month of 2030 with events starting at the given dates and times. */
	private static ListView monthPage(MainActivity activity, int month, String[][] starts) throws Exception {
		// Built events get ids 1..n and titles "E0".."En-1", with only a start date and time set.
		ArrayList<CTEvent> events = new ArrayList<CTEvent>();
		for (int i = 0; i < starts.length; i++) {
			events.add(new CTEvent(new JSONObject().put("id", i + 1).put("title", "E" + i).put("startDate", starts[i][0])
					.put("startTime", starts[i][1])));
		}
		Calendar calendar = Calendar.getInstance();
		// Day 15 lies safely inside any month, and the year is fixed at 2030 to match the start
		// dates used by the callers.
		calendar.set(2030, month, 15);
		activity.switchContent(EventListFragment.newInstance(calendar, events));
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) content(activity).getView().findViewById(android.R.id.list);
	}

	@Test
	public void trailsListTheToursAndShowDetailAndMap() {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_trails);
		ListView list = (ListView) content(activity).getView().findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		assertEquals("Malerweg: Rathen – Bastei", ((CTTour) list.getItemAtPosition(0)).getTitle());

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		View detail = content(activity).getView();
		assertEquals("Malerweg: Rathen – Bastei", text(detail, R.id.trail_title));
		assertEquals("Durch den Amselgrund hinauf zur Basteibrücke.", text(detail, R.id.trail_description));
		assertEquals("Länge der Tour: 11.5 km", text(detail, R.id.trail_distance));
		assertEquals("Schwierigkeitsgrad: mittel", text(detail, R.id.trail_difficulty));
		// Height values are shown as floats with one decimal, with no unit.
		assertEquals("Unterschied höchster zu niedrigster Punkt: 310.0", text(detail, R.id.trail_heightDifference));
		assertEquals("Gesamte Bergauf-Strecke: 540.0", text(detail, R.id.trail_totalscent));
		// Each linked location is followed by ",\n", including the last one.
		assertEquals("Kletterschule Rathen,\nBerggasthof Basteiblick an der Basteibrücke,\n", text(detail, R.id.tv_trail_locs));

		shadowOf(activity).clickMenuItem(R.id.menu_switch_to_map);
		shadowOf(Looper.getMainLooper()).idle();
		TrailMapFragment map = (TrailMapFragment) content(activity);
		List<Polyline> route = map.getMap().getPolylines();
		// The route is one polyline of six points, and there are two markers, matching the two
		// locations listed on the detail.
		assertEquals(1, route.size());
		assertEquals(6, route.get(0).getPoints().size());
		List<Marker> markers = map.getMap().getMarkers();
		assertEquals(2, markers.size());
		// laid out, the camera moves from the major event's place to the middle of the route
		AppRun.until("the camera is fitted to the route",
				() -> Math.abs(map.getMap().getCameraPosition().target.latitude - (50.958 + 50.9641) / 2) < 1e-6);
		// The latitude is waited for and the longitude is then checked once: (14.0733 + 14.086) /
		// 2 = 14.07965, the middle of the route's longitude span.
		assertEquals((14.0733 + 14.086) / 2, map.getMap().getCameraPosition().target.longitude, 1e-6);

		// The info window of the second marker opens the details of that marker's location.
		map.getMap().clickInfoWindow(markers.get(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Berggasthof Basteiblick", ((CTLocation) content(activity).getArguments().getParcelable("location")).getTitle());
	}

	@Test
	public void trailFavouritesLiveModeAndAddTrack() throws Exception {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_trails);
		shadowOf(activity).clickMenuItem(R.id.menu_add_track);
		// The add-track menu item starts GPSTrackerActivity, and the test checks only the
		// component class name.
		assertEquals(GPSTrackerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		CTTour tour = CTMajorEventHolder.getInstance().getMajorEvent(activity).getTours().get(1);
		FavoriteManager favorites = FavoriteManager.newInstance(activity);
		activity.switchContent(TrailDetailFragment.newInstance(tour));
		shadowOf(Looper.getMainLooper()).idle();
		View star = content(activity).getView().findViewById(R.id.favstar);
		// Tour 1 is not a favourite yet, so its star is hidden.
		assertFalse(star.isShown());
		shadowOf(activity).clickMenuItem(R.id.menu_fav_add);
		assertEquals(activity.getString(R.string.trail_fav_is_added), ShadowToast.getTextOfLatestToast());
		assertTrue(star.isShown());
		star.performClick();
		assertFalse(star.isShown());
		assertFalse(favorites.isFavorite(tour));

		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The sensors are registered before the map fragment is shown, so sensor() finds them
		// through getDefaultSensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		activity.switchContent(TrailMapFragment.newInstance(tour));
		shadowOf(Looper.getMainLooper()).idle();
		TrailMapFragment map = (TrailMapFragment) content(activity);
		// The map's own menu can add the favourite that the detail star just removed.
		shadowOf(activity).clickMenuItem(R.id.menu_fav_add);
		assertEquals(activity.getString(R.string.trail_fav_is_added), ShadowToast.getTextOfLatestToast());
		assertTrue(favorites.isFavorite(tour));

		shadowOf(activity).clickMenuItem(R.id.menu_livemode_on_off);
		// The device lies flat (gravity only on z) with the horizontal field along x. With live
		// mode on, the test expects the camera bearing to follow to 270 degrees, within one
		// degree.
		sensor(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sensor(sensors, Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
		assertEquals(270f, map.getMap().getCameraPosition().bearing, 1f);

		// a tour without coordinates gets a map without a route
		activity.switchContent(TrailMapFragment.newInstance(new CTTour(new JSONObject().put("id", 9).put("title", "Ohne Weg"))));
		shadowOf(Looper.getMainLooper()).idle();
		// The route-less tour still gets a map, just with an empty polyline list.
		assertTrue(((TrailMapFragment) content(activity)).getMap().getPolylines().isEmpty());
	}

	@Test
	public void favouritesListEventsLocationsAndTrailsAndDropRemovedOnes() {
		MainActivity activity = AppRun.start().get();
		FavoriteManager favorites = FavoriteManager.newInstance(activity);
		// One favourite is added of each kind: event 1, location 1 and tour 2. These give one row
		// per page.
		favorites.addFavorite(event(activity, 1));
		favorites.addFavorite(CTMajorEventHolder.getInstance().getMajorEvent(activity).getLocations().get(1));
		favorites.addFavorite(CTMajorEventHolder.getInstance().getMajorEvent(activity).getTours().get(2));
		AppRun.menu(activity, R.id.bt_navi_favourites);

		ViewPager pager = (ViewPager) content(activity).getView().findViewById(R.id.viewpager);
		// These are the per-page expectations. The trail detail is checked by its title view, and
		// the other two by the action bar title.
		String[] titles = { "Events", "Locations", "Touren" };
		Class<?>[] details = { EventDetailFragment.class, LocationDetailsPagerFragment.class, TrailDetailFragment.class };
		String[] names = { "Sonnenaufgang an der Bastei", "Festung Königstein", "Elberadweg Bad Schandau – Königstein" };
		for (int page = 0; page < 3; page++) {
			assertEquals(titles[page], pager.getAdapter().getPageTitle(page));
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = list(pager.getAdapter().instantiateItem(pager, page));
			assertEquals(1, list.getCount());
			shadowOf(list).performItemClick(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(details[page].isInstance(content(activity)));
			assertEquals(names[page], page == 2 ? text(content(activity).getView(), R.id.trail_title)
					: activity.getSupportActionBar().getTitle());
			if (page == 0) {
				// On the events page the star is clicked to remove the event, so after the loop
				// the events page must be empty.
				content(activity).getView().findViewById(R.id.favstar).performClick();
			}
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			// Going back rebuilds the favourites screen's view, so the pager is looked up again
			// before the next page.
			pager = (ViewPager) content(activity).getView().findViewById(R.id.viewpager);
		}
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list(pager.getAdapter().instantiateItem(pager, 0)).getCount());
	}

	private static void sensor(SensorManager sensors, int type, float... values) {
		// This builds an event for the default sensor of the given type with the given values and
		// delivers it to every listener registered with the shadow manager.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
	}

	private static Fragment content(MainActivity activity) {
		// The screen under test is whatever fragment currently sits in content_frame.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static CTEvent event(MainActivity activity, int id) {
		for (CTEvent event : CTMajorEventHolder.getInstance().getMajorEvent(activity).getEvents()) {
			if (event.getId() == id) {
				return event;
			}
		}
		// An unknown id fails with an AssertionError that names the id, rather than returning
		// null.
		throw new AssertionError("no event " + id);
	}

	private static ListView list(Object page) {
		// The page comes in as an Object from instantiateItem, so it is cast to Fragment before
		// its list is looked up.
		return (ListView) ((Fragment) page).getView().findViewById(android.R.id.list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
