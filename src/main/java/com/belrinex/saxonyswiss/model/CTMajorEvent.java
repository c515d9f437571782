/*
 * Parses a JSON object into an event's id, title, item type and lists of locations, events and
 * tours, handing list building and category parsing to CommonUtils. Missing input, or a missing
 * config.cat section, leaves the object in an empty state: id 0, null strings and empty lists.
 */
package com.belrinex.saxonyswiss.model;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class CTMajorEvent {

	private int id;
	
	private String title;
	
	private ArrayList<CTLocation> locations;
	private ArrayList<CTEvent> events;
	private ArrayList<CTTour> tours;
	
	private String itemType;
	
	
	public CTMajorEvent(JSONObject json) {
		createProperties(json);
	}
	
	@Override
	public String toString() {
		return String
				.format("(id=%s, title=%s, locations=%s, events=%s, itemType=%s)",
						id, title, locations, events, itemType);
	}

	public int describeContents() {
		return this.hashCode();
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * persisting properties from json
	 * 
	 * @param json
	 */
	private void createProperties(JSONObject json) {
		if (json != null) {
			
			id = json.optInt("id", 0);
			title = json.optString("title", null);
			// A JSON null comes back from optString as the text "null", so that text in any letter
			// case is mapped to Java null.
			if(title != null && title.equalsIgnoreCase("null")) title = null;
			itemType = json.optString("itemType", null);
			if(itemType != null && itemType.equalsIgnoreCase("null")) itemType = null;
			
			locations = CommonUtils.createLocationListFromJSON(json
					.optJSONArray("locations"));
			
			events = CommonUtils.createEventListFromJSON(json
					.optJSONArray("events"));
			
			tours = CommonUtils.createTourListFromJSON(json
					.optJSONArray("tours"));
			
			// If config is absent, optJSONObject returns null and the chained call throws
			// NullPointerException, which is caught here.
			try {
				CommonUtils.createCategoriesFromJSON(json.optJSONObject("config").optJSONObject("cat"));
			} catch (NullPointerException npe) {
				// The lists parsed above are thrown away and replaced, so nothing from a partly
				// valid payload is kept.
				id = 0;
				
				title = null;
				itemType = null;
				
				locations = new ArrayList<CTLocation>();
				events = new ArrayList<CTEvent>();
				tours = new ArrayList<CTTour>();
				npe.printStackTrace();
			}
			
		} else {
			
			id = 0;
			title = null;
			itemType = null;
			locations = new ArrayList<CTLocation>();
			events = new ArrayList<CTEvent>();
			tours = new ArrayList<CTTour>();
		}
	}
	
	public ArrayList<CTLocation> getLocations() {
		return locations;
	}
	
	public void setLocations(ArrayList<CTLocation> locations) {
		this.locations = locations;
	}
	
	public ArrayList<CTEvent> getEvents() {
		return events;
	}
	
	public void setEvents(ArrayList<CTEvent> events) {
		this.events = events;
	}
	
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	
	public String getItemType() {
		return itemType;
	}

	public ArrayList<CTTour> getTours() {
		return tours;
	}

	public void setTours(ArrayList<CTTour> tours) {
		this.tours = tours;
	}
}
