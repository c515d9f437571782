/*
 * A navigation menu of buttons: each click builds a new content fragment for the chosen entry and
 * hands it to the hosting MainActivity, which swaps it in through switchContent. The user-messages
 * entry is gated on the stored session, which is restored from the application context on every
 * click. Without a valid session, a toast is shown and the screen does not change. Clicks on ids
 * that have no case, and clicks while the fragment is detached or hosted elsewhere, do nothing.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class MenuFragment extends SherlockFragment implements View.OnClickListener{

	/**
	 * Static, so it is shared by all instances and bound to the view from the most recent
	 * onCreateView.
	 */
	static AQuery aq;

	public static String FragmentTag = "MenuFragment";

	/**
	 * Stores the tag in the arguments bundle, so a recreated fragment still carries it.
	 */
	public static MenuFragment newInstance() {
		MenuFragment fragment = new MenuFragment();
		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FragmentTag);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override  
	@SuppressLint("InflateParams") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
	{  	  
	
		// Inflated with a null parent, so no layout params come from the container; the framework
		// attaches the returned view.
		View v = inflater.inflate(R.layout.fragment_menu, null);  
		aq = new AQuery(v);
		// Only buttons registered here reach onClick; a button left out of this list never
		// navigates.
		aq.find(R.id.bt_navi_arrival).clicked(this);
		aq.find(R.id.bt_navi_attractions).clicked(this);
		aq.find(R.id.bt_navi_information).clicked(this);
		aq.find(R.id.bt_navi_imprint).clicked(this);
		aq.find(R.id.bt_navi_locations).clicked(this);
		aq.find(R.id.bt_navi_events).clicked(this);
		aq.find(R.id.bt_navi_community).clicked(this);
		aq.find(R.id.bt_navi_favourites).clicked(this);
		aq.find(R.id.bt_navi_trails).clicked(this);
		aq.find(R.id.bt_navi_usermessages).clicked(this);
		aq.find(R.id.bt_navi_near_locations).clicked(this);
		aq.find(R.id.bt_navi_near_offers).clicked(this);
		aq.find(R.id.bt_navi_near_users).clicked(this);
		aq.find(R.id.bt_navi_feedback).clicked(this);
		return v;  
	}  

	@Override  
	public void onClick(View v) {  
		Fragment newContent = null;  
		CTSession ctSession = null;

		// Restored before the switch on each click, though only the user-messages case reads it.
		ctSession = CommonUtils.restoreCTSession(getSherlockActivity().getApplicationContext());
		switch (v.getId()) {

		case R.id.bt_navi_locations:
			newContent = LocationCategoriesListFragment.newInstance();
			break;			
		case R.id.bt_navi_near_locations:
			newContent = NearLocationsListFragment.newInstance();
			break;
		case R.id.bt_navi_near_offers:
			newContent = NearOffersMapFragment.newInstance();
			break;
		case R.id.bt_navi_near_users:
			newContent = NearUsersMapFragment.newInstance();
			break;
		case R.id.bt_navi_events:
			newContent = EventListPagerFragment.newInstance();
			break;		
		case R.id.bt_navi_trails:
			newContent = TrailListFragment.newInstance();
			break;	
		case R.id.bt_navi_favourites:
			newContent = FavoriteListPagerFragment.newInstance();
			break;
		case R.id.bt_navi_usermessages:
			
			// With an invalid session, newContent stays null, so the toast is the only effect of
			// the click.
			if(CommonUtils.isSessionValid(ctSession)){
				newContent = UserMessagesListFragment.newInstance();
			} else {
				Toast.makeText(getSherlockActivity().getApplicationContext(), R.string.please_login_for_more,Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.bt_navi_community:
			newContent = CommunityFragment.newInstance();
			break;
			case R.id.bt_navi_attractions:
			// The attractions, information, arrival and imprint entries all use StaticWebFragment
			// and differ only in the page constant.
			newContent = StaticWebFragment.newInstance(StaticWebFragment.WEB_ATTRACTIONS);
			break;			
		case R.id.bt_navi_information:
			newContent = StaticWebFragment.newInstance(StaticWebFragment.WEB_INFORMATION);
			break;
		case R.id.bt_navi_arrival:
			newContent = StaticWebFragment.newInstance(StaticWebFragment.WEB_ARRIVAL);
			break;
		case R.id.bt_navi_feedback:
			newContent = FeedbackFragment.newInstance();
			break;
		case R.id.bt_navi_imprint:
			newContent = StaticWebFragment.newInstance(StaticWebFragment.WEB_IMPRINT);
			break;
		default:
			break;
		}

		// Skips denied and unhandled clicks, which leave newContent null.
		if (newContent != null)
			switchFragment(newContent);
	}

	private void switchFragment(Fragment fragment) {
		// Returns silently when detached; a host that is not a MainActivity is also ignored.
		if (getSherlockActivity() == null) return;  
		if (getSherlockActivity() instanceof MainActivity) {  
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);  
		}  
	}
}
