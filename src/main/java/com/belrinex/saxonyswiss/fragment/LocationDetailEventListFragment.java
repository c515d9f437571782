/*
 * Shows the events of one location in an indexed list and opens an event's detail screen when a
 * row is tapped. The location travels in the fragment arguments. onAttach builds a fresh adapter,
 * onCreateView binds it to the list, and onResume calls prepareEvents, which requests the
 * location's events as JSON through AQuery only while the adapter is empty. The asynchronous
 * callback fills the adapter or shows a toast. Row clicks go through switchFragment to the hosting
 * MainActivity.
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.EventListYearAdapter;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.belrinex.saxonyswiss.widget.IndexableListView;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LocationDetailEventListFragment extends SherlockFragment {

	public static String FragmentTag = "LocationDetailEventListFragment";

	CTLocation location;

	// AQuery
	AQuery aq;
	/**
	 * Static, so one adapter is shared by every instance of this fragment; each onAttach replaces
	 * it with a new one.
	 */
	private static EventListYearAdapter adapter;

	/**
	 * Create an instance of this fragment for the given location
	 * 
	 * @param location
	 * @return
	 */
	public static LocationDetailEventListFragment newInstance(CTLocation location) {
		LocationDetailEventListFragment self = new LocationDetailEventListFragment();
		Bundle args = new Bundle();
		args.putString("FragmentTitle", "Events");
		args.putParcelable("location", location);
		args.putString("FragmentTag", FragmentTag);
		self.setArguments(args);
		// The field is set here for direct use, but a fragment recreated by the framework is built
		// with the no-argument constructor, so onCreate reads the location back from the
		// arguments.
		self.location = location;
		return self;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// init aquery and adapter
		aq = new AQuery(activity);
		adapter = new EventListYearAdapter(activity);
		// Called with null before any download; prepareEvents only fetches while this adapter
		// reports itself empty.
		adapter.setEvents(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		location = getArguments().getParcelable("location");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_eventlist, container,
				false);

		IndexableListView mListView = (IndexableListView) v
				.findViewById(android.R.id.list);
		View emptyView = v.findViewById(android.R.id.empty);
		TextView emptyViewtext = (TextView) v.findViewById(R.id.empty_list_text);
		emptyViewtext.setText(R.string.empty_event_list);
		mListView.setEmptyView(emptyView);
		// onAttach runs before onCreateView, so the adapter normally exists here; the null check
		// only skips list setup if it does not.
		if(adapter != null){
			mListView.setAdapter(adapter);
		    mListView.setOnItemClickListener(onItemClickListener);
		    mListView.setFastScrollEnabled(true);
		}
		
	    // Reports a screen hit under the fragment tag each time the view is created.
	    CommonUtils.hitAnalytics(((MyApplication)getSherlockActivity().getApplication()), FragmentTag);
	    
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, but prepareEvents makes no request once the adapter holds events.
		prepareEvents();
	}

	/**
	 * Download events and then update listview
	 */
	private void prepareEvents() {

		// A missing location or an id of 0 means there is nothing to ask for, so no request is
		// made.
		if (location != null && location.getId() != 0) {

			// Builds the query string; for location id 42 the request ends in
			// ?cmd=getLocationEvents&locationId=42&filter=1.
			String requestUrl = "http://www.eventservice.example/service/service.php";
			requestUrl = requestUrl.concat("?cmd=getLocationEvents");
			requestUrl = requestUrl.concat("&locationId="
					+ String.valueOf(location.getId()));
			requestUrl = requestUrl.concat("&filter=1");

			// only download the data from webservice if necessary
			if (adapter.isEmpty()) {
				// The request runs asynchronously and its result arrives in cbEventsFromService.
				aq.ajax(requestUrl, JSONObject.class, cbEventsFromService);
			}
		}
	}

	/**
	 * Click-Listener for ListView single item
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Fragment newContent = null;
			// The position indexes the adapter directly; a null item leaves newContent null, which
			// switchFragment ignores.
			CTEvent event = (CTEvent) adapter.getItem(position);
			if (event != null)
				newContent = EventDetailFragment.newInstance(event);
			switchFragment(newContent);
		}
	};

	/**
	 * Request-Callback fuer Events-Listing
	 */
	private final AjaxCallback<JSONObject> cbEventsFromService = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {

			// The response can arrive after the fragment has been detached; without an activity
			// there is no context for toasts, so the result is dropped.
			if (getSherlockActivity() == null)
				return;

			// Only HTTP 200 counts as a reachable service; a 200 that yields no JSON object gives
			// the no-events toast.
			if (status.getCode() == HttpURLConnection.HTTP_OK) {

				if (json == null) {

					Toast.makeText(getSherlockActivity().getApplicationContext(),
							"Es sind keine Events vorhanden.",
							Toast.LENGTH_LONG).show();

				} else {
					ResponseResultArray response = new ResponseResultArray(json);
					// The service reports its own success flag; on failure its message is shown
					// unchanged.
					if (response.isSuccess()) {

						// Wenn Service erfolgreich ausgefuehrt wurde
						adapter.setEvents(CommonUtils
								.createEventListFromJSON(response.getArray()));
						adapter.notifyDataSetChanged();

					} else {

						// Wenn Service-Ausfuehrung fehlschlaegt
						Toast.makeText(
								getSherlockActivity().getApplicationContext(),
								response.getMessage(), Toast.LENGTH_SHORT)
								.show();

					}
				}
			} else {

				// Wenn Service nicht erreichbar
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"Es konnte keine Events abgerufen werden.", Toast.LENGTH_LONG)
						.show();
			}

		}
	};

	/**
	 * Switches the Fragment of the MainActivity
	 * 
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment) {
		// A detached fragment has no host activity to switch content in.
		if (getSherlockActivity() == null)
			return;

		// Null content and host activities other than MainActivity are ignored without any
		// message.
		if (fragment != null) {
			if (getSherlockActivity() instanceof MainActivity) {
				MainActivity mainactivity = (MainActivity) getActivity();
				mainactivity.switchContent(fragment);
			}
		}
	}
}
