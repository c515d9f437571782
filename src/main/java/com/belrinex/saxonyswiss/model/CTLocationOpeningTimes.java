/*
 * Builds seven weekday lists of opening timeframes from a JSON array, where position i (0 to 6)
 * names the day, Monday first. It then answers whether any day, or one given day, has at least one
 * timeframe. Parsing happens once, in the constructor. Afterwards the lists are public and can be
 * changed directly, and the query methods only read their sizes.
 */
package com.belrinex.saxonyswiss.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTLocationOpeningTimes {

	/**
	 * Every day list is created empty here, so it is never null, even when the constructor gets
	 * null or an empty array.
	 */
	public ArrayList<CTLocationOpeningTimeframe> monday = new ArrayList<CTLocationOpeningTimeframe>();
	public ArrayList<CTLocationOpeningTimeframe> thuesday = new ArrayList<CTLocationOpeningTimeframe>();
	public ArrayList<CTLocationOpeningTimeframe> wednesday = new ArrayList<CTLocationOpeningTimeframe>();
	public ArrayList<CTLocationOpeningTimeframe> thursday = new ArrayList<CTLocationOpeningTimeframe>();
	public ArrayList<CTLocationOpeningTimeframe> friday = new ArrayList<CTLocationOpeningTimeframe>();
	public ArrayList<CTLocationOpeningTimeframe> saturday = new ArrayList<CTLocationOpeningTimeframe>();
	public ArrayList<CTLocationOpeningTimeframe> sunday = new ArrayList<CTLocationOpeningTimeframe>();

	public CTLocationOpeningTimes(JSONArray json) {
		
		/*
		 * one array of {"begin","end"} objects per weekday, index 0 = Monday ... 6 = Sunday
		 */
		
		if (json != null && json.length() > 0) {
			
			JSONArray day;
			JSONObject o;
			
			CTLocationOpeningTimeframe timeframe;
			
			for (int i = 0; i < json.length(); i++) {
				
				day = null;
				
				// A position that holds no array throws here; day stays null and that position is
				// skipped rather than failing the whole parse.
				try {
					day = json.getJSONArray(i);
				} catch (JSONException e) {
				}
				
				if (day != null) {
					for (int z = 0; z < day.length(); z++) {
						
						o = null;

						try {
							o = day.getJSONObject(z);
						} catch (JSONException e) {
						}
						
						// Items that are not objects, or that lack either key, are dropped. For
						// example
						// [[{"begin":"09:00","end":"12:00"},{"begin":"14:00","end":"18:00"}]]
						// gives monday two timeframes and leaves the other six days empty.
						if (o != null && o.has("begin") && o.has("end")) {
							
							timeframe = new CTLocationOpeningTimeframe();
							timeframe.from = o.optString("begin");
							timeframe.to = o.optString("end");
							
							// Positions from 7 upward match no case, so their timeframes are built
							// but discarded.
							switch (i) {
								case 0:
									monday.add(timeframe);
									break;
									
								case 1:
									thuesday.add(timeframe);
									break;
									
								case 2:
									wednesday.add(timeframe);
									break;
									
								case 3:
									thursday.add(timeframe);
									break;
									
								case 4:
									friday.add(timeframe);
									break;
									
								case 5:
									saturday.add(timeframe);
									break;
									
								case 6:
									sunday.add(timeframe);
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only when all seven lists are empty; the first non-empty day in the chain
	 * short-circuits to false.
	 */
	public Boolean isEmpty() {
		return monday.size() > 0 ? false : thuesday.size() > 0 ? false
				: wednesday.size() > 0 ? false : thursday.size() > 0 ? false
						: friday.size() > 0 ? false : saturday.size() > 0 ? false
								: sunday.size() > 0 ? false : true;
	}
	
	public Boolean isMondayOpen() {
		return monday.size() > 0 ? true : false;
	}
	
	public Boolean isThuesdayOpen() {
		return thuesday.size() > 0 ? true : false;
	}
	
	public Boolean isWednesdayOpen() {
		return wednesday.size() > 0 ? true : false;
	}
	
	public Boolean isThursdayOpen() {
		return thursday.size() > 0 ? true : false;
	}
	
	public Boolean isFridayOpen() {
		return friday.size() > 0 ? true : false;
	}
	
	public Boolean isSaturdayOpen() {
		return saturday.size() > 0 ? true : false;
	}
	
	public Boolean isSundayOpen() {
		return sunday.size() > 0 ? true : false;
	}
}
