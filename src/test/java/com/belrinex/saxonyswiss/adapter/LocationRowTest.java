package com.belrinex.saxonyswiss.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationRowTest {

	@Test
	public void theLocationRowInflatesWithTheViewsTheAdapterBinds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CommonUtils.createCategoriesFromJSON(new JSONObject("{\"1\":\"Sport\",\"2\":\"Hobby\"}"));
		ArrayList<CTLocation> locations = new ArrayList<CTLocation>();
		locations.add(new CTLocation(new JSONObject("{\"id\":1,\"title\":\"Bastei\",\"category\":3,\"managedAccount\":true,\"ratingAverage\":4}")));
		locations.add(new CTLocation(new JSONObject("{\"id\":2,\"title\":\"Kiosk\",\"category\":2}")));
		LocationListAdapter adapter = new LocationListAdapter(context);
		adapter.setLocations(locations);

		View managed = adapter.getView(0, null, new FrameLayout(context));
		TextView title = (TextView) managed.findViewById(R.id.tv_title);
		assertEquals("Bastei", title.getText().toString());
		assertEquals(context.getResources().getColor(R.color.managed_location), title.getCurrentTextColor());
		assertEquals("Sport, Hobby", ((TextView) managed.findViewById(R.id.tv_categories)).getText().toString());
		assertEquals(4f, ((RatingBar) managed.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("", ((TextView) managed.findViewById(R.id.tv_open)).getText().toString());

		TextView unmanaged = (TextView) adapter.getView(1, null, new FrameLayout(context)).findViewById(R.id.tv_title);
		assertEquals(context.getResources().getColor(R.color.unmanaged_location), unmanaged.getCurrentTextColor());
	}
}
