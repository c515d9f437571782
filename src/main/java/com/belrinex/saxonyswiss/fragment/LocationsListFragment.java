/*
 * Shows the current major event's locations as a searchable list filtered by category. onAttach
 * creates the adapter, onCreate fills it from the event holder, and onResume and
 * onViewStateRestored narrow it by a category bitmask read from shared preferences. The adapter
 * and event sit in static fields, so all instances share them and each attach replaces the
 * adapter. Search text goes to the adapter's text filter, while a blank query falls back to the
 * category mask; navigation and the filter dialog are handed to MainActivity when it is the host.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.LocationListAdapter;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTMajorEvent;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class LocationsListFragment extends SherlockListFragment implements SearchView.OnQueryTextListener {
	public static String FragmentTag = "LocationListFragment";
	/**
	 * Static, so these are shared by every instance of this fragment rather than held per
	 * instance.
	 */
	private static CTMajorEventHolder majorEventHolder;	
	private static CTMajorEvent majorevent;
	private static LocationListAdapter adapter;
	private SearchView mSearchView;

	
	/**
	 * Puts the fragment tag into the arguments bundle before returning the new fragment.
	 */
	public static LocationsListFragment newInstance() {
		LocationsListFragment fragment = new LocationsListFragment();

		Bundle args = new Bundle();
		 args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AQUtility.debug("onCreate");
		
		super.onCreate(savedInstanceState);
		
		/* add option menu */
		setHasOptionsMenu(true);
		// Relies on onAttach having already created the adapter, which the fragment lifecycle runs
		// before onCreate.
		majorEventHolder = CTMajorEventHolder.getInstance();
		majorevent = majorEventHolder.getMajorEvent(getSherlockActivity());
	
		// With no event, the adapter is still set below, so the list shows as empty rather than
		// missing.
		if (majorevent != null) {
			adapter.setLocations(majorevent.getLocations());/* add locations to adapter */
			/* refresh Listview */
			adapter.notifyDataSetChanged();
		}
		
		setListAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		AQUtility.debug("onCreateView");
		String title	 =(String) this.getText(R. 	string.label_navi_locations);
		String subtitle	 =(String) this.getText(R. 	string.app_name);
		// Runs each time the view is built, so returning to this fragment restores its title and
		// sends the analytics hit again.
		this.getSherlockActivity().getSupportActionBar().setTitle(title);
		this.getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
		CommonUtils.hitAnalytics(((MyApplication)this.getSherlockActivity().getApplication()), FragmentTag);
	
		return inflater.inflate(R.layout.fragment_locationlist, container, false);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map_location, menu);
		
		/* hide unused menu-items on this page*/
		menu.findItem(R.id.menu_switch_to_list).setVisible(false);
		menu.findItem(R.id.menu_add_location).setVisible(false);
		menu.findItem(R.id.menu_livemode_on_off).setVisible(false);
	
		MenuItem searchItem 	= menu.findItem(R.id.search);		
		// The search view must be stored before setupSearchView, which reads it to set the
		// listener.
		this.mSearchView 		= (SearchView) searchItem.getActionView();
		
		this.setupSearchView(searchItem);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id, including ones not listed here and the list item that does
		// nothing.
		switch (item.getItemId()) {
			case R.id.menu_switch_to_map:
				if (majorevent != null) {
					switchFragment(new LocationsMapFragment(majorevent.getLocations()));
				}
				break;

			case R.id.menu_switch_to_list:
				break;
			case R.id.menu_filter:
				showFilterDialog();
				break;
			case R.id.menu_add_location:
				switchFragment(new AddLocationDialogFragment());
				break;
		}
		return true;
	}
	
	@Override
	public void onResume() {
		AQUtility.debug("onResume");

		super.onResume();
		
		// showFullList and onViewStateRestored read the same file and key, so
		// all three agree on the current mask.
		SharedPreferences settings = getSherlockActivity().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
		// Falls back to the all-categories mask when none is saved; the mask is handed to the
		// filter as its decimal string, so mask 5 becomes "5".
		int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());

		adapter.getFilter().filter(String.valueOf(enabledCategoriesMask));	
	}
	
	@Override
	public void onAttach(Activity activity) {
		AQUtility.debug("onAttach");
		
		super.onAttach(activity);
		
		// A new adapter per attach replaces the static one, dropping any locations the old one
		// held until onCreate or a restore refills it.
		adapter =  new LocationListAdapter(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		AQUtility.debug("onSaveInstanceState");

		// Saved under "locations" so onViewStateRestored can refill the adapter after the fragment
		// is recreated.
		if (majorevent != null)
			outState.putParcelableArrayList("locations", majorevent.getLocations());
		super.onSaveInstanceState(outState);
	}
	 
	@Override 
	public void onViewStateRestored (Bundle savedInstanceState){
		AQUtility.debug(FragmentTag+" onViewStateRestored");

		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			ArrayList<CTLocation>  ctlocations = savedInstanceState.getParcelableArrayList("locations");
					
			if (adapter != null) {
				SharedPreferences settings = getSherlockActivity().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
				int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
				AQUtility.debug("onViewStateRestored MASK", enabledCategoriesMask);
				// Restored locations replace the adapter's list, then the saved category mask is
				// applied again to them.
				adapter.setLocations(ctlocations);
				adapter.getFilter().filter(String.valueOf(enabledCategoriesMask));	
				adapter.notifyDataSetChanged();			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		/* lets switch to LocationDetails */
		Fragment newContent = LocationDetailsPagerFragment.newInstance((CTLocation) adapter.getItem(position));	
		switchFragment(newContent);
	}
	
	
	/**
	 * Entry point for applying a new category mask, such as one chosen in MainActivity's filter
	 * dialog.
	 */
	public void applyFilter(int bitmask){
		adapter.getFilter().filter(String.valueOf(bitmask));	
	}

	
	private void showFilterDialog() {
		// Does nothing when the host is not MainActivity.
		if (this.getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) this.getActivity();
			mainactivity.showFilterDialog();
		}
	}
	
	private void switchFragment(Fragment fragment) {
		if (this.getSherlockActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);
		}
	}
	
	@SuppressLint("NewApi")
	protected boolean isAlwaysExpanded() {
        return false;
    }
	
	@SuppressLint("NewApi")
	private void setupSearchView(MenuItem searchItem) {	
		// isAlwaysExpanded returns false here, so the search item takes the collapsible
		// action-view branch.
		if (isAlwaysExpanded()) {
			this.mSearchView.setIconifiedByDefault(false);
		} else {
			searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		
		this.mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// A blank query, including one of only spaces, restores the category-filtered list instead
		// of text-filtering on an empty string.
		if (newText.trim().isEmpty()){
			this.showFullList();
		}
		else { 
			adapter.getTextFilter().filter(newText);
		}
		
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (query.trim().isEmpty()){
			this.showFullList();
		}
		else { 
			adapter.getTextFilter().filter(query);	
		}
		
		return true;
	}
	
	private void showFullList(){
		/* reapply the current filter settings */
		SharedPreferences settings = this.getSherlockActivity().getApplicationContext().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
		int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
		this.applyFilter(enabledCategoriesMask);
	}

}
