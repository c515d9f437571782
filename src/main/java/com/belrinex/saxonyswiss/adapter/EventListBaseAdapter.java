package com.belrinex.saxonyswiss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Base class for event lists. Subclasses supply the sections and the filter; events are kept in
 * CTEvent's natural order.
 */
public abstract class EventListBaseAdapter extends BaseAdapter implements SectionIndexer, Filterable{

	ArrayList<CTEvent> events;
	// the list given to setEvents; the filters pick from it, not from an earlier result
	ArrayList<CTEvent> allEvents = new ArrayList<CTEvent>();
	Context context;
	String mSections[] = new String[]{};
	// Erzeugung des globalen AQuery Objektes der Library
	AQuery globalAq;
	Calendar calendar;

	/**
	 * Konstruktor
	 */
	public EventListBaseAdapter(Context c){

		events = new ArrayList<CTEvent>();
		this.context = c;
		// AQuery Initialisieren, in diesem Context
		globalAq = new AQuery(context);
	}

	@Override
	public abstract Filter getFilter();

	public abstract int getPositionForSection(int section);

	public abstract Object[] getSections();

	/**
	 * Every position is reported as section 0.
	 */
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return events != null ? events.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null only for an empty list. Any other out-of-range position is passed to ArrayList.get.
		return events != null && !events.isEmpty() ? events.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is 0 for an empty list or a null entry.
		return events != null && !events.isEmpty() && events.get(position) != null ? events.get(position).getId() : 0;
	}

	public CTEvent getEventItem(long id) {
		for (CTEvent event : events)
			if (event.getId() == id)
				return event;      
		return null;
	}

	/**
	 * A null argument is ignored. The given list is adopted, not copied, and sorted in place; the
	 * filters start from it again each time. clear() empties a previous list object other than the
	 * given one, including any reference obtained earlier from getEvents.
	 */
	public void setEvents(ArrayList<CTEvent> events) {
		if (events != null) {			
			if (this.events != events) {
				this.events.clear();
			}
			this.events = events;
			this.allEvents = events;
			sortItems();
			// Notifies the attached observers that the underlying data has been changed and any View reflecting the data set should refresh itself.
			notifyDataSetChanged();
		}
	}

	public ArrayList<CTEvent> getEvents(){
		return events;
	}

	public void setCalendar(Calendar cl){
		this.calendar = cl;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		

		// The list view asks only for positions below getCount, so item is not null here.
		CTEvent item = (CTEvent) getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflate the layout according to the view type
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_event, null);
			viewHolder = new ViewHolder();
			viewHolder.startdate = (TextView) convertView.findViewById(R.id.tv_startdate);
			viewHolder.starttime = (TextView) convertView.findViewById(R.id.tv_starttime);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.locationlabel = (TextView) convertView.findViewById(R.id.tv_locationlabel);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// recycle binds AQuery to this row's view, so async image results go to the row now
		// showing this position.
		AQuery aq = globalAq.recycle(convertView);
		aq.id(viewHolder.startdate).text(item.getHumanReadableStartDate());
		aq.id(viewHolder.starttime).text(item.getHumanReadableStartTime());
		aq.id(viewHolder.title).text(item.getTitle());

		if (item.getLocationTitle() != null){
			aq.id(viewHolder.locationlabel).text(item.getLocationTitle());
		} else {
			aq.id(viewHolder.locationlabel).text("");
		}
		
		// image
		String imageurl =  item.getImage();

		// Fetches the image only when online or already cached. Otherwise the default is set, so a
		// reused row never keeps the previous event's image.
		if (imageurl != null && !imageurl.isEmpty() && (CommonUtils.isOnline(context) || aq.getCachedImage(imageurl) != null)) {
			// shouldDelay is true during fast scrolling; the placeholder is shown until scrolling
			// slows.
			if (!aq.shouldDelay(position, convertView, parent, imageurl)) {
				aq.id(viewHolder.image).progress(viewHolder.progressBar).image(imageurl, true, true);
			} else {
				System.out.println("event image delay");
				aq.id(viewHolder.image).image(R.drawable.ic_event_default);
			}
		} else {
			System.out.println("event image NULL");
			aq.id(viewHolder.image).image(R.drawable.ic_event_default);
		}
		return convertView;
	}

	// ViewHolder haelt die Views eines Listeneintrags
	private static class ViewHolder{		
		TextView startdate;
		TextView starttime;
		TextView title;
		TextView locationlabel;
		ProgressBar progressBar;
		ImageView image;
	}

	/**
	 * Needs CTEvent to be Comparable; the order comes from its compareTo.
	 */
	public void sortItems(){
		Collections.sort(events);
	}
}
