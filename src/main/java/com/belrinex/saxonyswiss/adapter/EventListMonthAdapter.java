/*
 * A list adapter for events in a single month. Sections are the day numbers "01" to "31", and a
 * section maps to the position of the first event on that day. The filter ignores its constraint
 * and keeps events from the list given to setEvents that share the month and year of calendar.
 */
package com.belrinex.saxonyswiss.adapter;

import android.content.Context;
import android.widget.Filter;

import com.belrinex.saxonyswiss.model.CTEvent;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListMonthAdapter extends EventListBaseAdapter {

		/**
		 * This array hides the empty base-class mSections, and getSections and
		 * getPositionForSection both use this one.
		 */
		String mSections[] = new String[] {
				"01","02","03","04","05","06","07","08","09","10","11","12","13","14","15",
				"16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31"
		};

		public EventListMonthAdapter(Context c){
			super(c);
		}
		
		@Override
		public int getPositionForSection(int section) {
			// Section 4 is "05", so this returns the index of the first event on day 5, or 0 if
			// there is none.
			int day = Integer.valueOf(mSections[section]);
			for (int j = 0; j < this.getCount(); j++) {
					CTEvent event = (CTEvent) this.getItem(j);
					if (event.getCalendar() != null && event.getCalendar().get(Calendar.DAY_OF_MONTH) == day){
						return j;
					}
			}
			return 0;
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The filtered list replaces events; a later filter starts again from the
					// list given to setEvents.
					events = (ArrayList<CTEvent>) results.values;
					// An empty result invalidates the data set instead of reporting a change.
					if (events.size() > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence sdate) {
					ArrayList<CTEvent> filteredEvents = new ArrayList<CTEvent>();
					if (calendar != null){
						for (CTEvent event : allEvents) {
							Calendar eventCalendar = event.getCalendar();
							if (eventCalendar != null && calendar.get(Calendar.MONTH) == eventCalendar.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR)){
									filteredEvents.add(event);
							}
						}
					}
					FilterResults results = new FilterResults();
					results.count = filteredEvents.size();
					results.values = filteredEvents;
					return results;
				}
			};
			
			return filter;
		}
}
