/*
 * Lists the picture galleries of one location in a grid and opens a gallery's pictures when one is
 * tapped. On each resume it requests the galleries for the location's id from a web service as
 * JSON. The response callback fills the shared adapter or shows a toast on failure. The adapter's
 * items are saved with the instance state and put back into the adapter when the view state is
 * restored.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.GalleriesGridAdapter;
import com.belrinex.saxonyswiss.model.CTGallery;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class GalleryListFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	AQuery aq;
	/**
	 * Each instance has its own adapter, created in onAttach.
	 */
	private GalleriesGridAdapter adapter;
	/**
	 * Tag and analytics name for this screen; newInstance also stores it in the arguments.
	 */
	public static String FragmentTag = "GalleryListFragment";
	CTLocation location;

	public static GalleryListFragment newInstance(CTLocation location) {
		GalleryListFragment fragment = new GalleryListFragment();
		Bundle args = new Bundle();
		args.putParcelable("location", location);
		args.putString("FragmentTitle", "Bilder");
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);
		// onCreate reads the field back from the arguments. prepareGalleries loads nothing while it
		// is null.
		fragment.location = location;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken from the arguments so the location is still set when the system recreates the
		// fragment without calling newInstance.
		location = getArguments().getParcelable("location");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_galleries, container,
				false);

		// init layout elements
		AQuery aqh = aq.recycle(view);
		View emptyView = aq.id(android.R.id.empty).getView();

		// The adapter comes from onAttach, which runs before onCreateView.
		aqh.id(R.id.gridview).adapter(adapter);
		aqh.id(R.id.gridview).itemClicked(this);
		aqh.id(R.id.gridview).getGridView().setEmptyView(emptyView);

		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);

		return view;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		aq = new AQuery(activity);
		adapter = new GalleriesGridAdapter(activity);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests the galleries on every resume, so coming back to this screen fetches the list
		// again and replaces the items.
		prepareGalleries();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the loaded galleries so a recreated fragment can show them before the next request
		// returns.
		outState.putParcelableArrayList("items", adapter.getItems());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		AQUtility.debug("GalleryListFragment", "onViewStateRestored");

		// Nothing is restored on a first start; the adapter check guards the update when no
		// adapter exists.
		if (savedInstanceState != null) {
			ArrayList<CTGallery> items = savedInstanceState
					.getParcelableArrayList("items");

			if (adapter != null) {
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private final AjaxCallback<JSONObject> cbGetGalleriesFromService = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// The response can arrive after the fragment has left its activity; it is ignored
			// then, since the toasts need a context.
			if (getSherlockActivity() == null)
				return;
			// An HTTP error and a missing JSON body show the same toast.
			if (status.getCode() != HttpURLConnection.HTTP_OK) {
				Toast.makeText(
						GalleryListFragment.this.getSherlockActivity()
								.getApplicationContext(),
						"Es konnte keine Bilder Galerie abgerufen werden.",
						Toast.LENGTH_LONG).show();
			} else if (json == null) {
				Toast.makeText(
						GalleryListFragment.this.getSherlockActivity()
								.getApplicationContext(),
						"Es konnte keine Bilder Galerie abgerufen werden.",
						Toast.LENGTH_LONG).show();
			} else {

				ResponseResultArray response = new ResponseResultArray(json);

				// The request succeeded, but the service reported an error; its own message is
				// shown.
				if (!response.isSuccess()) {
					Toast.makeText(
							GalleryListFragment.this.getSherlockActivity()
									.getApplicationContext(),
							response.getMessage(), Toast.LENGTH_SHORT).show();
				} else {

					// Replaces the grid's contents with the parsed galleries.
					adapter.setItems(CommonUtils
							.createGalleriesFromArray(response.getArray()));

					adapter.notifyDataSetChanged();

				}

			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		Fragment newContent = null;
		// Positions with no gallery produce no fragment, and switchFragment ignores a null
		// fragment.
		CTGallery gallery = (CTGallery) adapter.getItem(position);
		if (gallery != null)
			newContent = PicturesListFragment.newInstance(gallery);

		switchFragment(newContent);
	}

	private void switchFragment(Fragment fragment) {
		if (getSherlockActivity() == null)
			return;

		// Content is switched only when the host is MainActivity; any other host leaves the screen
		// unchanged.
		if (fragment != null && getSherlockActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();

			mainactivity.switchContent(fragment);

		}

	}
	
	/**
	 * Does nothing while location is null. Otherwise it starts an asynchronous request whose
	 * result goes to cbGetGalleriesFromService.
	 */
	private void prepareGalleries() {
		if (location != null) {
			String url = "http://www.service-host.example/service/service.php"
					.concat("?cmd=getLocationGalleries");
			if (Const.DEBUGMODE)
				url += "&locationId=" + String.valueOf(location.getId());
			else
				url += "&locationId=" + String.valueOf(location.getId());

			aq.ajax(url, JSONObject.class, cbGetGalleriesFromService);

		}
	}
}
