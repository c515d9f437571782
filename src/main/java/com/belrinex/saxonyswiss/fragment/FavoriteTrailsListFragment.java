/*
 * Lists the user's favorite trails in the favorites pager and opens a trail's detail screen when a
 * row is tapped. onAttach creates the adapter, an empty trail list and the FavoriteManager,
 * onCreate attaches the adapter, and onResume reloads the trails from FavoriteManager's JSON on
 * every resume. Unlike the location list, no list is saved to the instance state.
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
import com.belrinex.saxonyswiss.adapter.TrailListAdapter;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class FavoriteTrailsListFragment extends SherlockListFragment {

	public static String FragmentTag = "FavoriteTrailsListFragment";
	/**
	 * Static, so every instance shares the adapter from the latest onAttach.
	 */
	private static TrailListAdapter adapter;
	ArrayList<CTTour> trails;
	FavoriteManager favoriteManager;

	/**
	 * "Touren" is the tab title the pager adapter reads from "FragmentTitle". No trail list is
	 * placed in the arguments.
	 */
	public static FavoriteTrailsListFragment newInstance() {
		FavoriteTrailsListFragment fragment = new FavoriteTrailsListFragment();

		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		args.putString("FragmentTitle", "Touren");
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AQUtility.debug("onCreate");

		super.onCreate(savedInstanceState);
		setListAdapter(adapter);
		// trails is already an empty list from onAttach, so the adapter starts empty until
		// onResume fills it.
		adapter.setTrails(trails);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AQUtility.debug("onCreateView");

		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);

		return inflater.inflate(R.layout.fragment_traillist, container, false);
	}

	@Override
	public void onResume() {
		AQUtility.debug("onResume");
		super.onResume();

		// Reload the trails from DB
		trails = CommonUtils.createTourListFromJSON(favoriteManager
				.getAllFavoriteTrails());
		adapter.setTrails(trails);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		AQUtility.debug("onAttach");

		super.onAttach(activity);
		// Built with the application context rather than the activity itself.
		adapter = new TrailListAdapter(activity.getApplicationContext());
		trails = new ArrayList<CTTour>();
		favoriteManager = FavoriteManager.newInstance(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The item at the tapped position is cast to CTTour for the detail fragment.
		Fragment newContent = TrailDetailFragment.newInstance((CTTour) adapter
				.getItem(position));
		switchFragment(newContent);
	}

	private void switchFragment(Fragment fragment) {
		if (!(getSherlockActivity() instanceof MainActivity)) {
			return;
		}

		MainActivity mainactivity = (MainActivity) getActivity();
		mainactivity.switchContent(fragment);
	}

}
