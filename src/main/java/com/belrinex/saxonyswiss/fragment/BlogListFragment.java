/*
 * Shows the messages posted for one location in a list and opens a detail dialog for a tapped
 * entry. The location arrives through newInstance. onAttach creates the adapter and the AQuery
 * helper before onCreate installs that adapter. Every onResume asks prepareBlog to fetch messages,
 * but the fetch only happens while the adapter is still empty. Fetched messages flow from
 * cbLocationMessages through the shared items list into updateListView. onSaveInstanceState and
 * onViewStateRestored carry both the items and the location across recreation, so a restored list
 * is not fetched again.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.LocationMessageListAdapter;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class BlogListFragment extends SherlockListFragment {
	public static String FragmentTag = "BlogListFragment";

	// data
	CTLocation location;
	ArrayList<CTLocationMessage> items;
	LocationMessageListAdapter adapter;
	AQuery aq;

	public BlogListFragment() {

	}

	public static BlogListFragment newInstance(CTLocation location) {
		BlogListFragment f = new BlogListFragment();
		// location and items are set on the instance as well as in the arguments; after the system
		// recreates the fragment through the empty constructor, these fields are filled again only
		// by onViewStateRestored from saved state.
		f.location = location;
		f.items = new ArrayList<CTLocationMessage>();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("items", f.items);
		bundle.putParcelable("location", location);
		bundle.putString("FragmentTitle", "Blog");
		bundle.putString("FragmentTag", FragmentTag);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach runs before onCreate, so adapter already exists here and the list is bound to
		// it from the start.
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bloglist, container,
				false);
		// empty view
		TextView emptyview = (TextView) view.findViewById(R.id.emptyText);
		emptyview
				.setText("Verfasse den ersten Eintrag und bewerte die Location!");

		// hit analytics
		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(), FragmentTag);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A recreated fragment gets a fresh, empty adapter here, which is why the saved items are
		// pushed back into it in onViewStateRestored.
		adapter = new LocationMessageListAdapter(getSherlockActivity());
		// instantiate AQuery
		aq = new AQuery(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The adapter's current items are saved, not the items field, so what was on screen is
		// what comes back.
		super.onSaveInstanceState(outState);
		// location message list
		outState.putParcelableArrayList("locationmessages",
				adapter.getItems());
		// current location
		outState.putParcelable("location", location);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Null on first creation; in that case the list stays empty until the request started by
		// prepareBlog returns.
		if (savedInstanceState != null) {
			// location message list
			items = savedInstanceState
					.getParcelableArrayList("locationmessages");
			// current location
			location = savedInstanceState.getParcelable("location");
			// update listview
			updateListView(items);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but prepareBlog only sends a request when nothing is shown, so
		// returning to a filled list costs no request.
		prepareBlog();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		showDetails(position);
	}

	public void updateListView(ArrayList<CTLocationMessage> items) {
		// Guards calls made before onAttach has created the adapter; notifyDataSetChanged makes
		// the ListView redraw with the new rows.
		if (adapter != null) {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	public void showDetails(int position) {
		// adapter containing all current items in the list view
		CTLocationMessage blogmessage = (CTLocationMessage) adapter
				.getItem(position);
		// check wether activity ist not null and MainActivity otherwise you
		// can't call the showLocationBlogMessageDetailDialog method
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			// Only a MainActivity host can show the detail dialog; under any other host a tap does
			// nothing.
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showLocationBlogMessageDetailDialog(blogmessage);

		}

	}
	
	/**
	 * Example: a null location or one with id 0 never triggers a request, while a location with id
	 * 42 and an empty adapter sends getLocationMessages with locationId=42.
	 */
	private void prepareBlog() {
		// load the location messages from CT if none are shown yet
		if (location!=null && location.getId()!=0 && adapter.isEmpty()) {
			String url = "http://www.service-host.example/service/service.php".concat("?cmd=getLocationMessages");

			// add location parameter
			if (Const.DEBUGMODE) {
				url = url.concat("&locationId="
						+ String.valueOf(location.getId()));
			} else {
				url = url.concat("&locationId="
						+ String.valueOf(location.getId()));
			}
			// The response body is parsed as a JSONObject and handed to cbLocationMessages once
			// the request finishes.
			aq.ajax(url, JSONObject.class, cbLocationMessages);
		} 
	}
	
	
	private final AjaxCallback<JSONObject> cbLocationMessages = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {

			// The callback can arrive after the fragment was detached; without an activity there
			// is no context for a toast, so the result is dropped.
			if (getSherlockActivity() == null)
				return;

			// An HTTP code other than 200, or a missing body, each ends in a long toast and leaves
			// the list as it was.
			if (status.getCode() != 200) {
				Toast.makeText(
						getSherlockActivity().getApplicationContext(),
						"Es konnte keine Location Messages abgerufen werden.",
						Toast.LENGTH_LONG).show();
			} else if (json == null) {
				Toast.makeText(
						getSherlockActivity().getApplicationContext(),
						"Es ist keine Location Message vorhanden.",
						Toast.LENGTH_LONG).show();
			} else // JSON Object has returned
			{
				ResponseResultArray response = new ResponseResultArray(json);
				if (response.isSuccess()) {
					// Clearing first replaces the entries rather than appending, so a repeated
					// fetch does not duplicate them.
					items.clear();
					items.addAll(CommonUtils
							.createLocationMessageListFromJSON(response
									.getArray()));

					// update list view
					updateListView(items);
				} else {
					// A failure reported by the server shows the server's own message briefly.
					Toast.makeText(
							getSherlockActivity().getApplicationContext(),
							response.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
