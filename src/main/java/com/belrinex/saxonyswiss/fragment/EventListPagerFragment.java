/*
 * Pages through twelve months of events, starting with the current month, under a title strip.
 * onCreateView takes all events of the major event from CTMajorEventHolder and builds a
 * ContentPagerAdapter. That adapter creates one EventListFragment per month, each given the same
 * full list. The TitlePageIndicator is linked to the pager; tapping its centre title calls
 * onCenterItemClick, which scrolls the pager held in a static field. Page titles come from each
 * child's "FragmentTitle" argument.
 */
package com.belrinex.saxonyswiss.fragment;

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
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTMajorEvent;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.utils.CommonUtils;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListPagerFragment extends SherlockFragment implements
TitlePageIndicator.OnCenterItemClickListener  {

	public static String FragmentTag = "EventListPagerFragment";
    /**
     * Static, so all instances share it and onCenterItemClick acts on the pager of the view
     * created last.
     */
    private static ViewPager vp;
	
	public static EventListPagerFragment newInstance() {
		EventListPagerFragment f = new EventListPagerFragment();

		Bundle bundle = new Bundle();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        String title = (String) getText(R.string.label_navi_events);
        String subtitle = (String) getText(R.string.app_name);
        getSherlockActivity().getSupportActionBar().setTitle(title);
        getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.above_pager_view,container,false);
    
		CTMajorEventHolder majorEventHolder = CTMajorEventHolder.getInstance();
		CTMajorEvent majorevent = majorEventHolder.getMajorEvent(getSherlockActivity());
		ArrayList<CTEvent> events = majorevent.getEvents();
		
    	vp = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the month pages nested inside this fragment.
        vp.setAdapter(new ContentPagerAdapter(getChildFragmentManager(), events));
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Does nothing for any position.
			@Override
			public void onPageSelected(int position) {

				
				switch (position) {
				default:
					break;
				}
				
			}
		});
		
        // Start with the first page (current month)
        vp.setCurrentItem(0);

        //Set listener for clicking current center item
        TitlePageIndicator indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
        // Binds the title strip to the pager; page changes reach the listener set on the
        // indicator.
        indicator.setViewPager(vp);
        indicator.setOnCenterItemClickListener(this);
        indicator.setOnPageChangeListener(new MyPageChangeListener());
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        indicator.setTextColor(getResources().getColor(R.color.pager_text_color));
        indicator.setFooterColor(getResources().getColor(R.color.pager_footer_color));
        indicator.setSelectedColor(getResources().getColor(R.color.pager_selected_color));
        indicator.setSelectedBold(false);
        indicator.setTypeface(Typeface.SANS_SERIF);
        // 18 dip converted to pixels for the screen density, e.g. 27 px at density 1.5.
        indicator.setTextSize(AQUtility.dip2pixel(getSherlockActivity().getApplicationContext(), 18f));

        CommonUtils.hitAnalytics(
				((MyApplication) getSherlockActivity()
						.getApplication()), FragmentTag);

		return view;
	}
	
   
    @Override
    public void onCenterItemClick(int position) {
    	
    	// Scrolls to the tapped page with animation.
    	vp.setCurrentItem(position, true);
    	
    }
    
    /**
     * Passes page selection on to the base class only.
     */
    public class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
        }
     }

	public class ContentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keys run from 1 to 12, while the pager works with positions 0 to 11.
         */
        private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
 
        // One event list per month, starting with the current month
        public ContentPagerAdapter(FragmentManager fm, ArrayList<CTEvent> events) {
        	
            super(fm);

            // i = 1 adds no months (current month) and i = 12 adds eleven; Calendar.add rolls over
            // the year, so November plus two months is January of the next year.
            for (int i = 1; i <= 12; i++) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, i - 1);
                this.mFragments.append(i, EventListFragment.newInstance(calendar, events));
            }
        }
         
        //How many pages can be swiped
        @Override
        public int getCount() {
            // Always 12, one page per month built in the constructor.
            return mFragments.size();
        }
         
        @Override
        public Fragment getItem(int position) {
            // Position is the storage index, so position 0 is key 1, the current month.
            return mFragments.valueAt(position);
        }
        
		@Override
		public CharSequence getPageTitle(int position) {
			// keyAt and get return the same fragment as valueAt; a missing title yields an empty
			// string.
			int key = mFragments.keyAt(position);
			
			return ((EventListFragment) this.mFragments.get(key)).getArguments().getString("FragmentTitle", "");
		}
        
    }
    
}
