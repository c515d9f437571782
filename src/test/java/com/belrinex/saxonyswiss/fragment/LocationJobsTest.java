/*
 * Robolectric tests drive MainActivity through the locations screens against a stub server that is
 * stopped after each test. They cover the category list, the location list and its search, the
 * category filter dialog, the map with its markers, search and compass bearing, and adding a
 * location. The category choice travels as a bit mask in the "Citymap:Categories" preferences,
 * which `mask` reads back. Most checks poll with `AppRun.until`, because lists, filters and
 * markers fill in asynchronously. The last two tests call `LocationListAdapter` and the
 * `CommonUtils` category-bit helpers directly, after `categories()` has loaded twelve categories
 * keyed by single bits.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.GeocoderAnswering;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.adapter.LocationListAdapter;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	/**
	 * Titles in the order the list shows them once "Alle" is chosen. `indexOf` on this list gives
	 * the row positions that `click` and `getView` use.
	 */
	private static final List<String> ALL = Arrays.asList("Berggasthof Basteiblick", "Festung Königstein", "Kletterschule Rathen",
			"Elbe-Apotheke", "Therme am Kurpark", "Bahnhof Bad Schandau", "Weinstube am Markt", "Gipfelglück Outdoor",
			"Nationalparkhaus", "Gäste-Hotline Sächsische Schweiz");
	/**
	 * The toast shown when a search finds nothing. Each test that expects it also checks that the
	 * previous result stays on screen.
	 */
	private static final String NO_MATCH = "Keine passenden Suchergebnisse gefunden";

	@After
	public void stopServer() {
		// Some tests stop the server themselves; each test starts from a stopped server.
		StubServer.stop();
	}

	@Test
	public void aCategoryStoresItsMaskAndListsItsLocationsAndAlleListsAll() {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_locations);
		ListView categories = list(activity);
		// Thirteen rows: "Alle" at row 0, then one row per category.
		assertEquals(13, categories.getCount());
		assertEquals("Alle", text(categories, 0, R.id.tv_category_name));
		assertEquals("Essen & Trinken", text(categories, 2, R.id.tv_category_name));

		click(categories, 2);
		assertTrue(content(activity) instanceof LocationsListFragment);
		// Picking a category stores its bit as the mask. Row 2 stores 2, and row 1 (Sport) stores
		// 1 in the map test, so row n stores 1 << (n - 1).
		assertEquals(2, mask(activity));
		shows(activity, "Berggasthof Basteiblick", "Weinstube am Markt");

		AppRun.menu(activity, R.id.bt_navi_locations);
		click(list(activity), 0);
		// "Alle" stores all twelve category bits: 2^12 - 1 = 4095.
		assertEquals(4095, mask(activity));
		shows(activity, ALL.toArray(new String[0]));
	}

	@Test
	public void theListShowsRowsSearchesOpensDetailsAndSwitchesToTheMap() {
		MainActivity activity = openAllLocations(AppRun.start().get());
		ListView list = list(activity);
		// Therme am Kurpark: managed, rated 4.4 (shown in half stars), open 10:00-22:00 every day
		int therme = ALL.indexOf("Therme am Kurpark"), bahnhof = ALL.indexOf("Bahnhof Bad Schandau");
		// A null convertView makes the adapter build a fresh row, so each check reads a newly
		// bound view.
		View row = list.getAdapter().getView(therme, null, list);
		assertEquals(activity.getResources().getColor(R.color.managed_location), ((TextView) row.findViewById(R.id.tv_title)).getCurrentTextColor());
		assertEquals("Gesundheit, Urlaub", ((TextView) row.findViewById(R.id.tv_categories)).getText().toString());
		assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0.01f);
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, with both ends inclusive: 10:00 is 600 and 22:00 is 1320. For
		// example, 14:30 gives 870 and expects now_open. The expected text comes from the same
		// clock as the app's, so the test holds at any time of day.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		assertEquals(activity.getString(minute >= 600 && minute <= 1320 ? R.string.now_open : R.string.now_closed),
				((TextView) row.findViewById(R.id.tv_open)).getText().toString());
		row = list.getAdapter().getView(bahnhof, null, list);
		assertEquals(activity.getResources().getColor(R.color.unmanaged_location), ((TextView) row.findViewById(R.id.tv_title)).getCurrentTextColor());
		// An unmanaged location shows no opening state at all.
		assertEquals("", ((TextView) row.findViewById(R.id.tv_open)).getText().toString());

		// The search field is the action view of the options menu's search item. A query set
		// without submitting still filters the list.
		SearchView search = (SearchView) AppRun.optionsMenu(activity).findItem(R.id.search).getActionView();
		search.setQuery("KINO", false); // in the description only
		shows(activity, "Nationalparkhaus");
		search.setQuery("nirgendwo", false);
		// A query with no match does not empty the list; the last result stays on screen.
		AppRun.until("the no-match toast", () -> NO_MATCH.equals(ShadowToast.getTextOfLatestToast()));
		shows(activity, "Nationalparkhaus");
		// An empty query brings back all ten locations.
		search.setQuery("", false);
		shows(activity, ALL.toArray(new String[0]));

		click(list(activity), ALL.indexOf("Festung Königstein"));
		assertTrue(content(activity) instanceof LocationDetailsPagerFragment);
		assertEquals("Festung Königstein", activity.getSupportActionBar().getTitle());

		// Back removes the details pager, and the short settle lets the list come back before its
		// menu is used.
		activity.onBackPressed();
		AppRun.settle(50);
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_switch_to_map);
		// Ten locations give nine markers, so one location has no position and gets no marker.
		AppRun.until("a marker for each location with a position", () -> map(activity).getMarkers().size() == 9);
	}

	@Test
	public void theFilterDialogTogglesCategoriesAppliesOnOkAndSavesOnAnyClose() {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_locations);
		click(list(activity), 2); // Essen & Trinken
		shows(activity, "Berggasthof Basteiblick", "Weinstube am Markt");

		// The dialog's toggle buttons carry the category bits as their view ids; the `toggle`
		// helper relies on this.
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_filter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(toggle(dialog, 1).isChecked());
		assertTrue(toggle(dialog, 2).isChecked());
		toggle(dialog, 1).performClick(); // Sport on
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(50);
		assertFalse(dialog.isShowing());
		// OK applies the dialog, and the mask becomes 3 = Sport (1) | Essen & Trinken (2). The
		// list shows both categories in ALL order.
		assertEquals(3, mask(activity));
		shows(activity, "Berggasthof Basteiblick", "Kletterschule Rathen", "Weinstube am Markt", "Gipfelglück Outdoor");

		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_filter);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(toggle(dialog, 1).isChecked());
		toggle(dialog, 2).performClick(); // Essen & Trinken off, then closed without OK
		// Cancelling still saves the changed mask: 3 with bit 2 cleared gives 1. The list is not
		// refiltered, so the four rows stay.
		dialog.cancel();
		AppRun.settle(50);
		assertEquals(1, mask(activity));
		shows(activity, "Berggasthof Basteiblick", "Kletterschule Rathen", "Weinstube am Markt", "Gipfelglück Outdoor");

		// The map fragment filters by the saved mask (1), so it shows only Sport, not the four
		// rows of the list.
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_switch_to_map); // the map reads the saved mask
		AppRun.until("the Sport markers", () -> titles(map(activity).getMarkers()).equals(Arrays.asList("Kletterschule Rathen", "Gipfelglück Outdoor")));
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_filter);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// 1024 = 1 << 10 is the eleventh category bit. With OK the mask becomes 1 | 1024, and the
		// markers follow in ALL order.
		toggle(dialog, 1024).performClick(); // Verkehr on
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.until("the Sport and Verkehr markers", () -> titles(map(activity).getMarkers())
				.equals(Arrays.asList("Kletterschule Rathen", "Bahnhof Bad Schandau", "Gipfelglück Outdoor")));
	}

	@Test
	public void theMapShowsMarkersSearchesOpensDetailsTurnsWithTheCompassAndGoesBackToTheList() {
		MainActivity activity = AppRun.start().get();
		// Shadow sensors are added to the sensor manager before live mode is switched on, so the
		// map can register a listener for both kinds.
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		AppRun.menu(activity, R.id.bt_navi_locations);
		click(list(activity), 1); // Sport: Kletterschule Rathen, Gipfelglück Outdoor
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_switch_to_map);
		GoogleMap map = map(activity);
		AppRun.until("the markers of the category", () -> titles(map.getMarkers()).equals(Arrays.asList("Kletterschule Rathen", "Gipfelglück Outdoor")));
		// The camera starts on the position in `Const`, not on any of the markers.
		assertEquals(Const.LATITUDE_MAJOREVENT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(Const.LONGITUDE_MAJOREVENT, map.getCameraPosition().target.longitude, 1e-9);

		Menu menu = AppRun.optionsMenu(activity);
		SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		// A submitted query matches case-insensitively, so "rathen" finds Kletterschule Rathen.
		search.setQuery("rathen", true);
		AppRun.until("the search result", () -> titles(map.getMarkers()).equals(Arrays.asList("Kletterschule Rathen")));
		// A match outside the enabled categories counts as no match: the toast appears and the
		// markers stay as they were.
		search.setQuery("Festung", true); // not in an enabled category
		AppRun.until("the no-match toast", () -> NO_MATCH.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("Kletterschule Rathen"), titles(map.getMarkers()));

		// Live mode is the menu's checkable item; switching it on makes compass readings turn the
		// map.
		AppRun.select(activity, menu, R.id.menu_livemode_on_off);
		assertTrue(menu.findItem(R.id.menu_livemode_on_off).isChecked());
		// Gravity along +z only means the device lies flat.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 9.81f }).build());
		// lying flat with magnetic north along the device's -x axis: the device heads east
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { -20, 0, -40 }).build());
		assertEquals(90f, map.getCameraPosition().bearing, 1f);
		// The field (-0.7, 20) points north almost along +y. The heading is atan(0.7 / 20), about
		// 2 degrees, so the bearing follows to 2.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { -0.7f, 20, -40 }).build());
		assertEquals(2f, map.getCameraPosition().bearing, 1f);
		// jitter around north: 358 degrees is 4 degrees away, not 356
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { 0.7f, 20, -40 }).build());
		assertEquals(2f, map.getCameraPosition().bearing, 1f);

		// After the search only Kletterschule Rathen has a marker, so marker 0 opens its details.
		map.clickInfoWindow(map.getMarkers().get(0));
		AppRun.settle(50);
		assertTrue(content(activity) instanceof LocationDetailsPagerFragment);
		assertEquals("Kletterschule Rathen", activity.getSupportActionBar().getTitle());

		activity.onBackPressed();
		AppRun.settle(50);
		// Switching back to the list keeps the Sport category, so only its two locations show.
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_switch_to_list);
		assertTrue(content(activity) instanceof LocationsListFragment);
		shows(activity, "Kletterschule Rathen", "Gipfelglück Outdoor");
	}

	/**
	 * The GeocoderAnswering shadow stands in for the platform geocoder. It supplies the address
	 * that fills the dialog for the known position.
	 */
	@Test
	@Config(shadows = GeocoderAnswering.class)
	public void addALocationNeedsALoginThenSendsTheGeocodedAddressToTheService() throws Exception {
		MainActivity activity = AppRun.start().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.9601);
		here.setLongitude(14.0736);
		// A last known GPS position is set before the map opens, so the map has a position for the
		// new location.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		openAllLocations(activity);
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_switch_to_map);

		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_add_location);
		AppRun.until("the login hint", () -> "Bitte melde Dich erst an um die Funktion zu nutzen".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.settle(50);
		// Without a session, the add item shows only the login hint and opens no dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		activity.onCTLoginProcess("anna", "anna123");
		AppRun.until("the login", () -> CommonUtils.isSessionValid(CommonUtils.restoreCTSession(activity)));
		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_add_location);
		// With a valid session the dialog opens, its fields filled from the geocoder's answer for
		// the position.
		AppRun.until("the add-location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText title = (EditText) dialog.findViewById(R.id.newlocation_title);
		assertEquals("Felsenbühne Rathen", title.getText().toString());
		assertEquals("Amselgrund", ((EditText) dialog.findViewById(R.id.newlocation_street)).getText().toString());
		assertEquals("01824", ((EditText) dialog.findViewById(R.id.newlocation_zipcode)).getText().toString());
		assertEquals("Kurort Rathen", ((EditText) dialog.findViewById(R.id.newlocation_city)).getText().toString());
		// An empty title makes OK show the name hint instead of sending.
		title.setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.until("the name hint", () -> "Bitte gib einen Namen für die Location an".equals(ShadowToast.getTextOfLatestToast()));

		AppRun.select(activity, AppRun.optionsMenu(activity), R.id.menu_add_location);
		// Waits for a new dialog instance, which shows that the item opens a fresh dialog each
		// time.
		AppRun.until("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String success = activity.getString(R.string.add_location_success);
		AppRun.until("the service's answer", () -> success.equals(ShadowToast.getTextOfLatestToast()));
		JSONObject added = null;
		// Reads the stub service's event data back. The "\\A" delimiter makes Scanner return the
		// whole body as one token, and the new location is the last entry of the event's
		// "locations" array.
		try (InputStream in = new URL("http://www.service-host.example/service/service.php?cmd=getItemData&itemType=majorevent&itemId=1").openStream()) {
			JSONObject event = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("result").getJSONObject(0);
			added = event.getJSONArray("locations").getJSONObject(event.getJSONArray("locations").length() - 1);
		}
		assertEquals("Felsenbühne Rathen", added.getString("title"));
		assertEquals("Amselgrund", added.getString("street"));
		// The sent latitude is the last known position set above.
		assertEquals(50.9601, added.getDouble("lat"), 1e-9);
	}

	@Test
	public void addALocationBeforeThePositionIsKnownSaysSo() {
		// Logs in first, so that only the missing position can stand in the way.
		MainActivity activity = AppRun.start().get();
		activity.onCTLoginProcess("anna", "anna123");
		AppRun.until("the login", () -> CommonUtils.isSessionValid(CommonUtils.restoreCTSession(activity)));
		openAllLocations(activity);
		// The item is dispatched directly and only the pending fragment transaction is run, with
		// no settling. The map is attached while its location client is still connecting, so no
		// position is known yet.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppRun.optionsMenu(activity).findItem(R.id.menu_switch_to_map));
		activity.getSupportFragmentManager().executePendingTransactions(); // the location client is still connecting
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppRun.optionsMenu(activity).findItem(R.id.menu_add_location));
		// The toast appears at once, yet the dialog still opens. Sending from it ends in the
		// failure message.
		assertEquals(activity.getString(R.string.unable_to_locate_you), ShadowToast.getTextOfLatestToast());
		AppRun.until("the add-location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String failure = activity.getString(R.string.add_location_failure);
		AppRun.until("the failure message", () -> failure.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRecreatedMapKeepsItsLocations() {
		ActivityController<MainActivity> run = AppRun.start();
		openAllLocations(run.get());
		AppRun.select(run.get(), AppRun.optionsMenu(run.get()), R.id.menu_switch_to_map);
		// The activity is recreated, as on a configuration change, while the map is shown. The new
		// map still gets all nine markers.
		MainActivity activity = AppRun.recreate(run);
		AppRun.until("a marker for each location with a position", () -> map(activity).getMarkers().size() == 9);
	}

	@Test
	public void theAdapterFiltersByCategoryBitAndByTextWithinTheStoredMask() {
		// A plain Activity is enough as context for the adapter and for its preferences.
		Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		categories();
		LocationListAdapter adapter = new LocationListAdapter(context);
		// Alpha has bits 2 | 64 and a title extension, Beta has bit 1 and "alpha" only in its
		// description, Gamma has only 4096 (outside the twelve category bits), and Delta has no
		// bit.
		adapter.setLocations(new ArrayList<CTLocation>(Arrays.asList(location(1, "Alpha", "Hütte", null, 2 | 64),
				location(2, "Beta", null, "Die ALPHA-Wand", 1), location(3, "Gamma", null, null, 4096), location(4, "Delta", null, null, 0))));

		// The category filter takes the mask as a decimal string. Here 64 & 66 != 0, so only Alpha
		// matches.
		adapter.getFilter().filter("64"); // one of its bits is enough
		until(adapter, "Alpha");
		// 4095 & 66 and 4095 & 1 are nonzero, so Alpha and Beta match. For Gamma 4096 & 4095 = 0,
		// and Delta has 0.
		adapter.getFilter().filter("4095"); // an unknown bit and no bit never match
		until(adapter, "Alpha", "Beta");
		// A zero mask matches nothing.
		adapter.getFilter().filter("0");
		until(adapter);

		adapter.getTextFilter().filter("alpha"); // title or description, any case
		until(adapter, "Alpha", "Beta");
		// The title extension is searched too, and case is ignored for umlauts as well.
		adapter.getTextFilter().filter("hÜTTE");
		until(adapter, "Alpha");
		// Writes the mask straight into the preferences. The text filter reads the stored mask
		// when it runs, so from now on only bit 1 (Beta) can match.
		context.getSharedPreferences("Citymap:Categories", 0).edit().putInt("enabledCategoriesMask", 1).commit();
		adapter.getTextFilter().filter("alpha");
		until(adapter, "Beta");
		adapter.getTextFilter().filter("Hütte"); // only outside the mask: toast, list kept
		AppRun.until("the no-match toast", () -> NO_MATCH.equals(ShadowToast.getTextOfLatestToast()));
		until(adapter, "Beta");
	}

	@Test
	public void theCategoryBitHelpersFollowTheEventCategoriesAndRejectAnUnknownOne() {
		categories();
		// Twelve categories on bits 1..2048 give 4095.
		assertEquals(4095, CommonUtils.getBitMaskFullEnabledCategories());
		// The name stored as "Essen&Trinken" matches "essen & trinken", so the lookup ignores case
		// and the spaces around "&". Bit 2 is set in 2 | 8.
		assertTrue(CommonUtils.isCategorieEnabled("essen & trinken", 2 | 8));
		assertFalse(CommonUtils.isCategorieEnabled("Essen & Trinken", 8));
		// An unknown category is false even under the full mask.
		assertFalse(CommonUtils.isCategorieEnabled("Kino", 4095));
		// Setting an already set bit changes nothing (3 stays 3), and an unknown name gives -1
		// instead of a mask.
		assertEquals(3, CommonUtils.enableCategorie("Sport", 2));
		assertEquals(3, CommonUtils.enableCategorie("Sport", 3));
		assertEquals(-1, CommonUtils.enableCategorie("Kino", 2));
		// Clearing ignores case and is a no-op when the bit is already clear, so 2 stays 2.
		assertEquals(2, CommonUtils.disableCategorie("sport", 3));
		assertEquals(2, CommonUtils.disableCategorie("Sport", 2));
		assertEquals(-1, CommonUtils.disableCategorie("Kino", 3));
		// The set bits come back in ascending order, and 4096 is dropped because no category has
		// it.
		assertEquals(Arrays.asList(256, 2048), CommonUtils.getCategoryBits(256 | 2048 | 4096));
		assertEquals(Collections.emptyList(), CommonUtils.getCategoryBits(4096));
	}


	private static MainActivity openAllLocations(MainActivity activity) {
		// Row 0 is "Alle". The helper waits until all ten rows show, so callers start from the
		// full list.
		AppRun.menu(activity, R.id.bt_navi_locations);
		click(list(activity), 0);
		shows(activity, ALL.toArray(new String[0]));
		return activity;
	}

	private static void categories() {
		// Name i is stored under the key 1 << i: Sport 1, Essen&Trinken 2, and so on up to
		// Sonstiges 2048.
		String[] names = { "Sport", "Essen&Trinken", "Hobby", "Wissenschaft", "Veranstaltungen", "Gesundheit", "Urlaub",
				"Nachtleben", "Service", "Shopping", "Verkehr", "Sonstiges" };
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < names.length; i++)
				json.put(String.valueOf(1 << i), names[i]);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		// The bit helpers and the adapter's category filter work from the categories loaded here.
		CommonUtils.createCategoriesFromJSON(json);
	}

	private static CTLocation location(int id, String title, String extension, String description, int category) {
		try {
			// With org.json, putting a null value removes the key, so a null extension or
			// description leaves that field out of the JSON.
			return new CTLocation(new JSONObject().put("id", id).put("title", title).put("titleExtension", extension)
					.put("description", description).put("category", category));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static void until(LocationListAdapter adapter, String... titles) {
		// Adapter filters publish their results asynchronously, so the titles are polled instead
		// of checked once.
		AppRun.until("the adapter shows " + Arrays.toString(titles), () -> titles(adapter).equals(Arrays.asList(titles)));
	}

	private static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((CTLocation) adapter.getItem(i)).getTitle());
		return titles;
	}

	private static List<String> titles(List<Marker> markers) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : markers)
			titles.add(marker.getTitle());
		return titles;
	}

	/** Waits until the list on screen shows these titles, in this order. */
	private static void shows(MainActivity activity, String... titles) {
		// The content fragment's view or adapter may not exist yet while a fragment transaction is
		// pending, so those are checked before the rows are compared.
		AppRun.until("the list shows " + Arrays.toString(titles), () -> list(activity) != null && list(activity).getAdapter() != null
				&& Arrays.asList(titles).equals(rowTitles(list(activity))));
	}

	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(text(list, i, R.id.tv_title));
		return titles;
	}

	private static String text(ListView list, int position, int id) {
		// Binds a fresh row through the adapter instead of reading the ListView's children, so
		// rows work even when they are not laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static ListView list(MainActivity activity) {
		// Null until the fragment's view exists. Otherwise AppRun.first finds the first ListView
		// inside it.
		return content(activity).getView() == null ? null : AppRun.first(content(activity).getView(), ListView.class);
	}

	private static GoogleMap map(MainActivity activity) {
		// Only valid while the map fragment is the content; any other fragment fails the cast.
		return ((LocationsMapFragment) content(activity)).getMap();
	}

	private static int mask(MainActivity activity) {
		// -1 means no mask has been stored yet.
		return activity.getSharedPreferences("Citymap:Categories", 0).getInt("enabledCategoriesMask", -1);
	}

	private static void click(ListView list, int position) {
		// Clicks with a fresh row view, the position and its item id, then settles briefly so the
		// fragment switch or dialog it starts can run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppRun.settle(50);
	}

	private static ToggleButton toggle(AlertDialog dialog, int bit) {
		// Finds a toggle by its category bit, which serves as its view id.
		return (ToggleButton) dialog.findViewById(bit);
	}
}
