/*
 * Stores favourite locations, events and trails in a private preferences file, one key per kind,
 * each key holding a JSON array of the items' raw JSON. Each call reads the array again from the
 * preferences, and add and remove write the whole array back, so nothing is cached between calls
 * and separate instances share the same data. Items match on their id field, and a missing id
 * counts as 0.
 */
package com.belrinex.saxonyswiss.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the favourite locations, events and trails as JSON arrays of their raw JSON in the shared
 * preferences, so favourites outlive the app. Items are told apart by their id.
 */
public class FavoriteManager {

	private static final String	PREFERENCES	= "favorites";
	private static final String	LOCATIONS	= "locations";
	private static final String	EVENTS		= "events";
	private static final String	TRAILS		= "trails";

	private SharedPreferences	settings;

	private FavoriteManager(Context context) {
		this.settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static FavoriteManager newInstance(Context context) {
		return new FavoriteManager(context);
	}

	public boolean addFavorite(CTLocation location) {
		// Returns what add returns: false for an id already stored, for raw JSON that is null, or
		// for a commit that fails.
		return add(LOCATIONS, location.getId(), location.getRawJSON());
	}

	public boolean addFavorite(CTEvent event) {
		return add(EVENTS, event.getId(), event.getRawJSON());
	}

	public boolean addFavorite(CTTour trail) {
		return add(TRAILS, trail.getId(), trail.getRawJSON());
	}

	public void removeFavorite(CTLocation location) {
		remove(LOCATIONS, location.getId());
	}

	public void removeFavorite(CTEvent event) {
		remove(EVENTS, event.getId());
	}

	public void removeFavorite(CTTour trail) {
		remove(TRAILS, trail.getId());
	}

	public boolean isFavorite(CTLocation location) {
		// A null item gives false instead of throwing.
		return location != null && indexOf(read(LOCATIONS), location.getId()) >= 0;
	}

	public boolean isFavorite(CTEvent event) {
		return event != null && indexOf(read(EVENTS), event.getId()) >= 0;
	}

	public boolean isFavorite(CTTour trail) {
		return trail != null && indexOf(read(TRAILS), trail.getId()) >= 0;
	}

	public JSONArray getAllFavoriteLocations() {
		return read(LOCATIONS);
	}

	public JSONArray getAllFavoriteEvents() {
		return read(EVENTS);
	}

	public JSONArray getAllFavoriteTrails() {
		return read(TRAILS);
	}

	// PRIVATE HELPER METHODS

	/**
	 * False when the item is already a favourite or has no JSON to keep.
	 */
	private boolean add(String key, int id, JSONObject rawJSON) {
		JSONArray items = read(key);
		// Example: with [{"id":3}] stored, adding id 3 returns false and writes nothing, while
		// adding id 5 gives [{"id":3},{"id":5}].
		if (rawJSON == null || indexOf(items, id) >= 0) {
			return false;
		}
		items.put(rawJSON);
		// commit writes synchronously and reports success, which becomes the result of add.
		return this.settings.edit().putString(key, items.toString()).commit();
	}

	private void remove(String key, int id) {
		JSONArray items = read(key);
		JSONArray kept = new JSONArray();
		// Rebuilds the array without any entry of that id and also drops entries that are not
		// objects; an unknown id rewrites the same array.
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null && item.optInt("id", 0) != id) {
				kept.put(item);
			}
		}
		this.settings.edit().putString(key, kept.toString()).commit();
	}

	private int indexOf(JSONArray items, int id) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// An entry without an id matches id 0.
			if (item != null && item.optInt("id", 0) == id) {
				return i;
			}
		}
		return -1;
	}

	private JSONArray read(String key) {
		try {
			// A missing key reads as an empty array, and so does stored text that cannot be
			// parsed, which the next add then overwrites.
			return new JSONArray(this.settings.getString(key, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
