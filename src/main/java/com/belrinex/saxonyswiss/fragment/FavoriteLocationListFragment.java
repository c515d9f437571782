/*
 * Lists the user's favorite locations in one page of the favorites pager and opens a location's
 * details when a row is tapped. onAttach creates the list adapter and the FavoriteManager,
 * onCreate attaches the adapter, and onResume reloads the favorites from FavoriteManager's JSON
 * each time the fragment resumes. The current list is saved to the instance state under
 * "locations" and read back in onViewStateRestored.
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
import com.belrinex.saxonyswiss.adapter.LocationListAdapter;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class FavoriteLocationListFragment extends SherlockListFragment {

	public static String FragmentTag = "FavoriteLocationListFragment";
	/**
	 * Static, so the adapter created by the most recent onAttach is shared by every instance of
	 * this class.
	 */
	private static LocationListAdapter adapter;
	ArrayList<CTLocation> locations;
	FavoriteManager favoriteManager;

	/**
	 * Starts with an empty list, which onCreate hands to the adapter before onResume loads real
	 * favorites. "FragmentTitle" supplies the tab title read by the pager adapter.
	 */
	public static FavoriteLocationListFragment newInstance() {
		FavoriteLocationListFragment fragment = new FavoriteLocationListFragment();

		fragment.locations = new ArrayList<CTLocation>();

		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		args.putString("FragmentTitle", "Locations");
		args.putParcelableArrayList("locations", fragment.locations);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AQUtility.debug("onCreate");

		super.onCreate(savedInstanceState);
		// onAttach runs before onCreate, so the adapter it created already exists here.
		setListAdapter(adapter);
		adapter.setLocations(locations);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AQUtility.debug("onCreateView");

		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);

		return inflater.inflate(R.layout.fragment_locationlist, container,
				false);
	}

	@Override
	public void onResume() {
		AQUtility.debug("onResume");
		super.onResume();

		// Reload the locations from Favorite-DB
		locations = CommonUtils.createLocationListFromJSON(favoriteManager
				.getAllFavoriteLocations());
		adapter.setLocations(locations);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		AQUtility.debug("onAttach");
		super.onAttach(activity);
		adapter = new LocationListAdapter(activity);
		favoriteManager = FavoriteManager.newInstance(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AQUtility.debug("onSaveInstanceState");
		// Saved under the key that onViewStateRestored reads back.
		outState.putParcelableArrayList("locations", locations);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		AQUtility.debug("onViewStateRestored");
		super.onViewStateRestored(savedInstanceState);

		// if we have locations saved in the bundle then let's make sure we're
		// using them
		if (savedInstanceState != null) {

			locations = savedInstanceState.getParcelableArrayList("locations");

			if (adapter != null) {
				adapter.setLocations(locations);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tapped row's adapter item is cast to CTLocation and passed to the details pager.
		Fragment newContent = LocationDetailsPagerFragment
				.newInstance((CTLocation) adapter.getItem(position));
		switchFragment(newContent);
	}

	/**
	 * Swaps content only when hosted by MainActivity and otherwise ignores the tap.
	 */
	private void switchFragment(Fragment fragment) {
		if (!(getSherlockActivity() instanceof MainActivity)) {
			return;
		}

		MainActivity mainactivity = (MainActivity) getActivity();
		mainactivity.switchContent(fragment);
	}
}
