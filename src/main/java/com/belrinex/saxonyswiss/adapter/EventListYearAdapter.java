/*
 * A list adapter for events in a single year. Sections are the month numbers "01" to "12", and a
 * section maps to the position of the first event in that month. The filter keeps events from the
 * list given to setEvents that share the year of calendar.
 */
package com.belrinex.saxonyswiss.adapter;

import android.content.Context;
import android.widget.Filter;

import com.belrinex.saxonyswiss.model.CTEvent;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListYearAdapter extends EventListBaseAdapter {

		/**
		 * This array hides the empty base-class mSections, and both section methods use this one.
		 */
		String mSections[] = new String[] {
				"01","02","03","04","05","06","07","08","09","10","11","12"
		};

		public EventListYearAdapter(Context c){
			super(c);
		}

		@Override
		public int getPositionForSection(int section) {
			int month = Integer.valueOf(mSections[section]);
			for (int j = 0; j < this.getCount(); j++) {
				CTEvent event = (CTEvent) this.getItem(j);
				// Calendar.MONTH counts from 0, hence the +1: section 2 is "03", which matches
				// events whose MONTH is 2, meaning March.
				if (event.getCalendar() != null && event.getCalendar().get(Calendar.MONTH) + 1 == month){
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
					if (results.count == 0) {
						// An empty result replaces the list with an empty one; the list given to
						// setEvents is kept.
						events = (ArrayList<CTEvent>) results.values;
						// For an empty result the view is told both that the data is invalid and
						// that it has changed.
						notifyDataSetInvalidated();
						notifyDataSetChanged();
					} else {
						events = (ArrayList<CTEvent>) results.values;
						notifyDataSetChanged();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence sdate) {					
					FilterResults results = new FilterResults();
					ArrayList<CTEvent> filteredEvents = new ArrayList<CTEvent>();
					// The constraint is ignored. Events are kept when their year matches calendar;
					// with no calendar nothing matches.
					if (calendar != null){
						for (CTEvent event : allEvents) {
							Calendar eventCalendar = event.getCalendar();
							if (eventCalendar != null && calendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR)){
									filteredEvents.add(event);
							}
						}
					}
					results.count = filteredEvents.size();
					results.values = filteredEvents;
					
					return results;
				}
			};
			
			return filter;
		}
}
