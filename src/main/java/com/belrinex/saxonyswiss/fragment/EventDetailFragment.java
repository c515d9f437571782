/*
 * Shows one event's details (title, teaser, description, location, image, date and time, favourite
 * star) and offers actions to mark it as a favourite, open its location on a map or as a detail
 * page, and add it to the device calendar. newInstance hands the event in as a field, and
 * onSaveInstanceState stores it as a Parcelable under KEY_CONTENT so that onCreate and
 * onCreateView can restore it after recreation. The FavoriteManager built in onAttach is read by
 * the options menu, the view setup and the click handler. These keep the "add favourite" menu item
 * visible only for non-favourites and the star visible only for favourites. Navigation looks up
 * the event's location id among the major event's locations and hands the new fragment to
 * MainActivity.switchContent.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class EventDetailFragment extends SherlockFragment implements
		View.OnClickListener {
	
	public static String FragmentTag = "EventDetailFragment";

	private static final String KEY_CONTENT = "EventDetailFragment:Content";
	/**
	 * Set by newInstance and restored from saved state, never from the arguments bundle, so it
	 * survives recreation only through onSaveInstanceState.
	 */
	private CTEvent event = null;
	
	AQuery aq;
	FavoriteManager favoriteManager;
	private Menu menu;
	
	/**
	 * Only the tag goes into the arguments; the event is assigned to the field directly and is not
	 * part of the Bundle.
	 */
	public static EventDetailFragment newInstance(CTEvent event) {
		EventDetailFragment f = new EventDetailFragment();
		f.event = event;
	    Bundle bundle = new Bundle();
	    bundle.putString("FragmentTag", FragmentTag);
	    f.setArguments(bundle);		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Restores the event only when onSaveInstanceState wrote it before; on a first creation
		// the value from newInstance is kept.
		if ((savedInstanceState != null)
				&& (savedInstanceState.containsKey(KEY_CONTENT))) {
			event = savedInstanceState.getParcelable(KEY_CONTENT);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu mn, MenuInflater inflater) {
		this.menu = mn;
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.event_details, menu);
	    
		// Needs favoriteManager, which onAttach creates before the menu is ever built; the add
		// item is shown only while the event is not yet a favourite.
		menu.findItem(R.id.menu_fav_add).setVisible(!this.favoriteManager.isFavorite(event));
	    menu.findItem(R.id.menu_add_to_cal).setVisible(true);
			    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Returns true for every item, unknown ids included, so each selection counts as handled
	    // here.
	    switch (item.getItemId()) {
	    	case R.id.menu_fav_add:
	    		boolean isAdded = addToFavorites();
	    				
	    		// The menu item follows the result of addFavorite, while the star below is set
	    		// from the manager's current state rather than from isAdded.
	    		item.setVisible(!isAdded);
	    		
	    		boolean isFav = this.favoriteManager.isFavorite(event);
	    		if (isFav) {
	    			aq.id(R.id.favstar).visible();
	    		} else {
	    			aq.id(R.id.favstar).gone();
	    		}
	    		break;
	    	case R.id.menu_switch_to_map:
	    		// A location id of zero or less means no location, and then the item does nothing,
	    		// not even a toast.
	    		if ((event.getLocation() > 0)) {
	    			// Every location whose id matches is collected, so duplicates all reach the
	    			// map fragment, while the map is centred on the first match.
	    			Iterator<CTLocation> iter = CTMajorEventHolder.getInstance().getMajorEvent(getActivity()).getLocations().iterator();
	    			ArrayList<CTLocation> locations = new ArrayList<CTLocation>();
					while (iter.hasNext()) {
						CTLocation loc = iter.next();
										
						if (loc.getId() == event.getLocation()) {
							locations.add(loc);
						}
					}
					if (locations.size() > 0) {
						// Built only to carry the first match's latitude and longitude as the map
						// centre.
						Location position = new Location("");
						position.setLatitude(locations.get(0).getLatitude());
						position.setLongitude(locations.get(0).getLongitude());
						switchFragment(new NearLocationsMapFragment(locations, position, true));
					} else {
						Toast.makeText(getActivity().getApplicationContext(), "Zugehörige Location wurde nicht gefunden.", Toast.LENGTH_LONG).show();
					}
					
		    			
	    		}
	    		break;
	    	case R.id.menu_add_to_cal:
				addToCalendar();
				break;
	    	default:
	    		break;
	    }
	    return true;
	}
	
	
	  @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
			// Created on attach so that onCreate, onCreateView and the menu callbacks all find it
			// ready.
			this.favoriteManager = FavoriteManager.newInstance(getSherlockActivity().getApplicationContext());
	  }	
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Same restore as in onCreate, done again here so the view is built from the saved event.
		if ((savedInstanceState != null)
				&& (savedInstanceState.containsKey(KEY_CONTENT))) {
			event = savedInstanceState.getParcelable(KEY_CONTENT);
		}
		
		if ((event != null)) {
			String title = event.getTitle();
			String subtitle = (String) getText(R.string.app_name);
			getSherlockActivity().getSupportActionBar().setTitle(title);
			getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

			// The analytics label joins the key and the title, e.g. "EventDetailFragment:Content -
			// Concert".
			CommonUtils.hitAnalytics(((MyApplication) getSherlockActivity()
					.getApplication()),
					KEY_CONTENT
							.concat(" - ")
							.concat(event.getTitle()));
			
		}

		View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
		aq = new AQuery(view);
		
		aq.id(R.id.title).text(event.getTitle());
		aq.id(R.id.teaser).text(event.getTeaser());
		aq.id(R.id.description).text(event.getDescription());
		
		// INVISIBLE keeps the location row's space in the layout, unlike GONE used for date and
		// time.
		if (event.getLocation() > 0) {
			aq.id(R.id.location).text(event.getLocationTitle());
		} else {
			aq.id(R.id.location).visibility(View.INVISIBLE);
		}
		
		aq.id(R.id.btn_toLocation).clicked(this);

		String imageurl = event.getImage();
		// The remote image is loaded when the device is online or AQuery already has it cached; an
		// empty or null URL, or being offline without a cache, falls back to the default drawable.
		if (imageurl != null && !imageurl.isEmpty()) {
			if (CommonUtils.isOnline(getActivity().getApplicationContext())
				|| (aq.getCachedImage(imageurl) != null)) {
				aq.id(R.id.image).image(imageurl);
			} else {
				aq.id(R.id.image).image(R.drawable.ic_event_default);
			}
		} else {
			aq.id(R.id.image).image(R.drawable.ic_event_default);
		}
		
		
		
				
		// The date row is removed from the layout when the event has no start date.
		String _date = event.getHumanReadableStartDate();
	    if (_date != null) {
	    	aq.id(R.id.eventdate).text("Datum: ".concat(_date)).visible();
	    } else {
	    	aq.id(R.id.eventdate).gone();
	    }
		
	    // Start "18:00" and end "20:00" give "18:00 - 20:00"; equal values (compared ignoring
	    // case) or a missing end give "18:00"; a missing start hides the row even if an end time
	    // exists.
	    String _time = null;
	    String _starttime = event.getHumanReadableStartTime();
	    String _endtime = event.getHumanReadableEndTime();
	    if (_starttime != null) {
	    	if (_endtime != null) {
		    	if (!_starttime.equalsIgnoreCase(_endtime)) {
		    		_time = _starttime + " - " + _endtime;
		    	} else {
		    		_time = _starttime;
		    	}
	    	} else {
	    		_time = _starttime;
	    	}
	    } 
	    if (_time != null) {
	    	aq.id(R.id.eventtime).text("Zeit: ".concat(_time)).visible();
	    } else {
	    	aq.id(R.id.eventtime).gone();
	    }

	    aq.id(R.id.bt_save_to_calendar).clicked(this);
	    
	    ImageButton bt = (ImageButton) aq.id(R.id.favstar).getView();
	    // Returns false so the touch is not consumed and the click listener set below still fires.
	    bt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AQUtility.debug("ImageButton on Touch");
				
				return false;
			}
		});
    	aq.id(R.id.favstar).clicked(this);
    	
    	// The star is visible only for favourites, so tapping it always means removing one.
    	boolean isFav =  this.favoriteManager.isFavorite(event);
		if (isFav) {
			aq.id(R.id.favstar).visible();
		} else {
			aq.id(R.id.favstar).gone();
			}
			    	
	    return view;
	
	}
	
	/**
	 * Does nothing when the fragment is detached or the host is not MainActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getSherlockActivity() != null) {
			if (getSherlockActivity() instanceof MainActivity) {
				MainActivity mainactivity = (MainActivity) getActivity();
				mainactivity.switchContent(fragment);
			} 
		}
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Written here so both onCreate and onCreateView can restore the event after recreation.
		outState.putParcelable(KEY_CONTENT, event);
	}

	/**
	 * Returns the manager's result and shows a short toast for either outcome.
	 */
	private boolean addToFavorites() {

		boolean isAdded = this.favoriteManager.addFavorite(event);
				
	    if (isAdded) {
	    	Toast.makeText(getSherlockActivity(),
		    		R.string.event_fav_is_added, Toast.LENGTH_SHORT).show();	    		
		} else {
			Toast.makeText(getSherlockActivity(),
		    		R.string.event_fav_is_not_added, Toast.LENGTH_SHORT).show();	    				    		
		}
	    return isAdded;

	}

	
	/**
	 * Opens the calendar editor with an event MIME type, passing start time, title, description
	 * and location title; no end time is passed, and getStartDateTime must not be null.
	 */
	private void addToCalendar() {
		long startTime = event.getStartDateTime().getTime();

		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", startTime);
		intent.putExtra("title", event.getTitle());
		intent.putExtra("description", event.getDescription());
		intent.putExtra("eventLocation", event.getLocationTitle());

		startActivity(intent);
		
	}
	

	@Override
	public void onClick(View v) {
	
		switch (v.getId()) {
	
			case R.id.bt_save_to_calendar:
				addToCalendar();
				break;		
			
			case R.id.favstar:
				// Removes the favourite, re-reads the state to hide the star, then invalidates the
				// menu so onCreateOptionsMenu runs again and shows the add item.
				this.favoriteManager.removeFavorite(event);
				
				if (this.favoriteManager.isFavorite(event)) {
					v.setVisibility(View.VISIBLE);				
				} else {
					v.setVisibility(View.GONE);				    				
				}
				
				getSherlockActivity().invalidateOptionsMenu();

				break;		

			case R.id.btn_toLocation:
    			// Opens the first matching location's detail pager and stops; a toast is shown
    			// when nothing matches or when the location id is zero or less.
    			Iterator<CTLocation> iter = CTMajorEventHolder.getInstance().getMajorEvent(getActivity()).getLocations().iterator();
    			boolean found = false;
    			if ((event.getLocation() > 0)) {
					while (iter.hasNext()) {
						CTLocation loc = iter.next();
										
						if (loc.getId() == event.getLocation()) {
					        found = true;
					        Fragment newContent = LocationDetailsPagerFragment.newInstance(loc);
					        switchFragment(newContent);
					        break;
						}
					}            		
    			}
    			
				if (!found) {
					Toast.makeText(getActivity().getApplicationContext(), "Zugehörige Location wurde nicht gefunden.", Toast.LENGTH_LONG).show();
				}

				break;		

			default:
				break;
		}
	}
	

}
