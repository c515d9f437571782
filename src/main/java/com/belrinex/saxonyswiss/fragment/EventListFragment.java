/*
 * Lists the events of one month. newInstance(cal, events) packs calendar and events into the
 * arguments; onCreate reads them back and gives them to the EventListMonthAdapter that onAttach
 * created. onCreateView binds that adapter to an IndexableListView with fast scroll and starts the
 * adapter's filter with the constraint "FilterByDate". Tapping a row opens EventDetailFragment
 * through MainActivity.switchContent.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.EventListMonthAdapter;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.belrinex.saxonyswiss.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListFragment extends SherlockFragment {

	public static String FragmentTag = "EventListFragment";

	/**
	 * Created in onAttach, which runs before onCreate and onCreateView in the fragment lifecycle,
	 * so the null checks below normally pass.
	 */
	private EventListMonthAdapter adapter;
	private ArrayList<CTEvent> events;
	private Calendar calendar;

	/**
	 * This variant stores only the tag, so onCreate later reads null for both calendar and events.
	 */
	public static EventListFragment newInstance() {
		EventListFragment f = new EventListFragment();
		
	    Bundle bundle = new Bundle();
	    bundle.putString("FragmentTag", FragmentTag);
	    f.setArguments(bundle);

		return f;
	}

	/**
	 * Calendar and events are kept in the Bundle too, and onCreate reads them back. "FragmentTitle"
	 * holds the month name, which EventListPagerFragment.getPageTitle reads.
	 */
	public static EventListFragment newInstance(Calendar cal, ArrayList<CTEvent> events) {
		AQUtility.debug("EventListFragment", "newInstance");
		AQUtility.debug("EventListFragmentCalendar", cal);
		
		EventListFragment f = new EventListFragment();
		// The fields set here are overwritten in onCreate by the copies read from the arguments.
		f.events = events;
		f.calendar = cal;
		
	    Bundle bundle = new Bundle();
	    bundle.putString("FragmentTitle", CommonUtils.getNameOfMonth(cal));
	    bundle.putSerializable("calendar", cal);
	    bundle.putParcelableArrayList("events", events);
	    f.setArguments(bundle);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AQUtility.debug("EventListFragment", "onAttach");
		// A fresh adapter on each attach; it gets its calendar and events only in onCreate.
		adapter = new EventListMonthAdapter(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		AQUtility.debug("EventListFragment", "onCreate");

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Reading from the arguments makes the month and its events come back after recreation as
		// well.
		calendar = (Calendar) getArguments().getSerializable("calendar");
		events = getArguments().getParcelableArrayList("events");
		
		if (adapter != null) {
			adapter.setCalendar(calendar);
			adapter.setEvents(events);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AQUtility.debug("EventListFragment", "onCreateView");

		String title = (String) getText(R.string.label_navi_events);
		String subtitle = (String) getText(R.string.app_name);
		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
		
		View v = inflater
				.inflate(R.layout.fragment_eventlist, container, false);

		IndexableListView mListView = (IndexableListView) v.findViewById(android.R.id.list);
		View emptyView = v.findViewById(android.R.id.empty);
		TextView emptyTextView = (TextView) v.findViewById(R.id.empty_list_text);
		emptyTextView.setText(R.string.empty_event_list);

		// The list shows this view whenever the adapter reports no rows.
		mListView.setEmptyView(emptyView);

		if (adapter != null) {
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(onItemClickListener);
			mListView.setFastScrollEnabled(true);
		}
		
		// Hands the constraint to the adapter's Filter, which runs in the background and publishes
		// its results to the adapter afterwards.
		adapter.getFilter().filter("FilterByDate");
		
		CommonUtils.hitAnalytics(
				((MyApplication) getSherlockActivity()
						.getApplication()), FragmentTag);

		
		return v;
	}
	
	/**
	 * A null fragment, e.g. from a row without an event, leads to no navigation; a host other than
	 * MainActivity is ignored.
	 */
	private void switchFragment(Fragment fragment) {
		if (getSherlockActivity() == null)
			return;
		if ((fragment == null)) {
			return;
		}

		if (getSherlockActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);
		} 
	}
	
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {

			Fragment newContent = null;
			// The event is taken from the adapter by list position, so it matches the filtered
			// rows the list shows.
			CTEvent event = (CTEvent) adapter.getItem(position);
			if (event != null) {
				newContent = EventDetailFragment.newInstance(event);
			}

			switchFragment(newContent);
		}

	};
	
}
