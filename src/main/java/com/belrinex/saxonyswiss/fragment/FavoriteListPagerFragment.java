/*
 * Shows the user's favorites as three swipeable pages (events, locations and trails), each an
 * existing list fragment, with a TitlePageIndicator above the pager that shows the page titles.
 * onAttach creates the FavoriteManager, and onCreateView then sets the action bar texts, builds
 * the pager and indicator and records an analytics hit. Tapping a centered title scrolls the pager
 * to that page. The options menu comes from the favorites menu resource, and its map item, when
 * selected, turns all favorite locations into a list and asks MainActivity to show them on a map.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class FavoriteListPagerFragment extends SherlockFragment implements
		TitlePageIndicator.OnCenterItemClickListener {

	/**
	 * Stored under the "FragmentTag" argument by newInstance and sent as the screen name in the
	 * analytics hit made in onCreateView.
	 */
	public static String FragmentTag = "FavoriteListPagerFragment";

	/**
	 * Static and assigned in onCreateView, so onCenterItemClick reaches the pager built by the
	 * most recent view creation.
	 */
	private static ViewPager vp;
	FavoriteManager favoriteManager;

	public static FavoriteListPagerFragment newInstance() {
		FavoriteListPagerFragment fragment = new FavoriteListPagerFragment();

		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		favoriteManager = FavoriteManager.newInstance(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorite_locations, menu);
		// Both items from the shared menu resource stay in the menu but are hidden, so only its
		// remaining items are shown on this screen.
		menu.findItem(R.id.menu_switch_to_map).setVisible(false);
		menu.findItem(R.id.menu_livemode_on_off).setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_switch_to_map:
			// Favorites are stored as JSON in FavoriteManager and converted to CTLocation objects;
			// a null result skips the map switch entirely.
			ArrayList<CTLocation> mapLocations = CommonUtils
					.createLocationListFromJSON(favoriteManager
							.getAllFavoriteLocations());
			if (mapLocations != null) {
				Fragment newContent = new LocationsMapFragment(mapLocations);
				switchFragment(newContent);
			}
			break;
		default:
			break;
		}

		// Returns true for every item id, including unhandled ones, so the selection is reported
		// as consumed.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The same title and subtitle are set again by MyPageChangeListener each time a page is
		// selected.
		String title = (String) getText(R.string.label_navi_favourites);
		String subtitle = (String) getText(R.string.app_name);

		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

		LinearLayout vg = (LinearLayout) inflater.inflate(
				R.layout.above_pager_view, container, false);
		vp = (ViewPager) vg.findViewById(R.id.viewpager);
		// The child fragment manager is used because the pages are fragments nested inside this
		// fragment.
		vp.setAdapter(new ContentPagerAdapter(getChildFragmentManager()));

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {

				// Only page 0 has a case, and it does nothing.
				switch (position) {
				case 0:

					break;

				}
			}
		});
		vp.setCurrentItem(0);

		TitlePageIndicator indicator = (TitlePageIndicator) vg
				.findViewById(R.id.indicator);
		// Binding the indicator makes it follow the pager, and page changes reach
		// MyPageChangeListener through the indicator.
		indicator.setViewPager(vp);
		indicator.setOnCenterItemClickListener(this);
		indicator.setOnPageChangeListener(new MyPageChangeListener());
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(getResources().getColor(R.color.pager_text_color));
		indicator.setFooterColor(getResources().getColor(
				R.color.pager_footer_color));
		indicator.setSelectedColor(getResources().getColor(
				R.color.pager_selected_color));
		indicator.setSelectedBold(false);
		indicator.setTypeface(Typeface.SANS_SERIF);
		// 18 dp is converted to pixels with the device density, since the indicator takes a pixel
		// size.
		indicator.setTextSize(AQUtility.dip2pixel(getSherlockActivity()
				.getApplicationContext(), 18f));

		// google analytics
		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);

		return vg;
	}

	/**
	 * Resets the action bar title and subtitle on every page selection, in case a page has changed
	 * them.
	 */
	public class MyPageChangeListener extends
			ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);

			String title = (String) getText(R.string.label_navi_favourites);
			String subtitle = (String) getText(R.string.app_name);

			getSherlockActivity().getSupportActionBar().setTitle(title);
			getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
		}
	}

	@Override
	public void onCenterItemClick(int position) {
		// Smooth-scrolls the pager to the page whose title was tapped in the center of the
		// indicator.
		vp.setCurrentItem(position, true);

	}

	/**
	 * Does nothing unless the host is MainActivity, which performs the actual content swap.
	 */
	private void switchFragment(Fragment fragment) {
		if (!(getSherlockActivity() instanceof MainActivity)) {
			return;
		}

		MainActivity mainactivity = (MainActivity) getActivity();
		mainactivity.switchContent(fragment);
	}

	public class ContentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Keys 1 to 3 fix the page order. SparseArray keeps its keys sorted, so indexes 0, 1 and 2
		 * map to events, locations and trails.
		 */
		private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);

			mFragments.append(1, FavoriteEventListFragment.newInstance());
			mFragments.append(2, FavoriteLocationListFragment.newInstance());
			mFragments.append(3, FavoriteTrailsListFragment.newInstance());
		}

		@Override
		public int getCount() {
			// Always 3, one page per fragment added in the constructor.
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The pager position is used as an index, not a key, so position 1 returns the value
			// stored under key 2, the location list.
			return mFragments.valueAt(position);

		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Position to key to fragment yields the same fragment as valueAt(position). The title
			// comes from its "FragmentTitle" argument, for example "Locations" or "Touren", or ""
			// when that argument is missing.
			int key = mFragments.keyAt(position);
			Fragment f = mFragments.get(key);
			return f.getArguments().getString("FragmentTitle", "");
		}
	}
}
