package com.belrinex.saxonyswiss.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		assertTrue(favorites.addFavorite(bastei));
		assertFalse(favorites.addFavorite(bastei));
		assertFalse(favorites.isFavorite(tour));

		FavoriteManager later = FavoriteManager.newInstance(context);
		assertTrue(later.isFavorite(bastei));
		assertEquals("Bastei", CommonUtils.createLocationListFromJSON(later.getAllFavoriteLocations()).get(0).getTitle());

		later.removeFavorite(bastei);
		assertFalse(favorites.isFavorite(bastei));
		assertEquals(0, favorites.getAllFavoriteLocations().length());
	}

	@Test
	public void categoryNamesAndMarkerFollowTheBitsAndPosition() throws Exception {
		CommonUtils.createCategoriesFromJSON(new JSONObject("{\"1\":\"Sport\",\"2\":\"Essen&Trinken\",\"4\":\"Hobby\"}"));

		CTLocation both = location("{\"id\":2,\"title\":\"Rathen\",\"titleExtension\":\"Felsenbühne\",\"category\":4099,"
				+ "\"lat\":50.95,\"lon\":14.08,\"street\":\"Amselgrund\",\"streetNumber\":\"1\"}");
		assertEquals("Sport, Essen & Trinken", both.getNamesOfCategories());
		assertNull(location("{\"id\":3,\"category\":4096}").getNamesOfCategories());

		MarkerOptions marker = both.getMarkerOptions();
		assertEquals(50.95, marker.getPosition().latitude, 0);
		assertEquals("Rathen Felsenbühne", marker.getTitle());
		assertEquals("Amselgrund 1", marker.getSnippet());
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

		assertEquals(3, messages.get(0).getId());
		assertEquals(4, messages.get(1).getId());
		assertEquals(1, messages.get(2).getId());
		assertEquals(2, messages.get(3).getId());
		assertEquals("01.03.2026", messages.get(0).getDisplayDate());
		assertEquals("08:30", messages.get(0).getDisplayTime());
		assertNull(messages.get(3).getDisplayDate());
	}
}
