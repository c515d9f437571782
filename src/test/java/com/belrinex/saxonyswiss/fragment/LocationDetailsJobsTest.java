/*
 * Robolectric tests of the location details screen: the tab pager and its indicator, the profile
 * tab, favourites and menu actions, and the list tabs filled from StubServer. They also cover the
 * web tabs, per-tab error toasts, the tab rules derived from a location's config, and state after
 * recreation. openDetails reaches a location by the navigation path and returns the
 * LocationDetailsPagerFragment. Loading is asynchronous, so the helpers select a tab first, let
 * the looper run with AppRun.settle, and wait with AppRun.until before reading a tab's view.
 * list() and tab() both select the tab they read, so their order matters when several tabs are
 * checked.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocatonConfig;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.model.CTPicture;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailsJobsTest {

	/**
	 * ALL_TABS is the full tab order when every service flag is on. Profil is always first.
	 */
	private static final List<String> ALL_TABS = Arrays.asList("Profil", "Events", "Blog", "Gutscheine", "Angebote",
			"Gewinnspiel", "Speisekarte", "Reservierung", "Panoramas", "Bilder", "Touren");

	/**
	 * StubServer is static, so it is stopped after every test, including ones that already stopped
	 * it.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void pagerShowsTheConfiguredTabsAndMovesWithItsIndicator() {
		MainActivity a = AppRun.start().get();
		// Location 1 is configured with every service, so it shows all eleven tabs.
		LocationDetailsPagerFragment f = openDetails(a, 1);
		assertEquals("Berggasthof Basteiblick", a.getSupportActionBar().getTitle());
		assertEquals(ALL_TABS, titles(f.adapter));

		ViewPager vp = pager(f);
		TitlePageIndicator indicator = (TitlePageIndicator) f.getView().findViewById(R.id.indicator);
		// A tap near the right edge of the indicator advances one page, and a tap near the left
		// edge goes back one. For example, from 5 a right tap gives 6 and a left tap at x=2
		// returns to 5.
		tap(indicator, indicator.getWidth() - 2, vp);
		assertEquals(1, vp.getCurrentItem());
		vp.setCurrentItem(5);
		// setCurrentItem(5) scrolls smoothly, so frames() completes the scroll before the next tap
		// reads the position.
		frames(vp);
		tap(indicator, indicator.getWidth() - 2, vp);
		assertEquals(6, vp.getCurrentItem());
		tap(indicator, 2, vp);
		assertEquals(5, vp.getCurrentItem());
	}

	@Test
	public void profileShowsTheLocationAndItsContacts() throws Exception {
		MainActivity a = AppRun.start().get();
		LocationDetailsPagerFragment f = openDetails(a, 1);
		View p = f.adapter.getItem(0).getView();
		CTLocation location = f.location;
		// The open-now text is computed before and after the view is read, so a minute boundary
		// crossed during the test still matches one of the two.
		String before = openNow(location.getOpeningTimes());

		assertEquals("Berggasthof Basteiblick an der Basteibrücke", text(p, R.id.locationTitle));
		assertEquals("Bastei 1\n01847 Lohmen", text(p, R.id.addressBlock));
		// A rating of 4.5 is compared with a tolerance of 0.01.
		assertEquals(4.5f, ((RatingBar) p.findViewById(R.id.ratingBar)).getRating(), 0.01);
		String shown = text(p, R.id.locationOpening);
		String after = openNow(location.getOpeningTimes());
		assertTrue(shown + " is neither " + before + " nor " + after, shown.equals(before) || shown.equals(after));
		assertEquals(Arrays.asList("Montag", "geschlossen"), texts(p.findViewById(R.id.timetable_monday)));
		assertEquals(Arrays.asList("Samstag", "09:00 - 20:00"), texts(p.findViewById(R.id.timetable_saturday)));
		ImageView image = (ImageView) p.findViewById(R.id.locationImage);
		// The drawable must hold the very bitmap AQuery cached for the location's image URL,
		// compared by identity, not just any loaded image.
		AppRun.until("the location's image is shown", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() == new AQuery(a).getCachedImage(location.getImage()));
		// A location that is not a favourite has its star GONE.
		assertEquals(View.GONE, p.findViewById(R.id.favstar).getVisibility());

		assertEquals("+49 35024 10001", text(p, R.id.contactBlockPhone));
		p.findViewById(R.id.contactBlockPhone).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI holds only the digits of the shown number, with the plus sign and spaces
		// dropped.
		assertEquals("tel:493502410001", dial.getDataString());

		assertEquals("info@basteiblick.example", text(p, R.id.contactBlockEmail));
		p.findViewById(R.id.contactBlockEmail).performClick();
		// The e-mail click starts an intent that wraps the ACTION_SEND intent in EXTRA_INTENT,
		// which is why the send intent is read from that extra.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("info@basteiblick.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A location with zip and city but no street, and an empty config, gives an address block
		// of "zip city" on one line.
		a.switchContent(LocationDetailsPagerFragment.newInstance(new CTLocation(new JSONObject().put("id", 11).put("title", "Ort")
				.put("zip", "01814").put("city", "Bad Schandau").put("config", new JSONObject())))); // no street
		AppRun.settle(100);
		assertEquals("01814 Bad Schandau", text(((LocationDetailsPagerFragment) content(a)).adapter.getItem(0).getView(), R.id.addressBlock));
	}

	@Test
	public void starOfAFavouriteRemovesIt() {
		MainActivity a = AppRun.start().get();
		FavoriteManager favorites = FavoriteManager.newInstance(a);
		CTLocation location = CTMajorEventHolder.getInstance().getMajorEvent(a).getLocations().get(0);
		favorites.addFavorite(location);
		LocationDetailsPagerFragment f = openDetails(a, location.getId());
		View star = f.adapter.getItem(0).getView().findViewById(R.id.favstar);
		assertEquals(View.VISIBLE, star.getVisibility());
		// For a stored favourite the star is visible and the add menu item is hidden. The star
		// click below reverses both.
		assertFalse(AppRun.optionsMenu(a).findItem(R.id.menu_fav_add).isVisible());

		star.performClick();
		assertEquals(View.GONE, star.getVisibility());
		assertFalse(favorites.isFavorite(location));
		assertTrue(AppRun.optionsMenu(a).findItem(R.id.menu_fav_add).isVisible());
	}

	@Test
	public void menuAddsAFavouriteWritesAMessageAndShowsTheMap() {
		MainActivity a = AppRun.start().get();
		LocationDetailsPagerFragment f = openDetails(a, 1);
		Menu menu = AppRun.optionsMenu(a);
		// AppRun.select acts on this menu object, so the menu item's visibility can be read from
		// it right after.
		AppRun.select(a, menu, R.id.menu_fav_add);
		assertEquals(a.getString(R.string.location_fav_is_added), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.findItem(R.id.menu_fav_add).isVisible());
		assertEquals(View.VISIBLE, f.adapter.getItem(0).getView().findViewById(R.id.favstar).getVisibility());
		assertTrue(FavoriteManager.newInstance(a).isFavorite(f.location));

		AppRun.select(a, menu, R.id.menu_add_message);
		AddBlogMessageFragment write = (AddBlogMessageFragment) content(a);
		// The message screen receives the location under the "ctlocation" argument key, not
		// "location".
		assertEquals(1, ((CTLocation) write.getArguments().getParcelable("ctlocation")).getId());

		// The pop returns to the details screen before its map menu item is used.
		a.getSupportFragmentManager().popBackStackImmediate();
		AppRun.settle(100);
		AppRun.select(a, AppRun.optionsMenu(a), R.id.menu_switch_to_map);
		GoogleMap map = ((NearLocationsMapFragment) content(a)).getMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals("Berggasthof Basteiblick an der Basteibrücke", map.getMarkers().get(0).getTitle());
		// The camera is centred exactly on the location. A simulated GPS fix elsewhere must leave
		// it there.
		assertEquals(new LatLng(50.9619, 14.0733), map.getCameraPosition().target);
		Location elsewhere = new Location(LocationManager.GPS_PROVIDER);
		elsewhere.setLatitude(51.05);
		elsewhere.setLongitude(13.74);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(elsewhere);
		AppRun.settle(100);
		assertEquals(new LatLng(50.9619, 14.0733), map.getCameraPosition().target);
	}

	@Test
	public void serviceTabsListTheLocationsItemsAndOpenThem() {
		MainActivity a = AppRun.start().get();
		LocationDetailsPagerFragment f = openDetails(a, 1);

		// Tab 1 lists the location's five events.
		AbsListView events = list(f, 1, 5);
		CTEvent first = (CTEvent) events.getItemAtPosition(0);
		assertEquals("Sonnenaufgang an der Bastei", first.getTitle());
		// Each later row must start after the first row, which checks only that the first event is
		// the earliest, not the full ordering.
		for (int i = 1; i < events.getCount(); i++)
			assertTrue(first.getCalendar().before(((CTEvent) events.getItemAtPosition(i)).getCalendar()));
		// The click passes a null view at position 0, which is enough to open the row's detail.
		events.performItemClick(null, 0, 0);
		AppRun.settle(100);
		assertTrue(content(a) instanceof EventDetailFragment);
		assertEquals("Sonnenaufgang an der Bastei", a.getSupportActionBar().getTitle());
		// back() reads the details fragment from content_frame again after the pop, so f is
		// reassigned.
		f = back(a);

		// Tab 2 holds three messages. Tapping one opens a dialog instead of a new screen.
		AbsListView blog = list(f, 2, 3);
		blog.performItemClick(null, 0, 0);
		AppRun.settle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Ben Richter", ((TextView) dialog.findViewById(R.id.username)).getText().toString());
		// The date text is trimmed because the view may carry whitespace around it.
		assertEquals("11.06.2025 12:05", ((TextView) dialog.findViewById(R.id.datetime)).getText().toString().trim());
		assertEquals("Mittags sehr voll, aber schnell bedient.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		ImageView photo = (ImageView) dialog.findViewById(R.id.image);
		AppRun.until("the message photo is loaded", () -> photo.getDrawable() != null);
		dialog.dismiss();

		// Tab 9 lists two galleries. Opening the first shows its three pictures in a grid.
		AbsListView galleries = list(f, 9, 2);
		galleries.performItemClick(null, 0, 0);
		AppRun.settle(100);
		PicturesListFragment pictures = (PicturesListFragment) content(a);
		AbsListView grid = (AbsListView) pictures.getView().findViewById(R.id.gridview);
		AppRun.until("the pictures are shown", () -> grid.getCount() == 3);
		// Tapping the second picture (position 1) opens the picture pager at item 1.
		grid.performItemClick(null, 1, 0);
		ViewPager picturePager = (ViewPager) pictures.getView().findViewById(R.id.pager);
		AppRun.settle(100);
		assertTrue(picturePager.isShown());
		assertEquals(1, picturePager.getCurrentItem());
		ImageView big = null;
		// This finds the pager page that holds the picture with id 12, the one expected at
		// position 1.
		for (Fragment page : pictures.getChildFragmentManager().getFragments())
			if (((CTPicture) page.getArguments().getParcelable("picture")).getId() == 12)
				big = (ImageView) page.getView().findViewById(R.id.image);
		// The page view is copied into a final local so the lambda below can use it.
		ImageView shownPicture = big;
		AppRun.until("the picture is shown", () -> shownPicture.getDrawable() != null);
		f = back(a);

		// Tab 10 lists the single tour linked to this location.
		AbsListView tours = list(f, 10, 1);
		tours.performItemClick(null, 0, 0);
		AppRun.settle(100);
		assertTrue(content(a) instanceof TrailDetailFragment);
		assertEquals("Malerweg: Rathen – Bastei", text(content(a).getView(), R.id.trail_title));
	}

	@Test
	public void aFailedRequestShowsEachTabsOwnError() {
		MainActivity a = AppRun.start().get();
		// The server is stopped after start, so the tab requests made below fail.
		StubServer.stop();
		LocationDetailsPagerFragment f = openDetails(a, 1);
		for (int tab : new int[] { 1, 2, 9, 10 })
			pager(f).setCurrentItem(tab);
		// showedToast searches every toast shown, not only the latest, so all four messages can be
		// checked together.
		AppRun.until("the four errors are shown", () -> ShadowToast.showedToast("Es konnte keine Events abgerufen werden.")
				&& ShadowToast.showedToast("Es konnte keine Location Messages abgerufen werden.")
				&& ShadowToast.showedToast("Es konnte keine Bilder Galerie abgerufen werden.")
				&& ShadowToast.showedToast("Es konnten keine Tourdaten abgerufen werden."));
	}

	@Test
	public void webTabsLoadTheirPageForThisLocation() throws Exception {
		MainActivity a = AppRun.start().get();
		LocationDetailsPagerFragment f = openDetails(a, 1);
		String[] pages = { "section=locationcoupons", "section=locationdeals", "section=locationraffles",
				"section=locationmenutable", "/locationbox/" };
		for (int tab = 3; tab <= 7; tab++) {
			pager(f).setCurrentItem(tab);
			AppRun.settle(50);
			String url = shadowOf(AppRun.first(f.adapter.getItem(tab).getView(), WebView.class)).getLastLoadedUrl();
			// The regex requires an id or locID parameter equal to exactly 1. For example,
			// "?id=1&x" and "&locID=1" match, while "id=10" does not.
			assertTrue(url, url.contains(pages[tab - 3]) && url.matches(".*[?&](id|locID)=1(&.*|$)"));
			// Each URL is fetched for real from the stub server. It must answer 200 with a page
			// that contains the location's name.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertTrue(url, new String(in.readAllBytes(), "UTF-8").contains("Berggasthof Basteiblick"));
			}
		}
	}

	@Test
	public void tabRulesFollowTheConfig() throws Exception {
		CTLocation location = new CTLocation(new JSONObject().put("id", 5).put("title", "Ort"));
		// An adapter built with a null FragmentManager is enough here, because only titles and
		// getItem are used.
		LocationDetailsPagerFragment.ContentPagerAdapter adapter = LocationDetailsPagerFragment.newInstance(location).new ContentPagerAdapter(null);
		// A location without a config shows only the profile tab.
		assertEquals(Arrays.asList("Profil"), titles(adapter));

		JSONObject all = new JSONObject();
		for (String key : new String[] { "isTourAvailable", "isGalleryServiceAvailable", "isPanoramaServiceAvailable",
				"isReservationServiceAvailable", "isMenutableServiceAvailable", "isRaffleServiceAvailable",
				"isDealServiceAvailable", "isCouponServiceAvailable", "isBlogServiceAvailable", "isEventServiceAvailable" })
			all.put(key, true);
		adapter.perfomLocationConfig(new CTLocatonConfig(all));
		// Ten true flags plus the ever-present profile give the eleven tabs of ALL_TABS.
		assertEquals(ALL_TABS, titles(adapter));

		adapter.perfomLocationConfig(new CTLocatonConfig(new JSONObject().put("isGalleryServiceAvailable", true)));
		assertEquals(Arrays.asList("Profil", "Bilder"), titles(adapter));
		// With only the gallery flag, the gallery tab moves to index 1, so a tab's index depends
		// on which services are on.
		assertTrue(adapter.getItem(1) instanceof GalleryListFragment);

		adapter.perfomLocationConfig(null);
		// A null config drops the extra tabs again, leaving only the profile.
		assertEquals(Arrays.asList("Profil"), titles(adapter));
	}

	@Test
	public void aRecreatedDetailScreenKeepsItsLocationInEveryTab() {
		ActivityController<MainActivity> run = AppRun.start();
		LocationDetailsPagerFragment before = openDetails(run.get(), 1);
		// Every tab is visited before recreation, so each tab's fragment has been created and its
		// state is saved with the activity.
		for (int tab = 1; tab < ALL_TABS.size(); tab++) {
			pager(before).setCurrentItem(tab);
			AppRun.settle(50);
		}
		// The favourite is stored after the screen opened, so the recreated profile must read it
		// again and show the star.
		FavoriteManager.newInstance(run.get()).addFavorite(before.location);
		MainActivity a = AppRun.recreate(run);
		LocationDetailsPagerFragment f = (LocationDetailsPagerFragment) content(a);
		assertEquals(ALL_TABS, titles(f.adapter));
		View star = tab(f, 0).findViewById(R.id.favstar);
		assertEquals(View.VISIBLE, star.getVisibility());
		star.performClick();
		assertFalse(FavoriteManager.newInstance(a).isFavorite(f.location));
		// After recreation the restored tabs must still use location 1: five events, web URLs with
		// id 1, and two galleries.
		AbsListView events = AppRun.first(tab(f, 1), AbsListView.class);
		AppRun.until("the events", () -> events.getCount() == 5);
		for (int t = 3; t <= 7; t++) {
			String url = shadowOf(AppRun.first(tab(f, t), WebView.class)).getLastLoadedUrl();
			assertTrue(url, url.matches(".*[?&](id|locID)=1(&.*|$)"));
		}
		AbsListView galleries = AppRun.first(tab(f, 9), AbsListView.class);
		AppRun.until("the galleries", () -> galleries.getCount() == 2);
	}

	@Test
	public void galleriesStayWithTheirLocation() {
		MainActivity a = AppRun.start().get();
		list(openDetails(a, 1), 9, 2);
		// Location 2 has fewer services, so its galleries sit at tab 3 with one entry.
		list(openDetails(a, 2), 3, 1);
		AppRun.settle(200);
		// With the server stopped, the three pops return to location 1's details. Its failed
		// gallery reload must leave its own two galleries rather than location 2's one.
		StubServer.stop();
		for (int i = 0; i < 3; i++)
			a.getSupportFragmentManager().popBackStackImmediate();
		AppRun.until("the failed reload", () -> ShadowToast.showedToast("Es konnte keine Bilder Galerie abgerufen werden."));
		AbsListView grid = AppRun.first(((LocationDetailsPagerFragment) content(a)).adapter.getItem(9).getView(), AbsListView.class);
		assertEquals(2, grid.getCount());
	}

	// ---- helpers

	private static Fragment content(MainActivity a) {
		// The screen under test is whatever fragment currently sits in content_frame.
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static LocationDetailsPagerFragment openDetails(MainActivity a, int locationId) {
		// Navigation goes from the locations menu to the first category to the locations list,
		// then a click on each row whose location has the given id.
		AppRun.menu(a, R.id.bt_navi_locations);
		((LocationCategoriesListFragment) content(a)).getListView().performItemClick(null, 0, 0);
		// After the category click, the list fills asynchronously, so the test waits until it has
		// rows before searching them.
		AppRun.settle(100);
		AbsListView list = ((LocationsListFragment) content(a)).getListView();
		AppRun.until("the locations are listed", () -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++)
			if (((CTLocation) list.getItemAtPosition(i)).getId() == locationId)
				list.performItemClick(null, i, 0);
		AppRun.settle(100);
		return (LocationDetailsPagerFragment) content(a);
	}

	private static LocationDetailsPagerFragment back(MainActivity a) {
		// popBackStackImmediate commits at once. settle then lets the restored fragment load.
		a.getSupportFragmentManager().popBackStackImmediate();
		AppRun.settle(100);
		return (LocationDetailsPagerFragment) content(a);
	}

	/** The view of the tab at that position, as the pager shows it after selecting it. */
	private static View tab(LocationDetailsPagerFragment f, int position) {
		pager(f).setCurrentItem(position);
		AppRun.settle(50);
		// "android:switcher:<view id>:<position>" is the tag FragmentPagerAdapter gives its pages,
		// so this returns the attached page rather than a new item.
		return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
	}

	private static ViewPager pager(LocationDetailsPagerFragment f) {
		return (ViewPager) f.getView().findViewById(R.id.viewpager);
	}

	private static AbsListView list(LocationDetailsPagerFragment f, int tab, int count) {
		pager(f).setCurrentItem(tab);
		AppRun.settle(50);
		// Unlike tab(), this reads the view through adapter.getItem. It then waits until the list
		// holds the expected count.
		AbsListView list = AppRun.first(f.adapter.getItem(tab).getView(), AbsListView.class);
		AppRun.until(count + " items in tab " + tab, () -> list.getCount() == count);
		return list;
	}

	private static List<String> titles(LocationDetailsPagerFragment.ContentPagerAdapter adapter) {
		List<String> l = new ArrayList<>();
		// getPageTitle returns a CharSequence, so each title is turned into a String for list
		// comparison.
		for (int i = 0; i < adapter.getCount(); i++)
			l.add(adapter.getPageTitle(i).toString());
		return l;
	}

	/** A tap on the indicator at x, then the frames of the pager's scroll. */
	private static void tap(View indicator, float x, ViewPager vp) {
		// Down and up at the same point, 50 ms apart, make a short tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		frames(vp);
	}

	/** Robolectric draws no frames: lets the pager's scroll animation run as drawing would (computeScroll). */
	private static void frames(ViewPager vp) {
		// One second of looper time lets queued work run. Then two computeScroll calls advance the
		// scroller to the end of its animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		vp.computeScroll();
		vp.computeScroll();
	}

	/** The profile's open-now text for this moment, from the week's times (Monday first). */
	private static String openNow(JSONArray week) {
		LocalDateTime now = LocalDateTime.now();
		String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
		// getValue() is 1 for Monday through 7 for Sunday, so subtracting 1 indexes a Monday-first
		// array.
		JSONArray today = week.optJSONArray(now.getDayOfWeek().getValue() - 1);
		for (int i = 0; i < today.length(); i++) {
			JSONObject range = today.optJSONObject(i);
			// Zero-padded "HH:mm" strings compare in time order, and both ends are inclusive. For
			// example, at "20:00" a range of "09:00"-"20:00" counts as open.
			if (range.optString("begin").compareTo(time) <= 0 && range.optString("end").compareTo(time) >= 0)
				return "Jetzt geöffnet";
		}
		// A day with no ranges, or no range containing now, counts as closed.
		return "Jetzt geschlossen";
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<String> texts(View v) {
		List<String> l = new ArrayList<>();
		// This collects texts depth first in child order, so a timetable row yields the day name,
		// then its hours.
		if (v instanceof TextView)
			l.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return l;
	}
}
