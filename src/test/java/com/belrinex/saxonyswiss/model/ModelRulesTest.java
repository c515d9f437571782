/*
 * Pins the rules of the model classes, each built from inline JSON under Robolectric so that
 * Android types such as Context, Parcel and Bitmap work: which keys may be missing, what a missing
 * value falls back to or how it sorts, and what a parcel keeps. The favourites test relies on
 * state that outlives one FavoriteManager instance, so a change made through one instance is seen
 * by another made from the same context.
 */
package com.belrinex.saxonyswiss.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private static CTLocation location(String json) throws Exception {
		return new CTLocation(new JSONObject(json));
	}

	@Test
	public void favouritesAreAddedOnceRemovedAndKeptAcrossInstances() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FavoriteManager favorites = FavoriteManager.newInstance(context);
		CTLocation bastei = location("{\"id\":1,\"title\":\"Bastei\"}");
		CTTour tour = new CTTour(new JSONObject("{\"id\":1,\"title\":\"Malerweg\"}"));

		// The first add reports true and a repeat of the same location false, so a location is
		// stored at most once.
		assertTrue(favorites.addFavorite(bastei));
		assertFalse(favorites.addFavorite(bastei));
		// The tour also has id 1 but is not a favourite, so favourites are told apart by type as
		// well as by id.
		assertFalse(favorites.isFavorite(tour));

		// A fresh instance from the same context must still see the location.
		FavoriteManager later = FavoriteManager.newInstance(context);
		assertTrue(later.isFavorite(bastei));
		// getAllFavoriteLocations gives a JSON array that createLocationListFromJSON turns back
		// into locations, and the stored entry keeps its title.
		assertEquals("Bastei", CommonUtils.createLocationListFromJSON(later.getAllFavoriteLocations()).get(0).getTitle());

		later.removeFavorite(bastei);
		// A removal through the second instance is seen by the first.
		assertFalse(favorites.isFavorite(bastei));
		assertEquals(0, favorites.getAllFavoriteLocations().length());
	}

	@Test
	public void categoryNamesAndMarkerFollowTheBitsAndPosition() throws Exception {
		// Registers names for category bits 1, 2 and 4; a location's category value is matched
		// against these bits.
		CommonUtils.createCategoriesFromJSON(new JSONObject("{\"1\":\"Sport\",\"2\":\"Essen&Trinken\",\"4\":\"Hobby\"}"));

		// 4099 is 4096 + 2 + 1, so bits 1 and 2 name Sport and Essen&Trinken, while 4096 has no
		// registered name and adds nothing.
		CTLocation both = location("{\"id\":2,\"title\":\"Rathen\",\"titleExtension\":\"Felsenbühne\",\"category\":4099,"
				+ "\"lat\":50.95,\"lon\":14.08,\"street\":\"Amselgrund\",\"streetNumber\":\"1\"}");
		// Names are joined with a comma and a space, and the & inside a name gains spaces around
		// it.
		assertEquals("Sport, Essen & Trinken", both.getNamesOfCategories());
		// Bit 4096 alone matches no registered name, so the result is null rather than an empty
		// string.
		assertNull(location("{\"id\":3,\"category\":4096}").getNamesOfCategories());

		MarkerOptions marker = both.getMarkerOptions();
		assertEquals(50.95, marker.getPosition().latitude, 0);
		// The marker title joins title and titleExtension with a space, and the snippet joins
		// street and streetNumber.
		assertEquals("Rathen Felsenbühne", marker.getTitle());
		assertEquals("Amselgrund 1", marker.getSnippet());
		// Without lat there is no position, so no marker is made even though lon and title are
		// set.
		assertNull(location("{\"id\":4,\"title\":\"Hotline\",\"lon\":14.0}").getMarkerOptions());
	}

	@Test
	public void userMessagesSortNewestFirstAndUndatedLast() throws Exception {
		ArrayList<CTUserMessage> messages = new ArrayList<CTUserMessage>();
		messages.add(new CTUserMessage(new JSONObject("{\"id\":1,\"time\":\"2026-01-02 10:00:00\"}")));
		messages.add(new CTUserMessage(new JSONObject("{\"id\":2}")));
		messages.add(new CTUserMessage(new JSONObject("{\"id\":3,\"time\":\"2026-03-01 08:30:00\"}")));
		messages.add(new CTUserMessage(new JSONObject("{\"id\":4,\"time\":\"2026-01-02 10:00:00\"}")));

		Collections.sort(messages);

		// Messages 1 and 4 share a time yet must come out as 4 then 1; Collections.sort is stable
		// and would keep 1 first on a tie, so the comparison itself must decide between them.
		assertEquals(3, messages.get(0).getId());
		assertEquals(4, messages.get(1).getId());
		assertEquals(1, messages.get(2).getId());
		assertEquals(2, messages.get(3).getId());
		// The time is read as year-month-day hours:minutes:seconds and shown as day.month.year and
		// hours:minutes.
		assertEquals("01.03.2026", messages.get(0).getDisplayDate());
		assertEquals("08:30", messages.get(0).getDisplayTime());
		assertNull(messages.get(3).getDisplayDate());
	}

	@Test
	public void eventsSortByTheirStartAndThoseWithoutOneLast() throws Exception {
		ArrayList<CTEvent> events = new ArrayList<CTEvent>();
		events.add(new CTEvent(new JSONObject("{\"id\":1,\"startDate\":\"2026-05-01\"}")));
		events.add(new CTEvent(new JSONObject("{\"id\":2}")));
		events.add(new CTEvent(new JSONObject("{\"id\":3,\"startDate\":\"2026-04-01\",\"startTime\":\"10:00:00\"}")));
		events.add(new CTEvent(new JSONObject("{\"id\":4}")));
		events.add(new CTEvent(new JSONObject("{\"id\":5,\"startDate\":\"2026-04-01\",\"startTime\":\"09:00:00\"}")));

		Collections.sort(events);

		int[] ids = new int[events.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = events.get(i).getId();
		// Events 5 and 3 share 2026-04-01 and are split by startTime, 09:00 before 10:00; event 1
		// has a later date and no time; events 2 and 4 have no startDate and end the list.
		assertEquals("[5, 3, 1, 2, 4]", java.util.Arrays.toString(ids));

		// an event read back from a parcel, as after a process restore, keeps its start
		Parcel parcel = Parcel.obtain();
		// After the sort, index 2 holds event 1, the one with a date but no start time.
		events.get(2).writeToParcel(parcel, 0);
		// Reading must start where writing began; without this rewind createFromParcel would read
		// from the end of the written data.
		parcel.setDataPosition(0);
		assertEquals(events.get(2).getCalendar(), ((CTEvent) CTEvent.CREATOR.createFromParcel(parcel)).getCalendar());
	}

	@Test
	public void parcelledModelsClaimNoFileDescriptorsAndToursTakeMissingHeights() throws Exception {
		// A null heightDifference and an empty ascent string test the fallbacks; every model must
		// be constructible from an object that holds little more than an id.
		JSONObject json = new JSONObject("{\"id\":1,\"heightDifference\":null,\"ascent\":\"\"}");
		Parcelable[] models = { new CTCoord(json), new CTEvent(json), new CTGallery(json), new CTLocatonConfig(json),
				new CTLocationMessage(json), new CTPanorama(json), new CTPanoramaLocation(json), new CTPicture(json),
				new CTTour(json), new CTTranskey(json), new CTUserMessage(json), new CTLocation(json), new CTSession(json),
				new CTUser(json) };
		// The class name is the assertion message, so a failure names the model that claims file
		// descriptors.
		for (Parcelable model : models)
			assertEquals(model.getClass().getSimpleName(), 0, model.describeContents());

		// models[8] is the CTTour, and its null heightDifference reads as 0.
		assertEquals(0, ((CTTour) models[8]).getHeightDifference(), 0);
		// The height arrives as a string and the ascent as a number; both must read as floats,
		// 310.5 and 420.
		CTTour tour = new CTTour(new JSONObject("{\"id\":2,\"heightDifference\":\"310.5\",\"ascent\":420}"));
		assertEquals(310.5f, tour.getHeightDifference(), 0);
		assertEquals(420f, tour.getTotalAscent(), 0);
	}

	@Test
	public void contactsAnywhereGetAMarkerAndThoseWithoutAPositionNone() throws Exception {
		// A negative longitude, west of Greenwich, must be kept as a real position rather than
		// treated as missing.
		CTTelContact west = new CTTelContact(new JSONObject("{\"name\":\"Anna\",\"phoneNumber\":\"0351\",\"lat\":51.5,\"lon\":-0.12}"));
		assertEquals(-0.12, west.getMarkerOptions().getPosition().longitude, 0);
		assertEquals(51.5, west.getMapCoord().latitude, 0);
		// A contact made from a name and a number alone has no coordinates, so it has neither a
		// map point nor a marker.
		CTTelContact fromPhone = new CTTelContact("Ben", "0352");
		assertNull(fromPhone.getMapCoord());
		assertNull(fromPhone.getMarkerOptions());
		// JSON with a name but no lat or lon likewise gives no marker.
		assertNull(new CTTelContact(new JSONObject("{\"name\":\"Clara\"}")).getMarkerOptions());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoAlreadyAtTheTargetSizeIsCompressed() {
		// The copy is an immutable 300x200 bitmap, and native graphics mode makes Robolectric run
		// real bitmap code, so compression must still return a result.
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		assertNotNull(CommonUtils.CompressBitmap(photo));
	}
}
