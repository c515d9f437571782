/*
 * Shows the tours of the current major event in a list and opens a TrailDetailFragment for the
 * tapped entry. onAttach creates the adapter. onCreate runs after it, fills the adapter with the
 * tours from CTMajorEventHolder and installs it. onCreateView sets the action bar and inflates the
 * list layout. Replacing the shown fragment goes through MainActivity.switchContent, and the
 * add-track menu item starts GPSTrackerActivity.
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

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.GPSTrackerActivity;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.TrailListAdapter;
import com.belrinex.saxonyswiss.model.CTMajorEvent;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class TrailListFragment extends SherlockListFragment {
    public static String FragmentTag = "TrailListFragment";

    private TrailListAdapter adapter;
    ArrayList<CTTour> trails;
    CTMajorEventHolder majorEventHolder;
    CTMajorEvent majorevent;
    AQuery aq;

    public static TrailListFragment newInstance() {
        TrailListFragment f = new TrailListFragment();
        Bundle args = new Bundle();
        args.putString("FragmentTag", FragmentTag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AQUtility.debug("onCreate TrailListFragment");
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // When no major event is available the adapter stays empty, but it is still installed
        // below.
        this.majorEventHolder = CTMajorEventHolder.getInstance();
        this.majorevent = this.majorEventHolder
                .getMajorEvent(getSherlockActivity());
        if (this.majorevent != null && this.adapter != null) {
            this.adapter.setTrails(this.majorevent.getTours());
            this.adapter.notifyDataSetChanged();
        }

        setListAdapter(this.adapter);
    }

    @Override
    public void onAttach(Activity act) {
        AQUtility.debug("onAttach TrailListFragment");
        super.onAttach(act);
        this.adapter = new TrailListAdapter(act);
        this.trails = new ArrayList<CTTour>();
        this.aq = new AQuery(act);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_tour_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so even items not handled here stop at this fragment.
        switch (item.getItemId()) {
            case R.id.menu_add_track:
                Intent gpstracker = new Intent(getSherlockActivity()
                        .getApplicationContext(), GPSTrackerActivity.class);
                startActivity(gpstracker);
                break;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AQUtility.debug("onCreateView TrailListFragment");
        String title = (String) getText(R.string.label_navi_trails);
        String subtitle = (String) getText(R.string.app_name);
        getSherlockActivity().getSupportActionBar().setTitle(title);
        getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
        CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_traillist, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Fragment newContent = null;

        // Positions index the adapter's tours; a null item leaves newContent null, and it is
        // passed on unchanged.
        CTTour trail = (CTTour) this.adapter.getItem(position);
        if (trail != null) {
            newContent = TrailDetailFragment.newInstance(trail);
        }
        switchFragment(newContent);
    }

    private void switchFragment(Fragment fragment) {

        // Without a MainActivity host the click has no effect.
        if (getSherlockActivity() instanceof MainActivity) {
            MainActivity mainAct = (MainActivity) getActivity();
            mainAct.switchContent(fragment);
        }
    }
}
