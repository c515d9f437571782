/*
 * Shows the panoramas of one CTLocation in a grid and opens a detail view when one is tapped.
 * newInstance stores the location and an empty list both in fields and in the arguments. onAttach
 * builds the AQuery and grid adapter, onCreateView binds that adapter to the grid, and onResume
 * calls preparePanoramas, which requests the location's pano config as JSON while the item list is
 * empty. The callback refills the shared items list with the parsed panoramas and pushes it to the
 * adapter through updateListView. Saved state carries the adapter's items and the location, so a
 * recreated view can refill the grid and, when that list is non-empty, skip the request.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.PanoramasGridAdapter;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTPanorama;
import com.belrinex.saxonyswiss.model.CTPanoramaLocation;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class PanoramasListFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Put into the arguments and used as the screen name for the analytics hit.
	 */
	public static String FragmentTag = "PanoramasListFragment";

	/**
	 * Activity-level AQuery created in onAttach and used to run the panorama request.
	 */
	AQuery aq;
	PanoramasGridAdapter adapter;
	CTLocation location;
	/**
	 * Shared with the request callback, which clears and refills it in place; preparePanoramas
	 * reads its emptiness to decide whether a request is needed.
	 */
	ArrayList<CTPanorama> items;

	public PanoramasListFragment() {
		super();
	}

	/**
	 * The rest of the class reads the fields set here, while the same values are also copied into
	 * the arguments bundle.
	 */
	public static PanoramasListFragment newInstance(CTLocation location) {
		PanoramasListFragment f = new PanoramasListFragment();
		f.location = location;
		f.items = new ArrayList<CTPanorama>();

		// Pack our own arguments into the Bundle
		Bundle bundle = new Bundle();
		bundle.putParcelable("location", f.location);
		// The list is still empty at this point, so the arguments carry no panoramas.
		bundle.putParcelableArrayList("items", f.items);
		bundle.putString("FragmentTitle", "Panoramas");
		bundle.putString("FragmentTag", FragmentTag);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_panoramas, container,
				false);

		// Bound to the inflated view, so the id lookups below search this layout.
		AQuery aq = new AQuery(getSherlockActivity(), view);

		View tv_empty = aq.id(android.R.id.empty).getView();

		// onAttach runs before onCreateView, so the adapter already exists here.
		aq.id(R.id.gridview).adapter(adapter);
		aq.id(R.id.gridview).itemClicked(this);

		// While the adapter has no panoramas, the grid hides itself and shows the
		// android.R.id.empty view.
		aq.id(R.id.gridview).getGridView().setEmptyView(tv_empty);

		CommonUtils.hitAnalytics(
                (MyApplication) getSherlockActivity().getApplication(),
                FragmentTag);
		
		return view;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves what the adapter currently holds, so a restored screen shows the same panoramas.
		outState.putParcelableArrayList("items", adapter.getItems());
		outState.putParcelable("location", location);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The bundle is null on first creation, and the fields set by newInstance stay as they
		// are.
		if (savedInstanceState != null) {
			this.location = savedInstanceState.getParcelable("location");
			this.items = savedInstanceState.getParcelableArrayList("items");
            // and update the listview
            updateListView(this.items);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		aq = new AQuery(activity);
		adapter = new PanoramasGridAdapter(activity);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; the guard in preparePanoramas keeps a loaded list from being
		// fetched again.
		preparePanoramas();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Clicks are acted on only when the host is MainActivity; any other host ignores them.
		if (getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showPanoramaDetailActivity((CTPanorama) parent
					.getItemAtPosition(position));

		}
	}

	/**
	 * Does nothing before onAttach, while the adapter is still null.
	 */
	public void updateListView(ArrayList<CTPanorama> items) {
		if(adapter!=null)
		{
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	private final AjaxCallback<JSONObject> cbGetPanoramasFromService = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {

			// The response can arrive after the fragment has left its activity, and the Toast
			// calls below would then dereference null.
			if (getSherlockActivity() == null)
				return;

			// A non-200 status and a missing JSON body both produce the same message.
			if (status.getCode() != HttpURLConnection.HTTP_OK) {
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"Es konnten keine Panoramen abgerufen werden.",
						Toast.LENGTH_LONG).show();

			} else if (json == null) {
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"Es konnten keine Panoramen abgerufen werden.",
						Toast.LENGTH_LONG).show();
			} else {
				CTPanoramaLocation panoramaLocation = new CTPanoramaLocation(
						json);
				// The list is cleared in place rather than replaced, so the items field keeps the
				// same reference.
				items.clear();
				items.addAll(panoramaLocation.getPanoramas());

                updateListView(items);
			}
		}
	};

	private void preparePanoramas() {
		// A request is sent only when a location is set, its id is not zero and nothing is loaded
		// yet. For example, after a load that returned panoramas, items is non-empty, so a later
		// onResume skips the call.
		if (this.location != null && this.location.getId() != 0
				&& this.items.isEmpty()) {
			if(Const.DEBUGMODE){
				aq.ajax(this.location.getPanoConfig(),
						JSONObject.class, cbGetPanoramasFromService);
			}else{
				aq.ajax(this.location.getPanoConfig(),
                        JSONObject.class, cbGetPanoramasFromService);
			}
		}

	}

}
