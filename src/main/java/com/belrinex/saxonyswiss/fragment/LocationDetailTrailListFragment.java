/*
 * Lists the tours of one location and opens a tour's detail screen when one is tapped. A shared
 * TrailListAdapter is built in onAttach and attached to the list in onCreate, which also restores
 * the location from the arguments. Each onResume calls prepareTours, which sends an asynchronous
 * request with the location id. cbGetToursFromService then shows a toast on an HTTP failure, an
 * empty body or an unsuccessful response, and otherwise fills the adapter. The loaded tours are
 * saved with the instance state and put back into the adapter when the view state is restored.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.GPSTrackerActivity;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.TrailListAdapter;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class LocationDetailTrailListFragment extends SherlockListFragment {

	/**
	 * Static, so all instances share one adapter. Each onAttach replaces it, and onCreate, which
	 * runs after onAttach, hands the current one to the list.
	 */
	private static TrailListAdapter adapter;
	public static String FragmentTag = "LocationDetailTrailListFragment";

	AQuery aq;
	CTLocation location;

	public static LocationDetailTrailListFragment newInstance(
			CTLocation location) {

		LocationDetailTrailListFragment f = new LocationDetailTrailListFragment();

		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FragmentTag);
		// Tab label that the pager adapter's getPageTitle reads.
		bundle.putString("FragmentTitle", "Touren");
		bundle.putParcelable("location", location);
		f.setArguments(bundle);

		// prepareTours reads this field, which onCreate reads back from the arguments. Without a
		// location, no request is made.
		f.location = location;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		AQUtility.debug("onCreate LocationDetailTrailListFragment");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		location = getArguments().getParcelable("location");
		setListAdapter(adapter);

	}

	@Override
	public void onAttach(Activity activity) {

		AQUtility.debug("onAttach LocationDetailTrailListFragment");
		super.onAttach(activity);
		adapter = new TrailListAdapter(activity);
		aq = new AQuery(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		AQUtility.debug("onResume LocationDetailTrailListFragment");
		// Runs on every resume, so the tours are fetched again each time the fragment comes back,
		// even after the saved list was restored.
		prepareTours();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.map_tour_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_add_track:

			Intent intent = new Intent(getSherlockActivity()
					.getApplicationContext(), GPSTrackerActivity.class);

			startActivity(intent);

			break;
		}

		// True is returned for any item, including ones not matched above, so no other handler
		// sees the event.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AQUtility.debug("onCreateView LocationDetailTrailListFragment");
		String title = (String) getText(R.string.label_navi_trails);
		String subtitle = (String) getText(R.string.app_name);

		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

		MyApplication application = (MyApplication) getSherlockActivity()
				.getApplication();
		CommonUtils.hitAnalytics(application, FragmentTag);

		return inflater.inflate(R.layout.fragment_traillist, container, false);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current tours go into the bundle so onViewStateRestored can refill the adapter
		// without waiting for the network.
		outState.putParcelableArrayList("items", adapter.getTrails());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);
		AQUtility.debug("LocationDetailTrailListFragment",
				"onViewStateRestored");

		// The bundle is null on first creation; the list then stays empty until the request from
		// onResume answers.
		if (savedInstanceState != null) {
			ArrayList<CTTour> items = savedInstanceState
					.getParcelableArrayList("items");
			((TrailListAdapter) getListAdapter()).setTrails(items);
			((TrailListAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		Fragment newContent = null;
		CTTour trail = (CTTour) ((TrailListAdapter) getListAdapter())
				.getItem(position);

		if (trail != null) {
			newContent = TrailDetailFragment.newInstance(trail);
		}

		switchFragment(newContent);
	}

	// ///////////////////////////////////////////////////////
	// FUNCTIONALITY //
	// ///////////////////////////////////////////////////////
	private void switchFragment(Fragment fragment) {
		// Only a MainActivity host can swap the content; in any other activity the click has no
		// effect.
		if (getSherlockActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);
		}
	}

	private void prepareTours() {

		if (location != null) {

			String requestUrl = "http://www.portal.example/service/service.php"
					.concat("?cmd=getLocationTours");
			// For location id 7 the full URL ends in
			// service.php?cmd=getLocationTours&locationId=7.
			requestUrl = requestUrl.concat("&locationId="
					+ String.valueOf(location.getId()));

			// Returns at once; the result arrives later through cbGetToursFromService.
			aq.ajax(requestUrl, JSONObject.class, cbGetToursFromService);
		}
	}

	private final AjaxCallback<JSONObject> cbGetToursFromService = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {

			// The answer can arrive after the fragment has left its activity; with no host there
			// is no context for a toast or list, so the result is dropped.
			if (getSherlockActivity() == null)
				return;

			// Any status other than 200 is treated as a failure, and the same message is shown as
			// for an empty body.
			if (status.getCode() != HttpURLConnection.HTTP_OK) {

				Toast.makeText(
						getSherlockActivity().getApplicationContext(),
						"Es konnten keine Tourdaten abgerufen werden.",
						Toast.LENGTH_LONG).show();
			}

			else if (json == null) {

				Toast.makeText(
						getSherlockActivity().getApplicationContext(),
						"Es konnten keine Tourdaten abgerufen werden.",
						Toast.LENGTH_LONG).show();
			}

			else {

				// ResponseResultArray exposes a success flag, a message and the result array. On
				// failure the server's own message is shown; on success the array is turned into
				// tours, handed to the adapter and the list is redrawn.
				ResponseResultArray response = new ResponseResultArray(json);

				if (!response.isSuccess()) {
					Toast.makeText(getSherlockActivity().getApplicationContext(),
							response.getMessage(), Toast.LENGTH_SHORT).show();
				}

				else {
					((TrailListAdapter) getListAdapter()).setTrails(CommonUtils
							.createToursFromArray(response.getArray()));
					((TrailListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			}
		}
	};
}
