/*
 * Shows one location as a row of swipeable pages under a title strip, with actions for favourites,
 * blog messages and a map view. onAttach restores the location and builds ContentPagerAdapter,
 * which creates every child page up front but registers only the profile. prepareAppConfig then
 * takes the location's config and lets perfomLocationConfig add or drop each optional page by its
 * service flag. onCreateView sets the action bar, binds the adapter to the ViewPager and styles
 * the TitlePageIndicator. The location and config are saved with the instance state and reapplied
 * to the adapter on restore.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocatonConfig;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class LocationDetailsPagerFragment extends SherlockFragment implements
		TitlePageIndicator.OnCenterItemClickListener {

	public static String FragmentTag = "LocationDetailsPagerFragment";

	CTLocation location;
	/**
	 * Null until prepareAppConfig copies it from the location; it decides which optional pages the
	 * adapter shows.
	 */
	CTLocatonConfig locationConfig;
	FavoriteManager favoriteManager;
	ContentPagerAdapter adapter;
	AQuery aq;

	/**
	 * Static, so it holds the pager from the most recent onCreateView of any instance, and
	 * onCenterItemClick acts on that one.
	 */
	private static ViewPager vp;

	public static LocationDetailsPagerFragment newInstance(CTLocation location) {

		LocationDetailsPagerFragment f = new LocationDetailsPagerFragment();

		f.location = location;
		// The config is null here and is stored as such; the real value is taken from the location
		// in prepareAppConfig.
		f.locationConfig = null;

		Bundle bundle = new Bundle();
		bundle.putParcelable("location", location);
		bundle.putParcelable("locationConfig", f.locationConfig);
		bundle.putString("FragmentTag", FragmentTag);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// onAttach runs before onCreateView, so location is set before onCreateView reads its
		// title.
		location = getArguments().getParcelable("location");
		favoriteManager = FavoriteManager.newInstance(activity);
		aq = new AQuery(activity);

		// The adapter must exist before prepareAppConfig applies the config to it. On the first
		// attach locationConfig is still null while the constructor runs, so at first only the
		// profile page is present.
		adapter = new ContentPagerAdapter(getChildFragmentManager());

		prepareAppConfig();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("location", location);
		outState.putParcelable("locationConfig", locationConfig);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);

		AQUtility.debug("GalleryListFragment", "onViewStateRestored");

		// The bundle is null on first creation. Otherwise the saved config and location replace
		// the current ones, and the page set is rebuilt from that config.
		if (savedInstanceState != null) {

			locationConfig = savedInstanceState
					.getParcelable("locationConfig");
			location = savedInstanceState.getParcelable("location");

			if (adapter != null) {
				adapter.perfomLocationConfig(locationConfig);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		AQUtility.debug("onCreateOptionsMenu");
		inflater.inflate(R.menu.blog_actions, menu);
		// The add action is shown only while the location is not yet a favourite.
		boolean visible = !favoriteManager.isFavorite(location);
		menu.findItem(R.id.menu_fav_add).setVisible(visible);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_add_message:

			Fragment mContent = AddBlogMessageFragment.newInstance(location);
			switchFragment(mContent);

			break;

		case R.id.menu_fav_add:

			// Once the location is stored, the add action is hidden and the profile page is told
			// the result; if storing fails the item stays visible. The instanceof test passes
			// whenever the profile page exists.
			boolean isAdded = addToFavorites();
			item.setVisible(!isAdded);

			if (adapter.profilFragment instanceof LocationDetailProfileFragment) {
				adapter.profilFragment.setFavStart(isAdded);
			}

			break;

		case R.id.menu_switch_to_map:

			// A Location with an empty provider name only carries this place's coordinates to the
			// map.
			Location position = new Location("");
			position.setLatitude(location.getLatitude());
			position.setLongitude(location.getLongitude());

			ArrayList<CTLocation> locations = new ArrayList<CTLocation>();
			locations.add(location);

			// The map receives a list holding just this location, together with its coordinates.
			Fragment gContent = new NearLocationsMapFragment(locations, position,
					true);
			switchFragment(gContent);

			break;
		}

		// Returns true for every item, matched or not.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String title = location.getTitle();
		String subtitle = (String) getText(R.string.sublabel_location_detail);

		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

		MyApplication application = (MyApplication) getSherlockActivity()
				.getApplication();
		// Logs a hit that names the location, for example the tag followed by " - " and its title;
		// a second hit with the bare tag is recorded further down.
		CommonUtils.hitAnalytics(application,
				FragmentTag.concat(" - ").concat(location.getTitle()));

		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.above_pager_view, container, false);

		vp = (ViewPager) view.findViewById(R.id.viewpager);
		// The adapter was built in onAttach and has already been filtered by the config, so the
		// pager's first count includes the enabled pages.
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Page 0 is the profile, because its key is the lowest and perfomLocationConfig never
		// removes it.
		vp.setCurrentItem(0);

		// Bind the title indicator to the adapter
		TitlePageIndicator indicator = (TitlePageIndicator) view
				.findViewById(R.id.indicator);

		// The indicator takes its titles from the adapter's getPageTitle.
		indicator.setViewPager(vp);

		indicator.setOnCenterItemClickListener(this);
		indicator.setOnPageChangeListener(new MyPageChangeListener());
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(getResources().getColor(R.color.pager_text_color));
		indicator.setFooterColor(getResources().getColor(R.color.pager_footer_color));
		indicator.setSelectedColor(getResources().getColor(R.color.pager_selected_color));
		indicator.setSelectedBold(false);

		indicator.setTypeface(Typeface.SANS_SERIF);
		// 18 dp converted to pixels for this device's screen density.
		indicator
				.setTextSize(AQUtility.dip2pixel(getSherlockActivity()
						.getApplicationContext(), 18f));

		CommonUtils.hitAnalytics(application, FragmentTag);

		return view;
	}

	@Override
	public void onCenterItemClick(int position) {
		// Tapping the centred title scrolls smoothly to that page.
		vp.setCurrentItem(position, true);
	}

	// ///////////////////////////////////////////////////////
	// INNER CLASS //
	// ///////////////////////////////////////////////////////
	public class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		public MyPageChangeListener() {
			super();
		}

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
		}
	}

	/**
	 * Maps pager positions to pages through a SparseArray keyed by the POS constants. Keys stay
	 * sorted, so pages appear in POS order whatever order they were added in, and a disabled page
	 * leaves no gap: the later pages move up.
	 */
	public class ContentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * These are keys, not pager positions: position p shows the page with the p-th smallest
		 * registered key.
		 */
		private static final int POS_PROFILE = 0;
		private static final int POS_EVENT = 1;
		private static final int POS_BLOG = 2;
		private static final int POS_COUPON = 3;
		private static final int POS_DEALS = 4;
		private static final int POS_RAFFLE = 5;
		private static final int POS_MENUTABLE = 6;
		private static final int POS_RESERVATION = 7;
		private static final int POS_PANORAMA = 8;
		private static final int POS_GALLERY = 9;
		private static final int POS_TRAILS = 10;

		/**
		 * Holds only the pages now shown; the fields below keep every page so it can be added back
		 * later.
		 */
		private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

		private LocationDetailProfileFragment profilFragment;
		private LocationDetailEventListFragment eventFragment;
		private BlogListFragment blogFragment;
		private LocationDetailCouponFragment couponFragment;
		private LocationDetailDealsFragment dealsFragment;
		private LocationDetailRaffleFragment raffleFragment;
		private LocationDetailMenutableFragment menutableFragment;
		private LocationDetailReservationFragment reservationFragment;
		private PanoramasListFragment panoramaFragment;
		private GalleryListFragment galleryFragment;
		private LocationDetailTrailListFragment toursFragment;

		public ContentPagerAdapter(FragmentManager fm) {

			super(fm);

			profilFragment = LocationDetailProfileFragment
					.newInstance(location);

			eventFragment = LocationDetailEventListFragment
					.newInstance(location);

			blogFragment = BlogListFragment.newInstance(location);

			couponFragment = LocationDetailCouponFragment.newInstance(location);

			dealsFragment = LocationDetailDealsFragment.newInstance(location);

			raffleFragment = LocationDetailRaffleFragment.newInstance(location);

			menutableFragment = LocationDetailMenutableFragment
					.newInstance(location);

			reservationFragment = LocationDetailReservationFragment
					.newInstance(location);

			panoramaFragment = PanoramasListFragment.newInstance(location);

			galleryFragment = GalleryListFragment.newInstance(location);

			toursFragment = LocationDetailTrailListFragment
					.newInstance(location);

			// Profile is added without any condition and nothing removes it, so the pager always
			// has at least one page.
			mFragments.append(POS_PROFILE, profilFragment);

			// With the config still null this removes every optional key, leaving only the
			// profile.
			perfomLocationConfig(locationConfig);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// With keys {0, 2, 9} (profile, blog, gallery), getCount is 3 and position 2 maps to
			// key 9, the gallery page.
			int key = mFragments.keyAt(position);
			return mFragments.get(key);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int key = mFragments.keyAt(position);
			// Each child's newInstance may store its tab label under "FragmentTitle"; a page
			// without one gets an empty title.
			return mFragments.get(key).getArguments()
					.getString("FragmentTitle", "");
		}

		/**
		 * Each optional page is added when its flag is set and removed when not, so a later call
		 * with another config brings the set in line with it. append replaces an existing entry,
		 * and removing an absent key does nothing. A null config removes every optional page.
		 */
		public void perfomLocationConfig(CTLocatonConfig config) {

			if (config != null) {

				if (!config.isEventServiceAvailable()) {
					mFragments.remove(POS_EVENT);
				} else {
					mFragments.append(POS_EVENT, eventFragment);
				}

				if (!config.isBlogServiceAvailable()) {
					mFragments.remove(POS_BLOG);
				} else {
					mFragments.append(POS_BLOG, blogFragment);
				}

				if (!config.isMenutableServiceAvailable()) {
					mFragments.remove(POS_MENUTABLE);
				} else {
					mFragments.append(POS_MENUTABLE, menutableFragment);
				}

				if (!config.isReservationServiceAvailable()) {
					mFragments.remove(POS_RESERVATION);
				} else {
					mFragments.append(POS_RESERVATION, reservationFragment);
				}

				if (!config.isGalleryServiceAvailable()) {
					mFragments.remove(POS_GALLERY);
				} else {
					mFragments.append(POS_GALLERY, galleryFragment);
				}

				if (!config.isPanoramaServiceAvailable()) {
					mFragments.remove(POS_PANORAMA);
				} else {
					mFragments.append(POS_PANORAMA, panoramaFragment);
				}

				if (!config.isCouponServiceAvailable()) {
					mFragments.remove(POS_COUPON);
				} else {
					mFragments.append(POS_COUPON, couponFragment);
				}

				if (!config.isDealServiceAvailable()) {
					mFragments.remove(POS_DEALS);
				} else {
					mFragments.append(POS_DEALS, dealsFragment);
				}

				if (!config.isRaffleServiceAvailable()) {
					mFragments.remove(POS_RAFFLE);
				} else {
					mFragments.append(POS_RAFFLE, raffleFragment);
				}
				
				if (!config.isTourServiceAvailable()) {
					mFragments.remove(POS_TRAILS);
				} else {
					mFragments.append(POS_TRAILS, toursFragment);
				}

			} else {

				mFragments.remove(POS_EVENT);
				mFragments.remove(POS_BLOG);
				mFragments.remove(POS_COUPON);
				mFragments.remove(POS_DEALS);
				mFragments.remove(POS_RAFFLE);
				mFragments.remove(POS_MENUTABLE);
				mFragments.remove(POS_RESERVATION);
				mFragments.remove(POS_PANORAMA);
				mFragments.remove(POS_GALLERY);
				mFragments.remove(POS_TRAILS);
			}

			// Tells the ViewPager and the indicator that the count and titles may have changed.
			notifyDataSetChanged();

		}
	}

	// ///////////////////////////////////////////////////////
	// FUNCTIONALITY //
	// ///////////////////////////////////////////////////////
	private void switchFragment(Fragment fragment) {

		// Navigation needs both a fragment and a MainActivity host; otherwise the action is
		// ignored.
		if (fragment != null && getSherlockActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);
		}
	}

	private boolean addToFavorites() {
		// The manager's answer picks the toast here and sets the menu state in
		// onOptionsItemSelected.
		boolean isAdded = favoriteManager.addFavorite(location);

		if (isAdded) {
			Toast.makeText(getSherlockActivity(), R.string.location_fav_is_added, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getSherlockActivity(), R.string.location_fav_is_not_added, Toast.LENGTH_SHORT).show();
		}

		return isAdded;
	}

	private void prepareAppConfig() {

		// The spinner is turned on and off around work that finishes within this one synchronous
		// call.
		getSherlockActivity().setProgressBarIndeterminateVisibility(true);

		// The config comes straight from the location object, with no request.
		this.locationConfig = this.location.getConfig();
		// The panorama URL from the config is copied onto the location itself.
		this.location.setPanoConfig(this.locationConfig
				.getPanoConfigurationUrl());

		// Applies the real config, replacing the profile-only set the constructor left.
		adapter.perfomLocationConfig(this.locationConfig);

		getSherlockActivity().setProgressBarIndeterminateVisibility(
				false);
	}
}
