/*
 * Shows the user's favourite events. onAttach creates an EventListYearAdapter and a
 * FavoriteManager, and onCreate binds the adapter with the empty list from newInstance. On each
 * onResume the favourites are read from the manager as JSON, turned into CTEvent objects and
 * pushed into the adapter, so changes made in the detail view appear when returning here. Tapping
 * a row opens EventDetailFragment through MainActivity.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.EventListYearAdapter;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class FavoriteEventListFragment extends SherlockListFragment {

	public static String FragmentTag = "FavoriteEventListFragment";

	FavoriteManager favoriteManager;
	/**
	 * Static, so it is shared by all instances and replaced on every attach.
	 */
	private static EventListYearAdapter adapter;
	ArrayList<CTEvent> events;

	public static FavoriteEventListFragment newInstance() {
		FavoriteEventListFragment f = new FavoriteEventListFragment();
		// Starts empty; the real favourites are loaded in onResume.
		f.events = new ArrayList<CTEvent>();
		
	    Bundle bundle = new Bundle();
	    bundle.putString("FragmentTag", FragmentTag);
	    bundle.putString("FragmentTitle", "Events");
	    bundle.putParcelableArrayList("events", f.events);
	    f.setArguments(bundle);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Relies on onAttach, which runs before onCreate, having created the adapter.
		setListAdapter(adapter);
		adapter.setEvents(events);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		CommonUtils.hitAnalytics(
				((MyApplication) getSherlockActivity()
						.getApplication()), FragmentTag);

		return inflater
				.inflate(R.layout.fragment_eventlist, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume, so a favourite removed in the detail view is gone once the user
		// comes back.
		events = CommonUtils.createEventListFromJSON(this.favoriteManager.getAllFavoriteEvents());
		
		adapter.setEvents(events);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		adapter = new EventListYearAdapter(activity);
		this.favoriteManager = FavoriteManager
				.newInstance(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		AQUtility.debug("listitemclick - position", Integer.valueOf(position));
		AQUtility.debug("listitemclick - id", Long.valueOf(id));

		Fragment newContent = null;
		// The event is looked up by row id, not by position.
		CTEvent event = adapter.getEventItem(id);

		if (event != null) {
			newContent = EventDetailFragment.newInstance(event);
		}

		switchFragment(newContent);
	}

	/**
	 * Ignores a null fragment, a detached fragment and any host other than MainActivity.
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
	
}
