/*
 * Lists nearby locations, narrowed by a category bitmask kept in the "Citymap:Categories"
 * preferences and by search text, and opens details, the map or the filter dialog through
 * MainActivity. The adapter and the location list are static, so they outlive a single fragment
 * instance. onAttach creates a fresh adapter before onCreate binds it to the list. Data arrives
 * through updateList, which stores the list, gives it to the adapter and applies the mask;
 * onResume and an empty search reapply the stored mask. The host must implement
 * OnMyLocationChangeListener, which is started in onResume and stopped in onPause.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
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
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class NearLocationsListFragment extends SherlockListFragment implements SearchView.OnQueryTextListener{

	/**
	 * Static, and replaced on every onAttach, so it belongs to the latest attached instance.
	 */
	private static LocationListAdapter adapter;
	/**
	 * The unfiltered list last passed to updateList; it survives recreation and is also written to
	 * instance state.
	 */
	private static ArrayList<CTLocation> locations;

	public static String FragmentTag="NearLocationsListFragment";
	/**
	 * The last position given to updatePosition; it is passed to the map and is null until one
	 * arrives.
	 */
	private Location location;
	OnMyLocationChangeListener mOnMyLocationChangeListener;
	private SearchView mSearchView;

	/**
	 * The host activity must implement this; onAttach throws otherwise.
	 */
	public interface OnMyLocationChangeListener {
		public void onStartLocationListener();
		public void onStopLocationListener();
	}

	public static NearLocationsListFragment newInstance() {
		NearLocationsListFragment fragment = new NearLocationsListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FragmentTag);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		AQUtility.debug("onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The lifecycle runs onAttach before onCreate, so this is the adapter created for the
		// current attachment.
		setListAdapter(adapter);

		// A list left from an earlier instance is rebound to the new adapter. The stored mask is
		// applied, and when none is saved the full mask is used, so every category shows.
		if(locations != null) {
			SharedPreferences settings = getSherlockActivity().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
			int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
			updateList(locations,enabledCategoriesMask);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AQUtility.debug("onCreateView");

		String title = (String) getText(R.string.label_navi_locations);
		String subtitle = (String) getText(R.string.app_name);
		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
		
		// Sends one analytics hit each time the view is created.
		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(),FragmentTag);

		return inflater.inflate(R.layout.fragment_locationlist, container, false);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.map_near_location,menu);

		// The switch-to-list, add-location and live-mode items are hidden on this screen.
		MenuItem miToList = menu.findItem(R.id.menu_switch_to_list);
		miToList.setVisible(false);
		//Filter Action Bar
		MenuItem item = menu.findItem(R.id.menu_add_location);
		item.setVisible(false);
		item = menu.findItem(R.id.menu_livemode_on_off);
		item.setVisible(false);			
		item = menu.findItem(R.id.menu_unmanaged_on_off);
		// The check mark shows the inverse of getShowUnmanaged.
		item.setChecked(!((MainActivity) getActivity()).getShowUnmanaged());
		
		MenuItem searchItem = menu.findItem(R.id.search);
		// mSearchView must be set before setupSearchView, which configures it.
		mSearchView = (SearchView) searchItem.getActionView();
		setupSearchView(searchItem);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AQUtility.debug("Menu", item);

		switch (item.getItemId())
		{
		case R.id.menu_switch_to_map:
			// The map gets a shallow copy of the adapter's list, so later changes to the adapter's
			// list do not alter the map's list; the position may still be null.
			if(adapter.getLocations() != null) {
				switchFragment(new NearLocationsMapFragment((ArrayList<CTLocation>) adapter.getLocations().clone(),location,false));
			}
			break;
		case R.id.menu_filter:
			showFilterDialog();
			break;
		case R.id.menu_add_location:
			switchFragment(new AddLocationDialogFragment());
			break;
		case R.id.menu_unmanaged_on_off:
		
			((MainActivity) getActivity()).toggleUnmanagedLocations();
			// Read back after toggling, so the check mark matches the new state.
			item.setChecked(!((MainActivity) getActivity()).getShowUnmanaged());
			break;
		default:
			break;
		}
		// Returns true for every item, including unmatched ones, so they are all reported as
		// handled.
		return true;
	}

	@Override
	public void onResume() {
		AQUtility.debug("onResume");
		super.onResume();

		SharedPreferences settings = getSherlockActivity().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
		int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
		// The mask reaches the adapter's filter as its decimal string; for example, mask 5 becomes
		// "5".
		adapter.getFilter().filter(String.valueOf(enabledCategoriesMask));
		
		// Location updates run only between onResume and onPause.
		mOnMyLocationChangeListener.onStartLocationListener();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mOnMyLocationChangeListener.onStopLocationListener(); 		
	}
	
	@Override
	public void onAttach(Activity activity) {
		AQUtility.debug("onAttach");
		super.onAttach(activity);
		adapter = new LocationListAdapter(activity); 
		try {
			// The host is cast after the adapter is built; the rethrown exception names the host.
			mOnMyLocationChangeListener = (OnMyLocationChangeListener) activity;
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMyLocationChangeListener");
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AQUtility.debug("onSaveInstanceState");
		// Saves the static list, which can be null if updateList never ran.
		outState.putParcelableArrayList("locations", locations);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		AQUtility.debug("onViewStateRestored");
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			locations = savedInstanceState.getParcelableArrayList("locations");
			// Rebinds only when a bundle exists and an adapter has been created; the restored list
			// also replaces the static one.
			if(adapter !=null) {
				SharedPreferences settings = getSherlockActivity().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
				int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
				updateList(locations,enabledCategoriesMask);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes the adapter's items, so the details open for the row as it appears
		// in the list.
		Fragment newContent = LocationDetailsPagerFragment.newInstance((CTLocation) adapter.getItem(position));
		switchFragment(newContent);
	}


	/**
	 * Reruns updateList on the stored list with a new mask; showFullList uses it to drop the text
	 * filter.
	 */
	public void applyFilter(int bitmask){
		updateList(locations, bitmask);
	}

	/**
	 * The order matters: store the list, hand it to the adapter, filter it by mask, then notify so
	 * the list view redraws.
	 */
	public void updateList(final ArrayList<CTLocation> ctLocations,int bitmask){
		AQUtility.debug("updateList MASK",bitmask);
		locations = ctLocations;
		adapter.setLocations(locations);
		adapter.getFilter().filter(String.valueOf(bitmask));
		adapter.notifyDataSetChanged();
	}

	public void updatePosition(Location location) {
		// Only stores the position; the list is not refiltered or reordered here.
		setLocation(location);
	}
	
	private void showFilterDialog(){
		if (getActivity() == null) return;  
		if (getActivity() instanceof MainActivity) {  
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showFilterDialog();
		}
	}

	private void switchFragment(Fragment fragment) {
		if (getSherlockActivity() == null) return;  
		if (getSherlockActivity() instanceof MainActivity) {  
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);  
		}
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Returns false, so the search view collapses into an action item; it is protected so a
	 * subclass can override it.
	 */
	protected boolean isAlwaysExpanded() {
		return false;
	}
	// SEARCH VIEW
	private void setupSearchView(MenuItem searchItem) {
		if (isAlwaysExpanded()) {
			mSearchView.setIconifiedByDefault(false);
		} else {
			searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		mSearchView.setOnQueryTextListener(this);
	}

	public boolean onQueryTextSubmit(String query) {
		// A blank or whitespace-only query falls back to mask-only filtering instead of text
		// filtering on an empty string.
		if(query.trim().isEmpty()){
			showFullList();
		} else {
			adapter.getTextFilter().filter(query);
		}
		return true;
	}

	public boolean onQueryTextChange(String newText) {
		// Runs on each keystroke, with the same blank check as on submit.
		if(newText.trim().isEmpty()) 
		{
			showFullList();
		}else{
			adapter.getTextFilter().filter(newText);
		}
		return true;
	}

	private void showFullList() {   
		// Reads the same preference file and key as the other mask reads, through the application
		// context.
		SharedPreferences settings = getSherlockActivity().getApplicationContext().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
		int enabledCategoriesMask = settings.getInt("enabledCategoriesMask",CommonUtils.getBitMaskFullEnabledCategories());
		applyFilter(enabledCategoriesMask);
	}
}
