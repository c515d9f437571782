/*
 * Checks adapter rules on models built from small JSON literals. The month and year event adapters
 * filter by the set calendar and leave the given list intact. Adapters still show a list handed
 * back to them or passed at construction, a blog row without an image keeps a default picture, and
 * a reused location row shows the next row's categories.
 */
package com.belrinex.saxonyswiss.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTGallery;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.model.CTPicture;
import com.belrinex.saxonyswiss.model.CTUserMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

	/**
	 * Robolectric's application context, used to build every adapter and view here.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	private static CTEvent event(String startDate) throws Exception {
		// A null start date leaves the key out, giving a dateless event; event("2027-01-10")
		// yields {"id":1,"title":"Fest","startDate":"2027-01-10"}.
		return new CTEvent(new JSONObject("{\"id\":1,\"title\":\"Fest\"" + (startDate == null ? "" : ",\"startDate\":\"" + startDate + "\"") + "}"));
	}

	private static Calendar month(int year, int month) {
		// The month is zero-based as in Calendar.JANUARY; the day becomes 1 and the time of day
		// stays the current one.
		Calendar c = Calendar.getInstance();
		c.set(year, month, 1);
		return c;
	}

	private static void filter(EventListBaseAdapter adapter, Calendar calendar, int expected) {
		adapter.setCalendar(calendar);
		// Filtering runs off the calling thread, so the count is polled until it matches.
		adapter.getFilter().filter("FilterByDate");
		AppRun.until(expected + " events shown", () -> adapter.getCount() == expected);
	}

	@Test
	public void eventFiltersStartFromTheGivenListAndKeepIt() throws Exception {
		// One January event, two February events and one without a date.
		ArrayList<CTEvent> events = new ArrayList<CTEvent>(Arrays.asList(event("2027-01-10"), event("2027-02-05"), event("2027-02-20"), event(null)));
		EventListMonthAdapter months = new EventListMonthAdapter(context);
		months.setEvents(events);
		assertEquals(0, months.getPositionForSection(0));
		filter(months, month(2027, Calendar.JANUARY), 1);
		// Each call filters the full list again: February gives 2 although January had left only
		// 1.
		filter(months, month(2027, Calendar.FEBRUARY), 2);
		// With the February events on the 5th and 20th, section 19 leads to position 1.
		assertEquals(1, months.getPositionForSection(19));

		EventListYearAdapter year = new EventListYearAdapter(context);
		year.setEvents(events);
		assertEquals(0, year.getPositionForSection(11));
		// No event falls in 2026, so the year filter leaves nothing.
		filter(year, month(2026, Calendar.MARCH), 0);
		// The filter did not shrink the list passed to setEvents.
		assertEquals(4, events.size());
		// For 2027 only the three dated events remain.
		filter(year, month(2027, Calendar.MARCH), 3);
	}

	@Test
	public void listsHandedBackOrGivenAtConstructionStillShow() throws Exception {
		UserMessageListAdapter messages = new UserMessageListAdapter(context);
		messages.setUserMessages(new ArrayList<CTUserMessage>(Arrays.asList(new CTUserMessage(new JSONObject("{\"id\":1,\"messageSubject\":\"Hallo\"}")))));
		// Setting the adapter's own list again must not empty it.
		messages.setUserMessages(messages.getUserMessages());
		assertEquals(1, messages.getCount());

		GridView grid = new GridView(context);
		CTGallery gallery = new CTGallery(new JSONObject("{\"id\":1,\"teaserImageTitle\":\"Bastei\"}"));
		View cell = new GalleriesGridAdapter(context, new ArrayList<CTGallery>(Arrays.asList(gallery))).getView(0, null, grid);
		assertEquals("Bastei", ((TextView) cell.findViewById(R.id.text)).getText().toString());
		CTPicture picture = new CTPicture(new JSONObject("{\"id\":11}"));
		assertNotNull(new PicturesGridAdapter(context, new ArrayList<CTPicture>(Arrays.asList(picture))).getView(0, null, grid));

		// a blog row without an image keeps the default picture
		CTLocationMessage message = new CTLocationMessage(new JSONObject("{\"id\":1,\"content\":\"Schön\"}"));
		View row = new LocationMessageListAdapter(context, new ArrayList<CTLocationMessage>(Arrays.asList(message))).getView(0, null, new ListView(context));
		assertNotNull(((ImageView) row.findViewById(R.id.iv_image)).getDrawable());

		// a location row reused after one without categories shows the next one's categories
		AppRun.start();
		LocationListAdapter locations = new LocationListAdapter(context);
		locations.setLocations(new ArrayList<CTLocation>(Arrays.asList(new CTLocation(new JSONObject("{\"id\":1,\"title\":\"Ohne\",\"category\":0}")),
				new CTLocation(new JSONObject("{\"id\":2,\"title\":\"Gasthof\",\"category\":66}")))));
		ListView list = new ListView(context);
		// Row 0's view, which has no categories, is passed as convertView for row 1.
		View reused = locations.getView(1, locations.getView(0, null, list), list);
		assertSame(View.VISIBLE, reused.findViewById(R.id.tv_categories).getVisibility());
	}
}
