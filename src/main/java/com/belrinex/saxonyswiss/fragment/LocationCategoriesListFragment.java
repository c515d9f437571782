/*
 * Lists location categories; tapping one saves a category bit mask and opens the locations list.
 * The first entry stands for all categories. The mask is written to the same preference file and
 * key that FilterDialogFragment uses, so the chosen category becomes the stored filter. Navigation
 * goes through MainActivity.switchContent.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.belrinex.saxonyswiss.adapter.LocationCategoriesListAdapter;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class LocationCategoriesListFragment extends SherlockListFragment {

	/**
	 * A static field shared by every instance and replaced with a new adapter on each onAttach.
	 */
	private static LocationCategoriesListAdapter adapter;
	public static String FragmentTag = "LocationCategoriesListFragment";

	public static LocationCategoriesListFragment newInstance() {
		LocationCategoriesListFragment fragment = new LocationCategoriesListFragment();
		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AQUtility.debug("onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// onAttach runs before onCreate, so the adapter created there is the one set here.
		setListAdapter(adapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AQUtility.debug("onCreateView");

		String title = (String) getText(R.string.label_navi_locations);
		String subtitle = (String) getText(R.string.app_name);

		// Sets the action bar title and subtitle each time the view is created.
		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);

		return inflater.inflate(R.layout.fragment_locationlist, container,
				false);

	}

	@Override
	public void onAttach(Activity activity) {
		AQUtility.debug("onAttach");
		super.onAttach(activity);
		adapter = new LocationCategoriesListAdapter(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		int enabledCategoriesMask;

		// The first entry shows all categories
		if (position > 0)
			enabledCategoriesMask = (int) adapter.getItemId(position);
		else
			enabledCategoriesMask = CommonUtils.getBitMaskFullEnabledCategories();

		SharedPreferences settings = getSherlockActivity().getSharedPreferences(
				FilterDialogFragment.SETTING_KEY, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("enabledCategoriesMask", enabledCategoriesMask);
		// commit writes synchronously, so the mask is stored before the locations list is created.
		editor.commit();

		Fragment newContent = LocationsListFragment.newInstance();

		switchFragment(newContent);

	}

	private void switchFragment(Fragment fragment) {
		if (getSherlockActivity() == null)
			return;

		// The new content is shown only when the host is MainActivity.
		if (getSherlockActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);

		}

	}

}
