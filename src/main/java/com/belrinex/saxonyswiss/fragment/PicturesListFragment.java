/*
 * Shows the pictures of one CTGallery in a grid together with a ViewPager of full images. Tapping
 * a grid cell makes the pager visible at that position. onAttach builds both adapters and the
 * AQuery, onCreateView binds them, and onResume calls prepareGallery, which fetches the gallery's
 * item data by id. The callback rebuilds the gallery from the response array and gives its
 * pictures to both adapters, so grid positions and pager pages index the same list. Only the
 * gallery is saved in instance state, and restoring it refills both adapters from its pictures.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.PictureFragmentAdapter;
import com.belrinex.saxonyswiss.adapter.PicturesGridAdapter;
import com.belrinex.saxonyswiss.model.CTGallery;
import com.belrinex.saxonyswiss.model.CTPicture;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class PicturesListFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	public static String FragmentTag = "PicturesListFragment";

	AQuery aq;
	/**
	 * Pager adapter built on the child fragment manager, so its pages are fragments nested in this
	 * one.
	 */
	PictureFragmentAdapter mAdapter;
	PicturesGridAdapter adapter;
	/**
	 * Replaced by the gallery that the request callback rebuilds from the response.
	 */
	CTGallery gallery;
	ArrayList<CTPicture> items;

	public PicturesListFragment() {
		super();

	}

	/**
	 * The gallery is stored both in the field that prepareGallery reads and in the arguments.
	 */
	public static PicturesListFragment newInstance(CTGallery gallery) {
		PicturesListFragment f = new PicturesListFragment();

		Bundle bundle = new Bundle();

		f.items = new ArrayList<CTPicture>();
		f.gallery = gallery;
		bundle.putParcelable("gallery", f.gallery);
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

		View view = inflater.inflate(R.layout.fragment_pictures, container,
				false);

		AQuery aq = new AQuery(getSherlockActivity(), view);

		aq.id(R.id.gridview).adapter(adapter);
		aq.id(R.id.gridview).itemClicked(this);

		((ViewPager) aq.id(R.id.pager).getView()).setAdapter(mAdapter);

		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);
		
		return view;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		adapter = new PicturesGridAdapter(activity);
		// Created with null in place of a picture list; setItems fills it after the request or a
		// restore.
		mAdapter = new PictureFragmentAdapter(
				this.getChildFragmentManager(), null);
		aq = new AQuery(activity);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike a one-off load, this runs on every resume while a gallery is set, so returning to
		// the screen fetches the gallery again.
		prepareGallery();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the gallery is saved, because its pictures hold everything both adapters show.
		outState.putParcelable("gallery", this.gallery);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		AQUtility.debug("GalleryListFragment", "onViewStateRestored");
		if (savedInstanceState != null) {
			this.gallery = savedInstanceState.getParcelable("gallery");

			// Both adapters get the same picture list so that a grid position matches a pager
			// page.
			if (adapter != null) {
				adapter.setItems(gallery.getPictures());
				adapter.notifyDataSetChanged();

				mAdapter.setItems(gallery.getPictures());
				mAdapter.notifyDataSetChanged();
			}

		}

	}

	private void prepareGallery() {
		if (gallery != null) {

			// Builds a query for the item data of type gallery; for example, a gallery with id 12
			// appends itemId=12.
			String url = "http://www.appservice.example/service/service.php".concat("?cmd=getItemData")
					.concat("&itemType=gallery");

			url = url.concat("&itemId=" + String.valueOf(gallery.getId()));

			aq.ajax(url, JSONObject.class, cbGetGalleryFromService);
		}
	}

	private final AjaxCallback<JSONObject> cbGetGalleryFromService = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {

			if (getSherlockActivity() == null)
				return;

			// Checks happen in order: HTTP 200, then a non-null body, then the response's success
			// flag, and each failure shows its own Toast.
			if (status.getCode() == HttpURLConnection.HTTP_OK) {

				if (json == null) {
					Toast.makeText(
							getSherlockActivity().getApplicationContext(),
							"Es ist keine Galerie Konfiguration vorhanden.",
							Toast.LENGTH_LONG).show();

				} else {
					ResponseResultArray response = new ResponseResultArray(json);
					if (response.isSuccess()) {
						// Rebuilds the gallery from index 0 of the response array, replacing the
						// one passed to newInstance.
						gallery = CommonUtils.createGalleryFromArray(response.getArray(),0);

						adapter.setItems(gallery.getPictures());
						adapter.notifyDataSetChanged();

						mAdapter.setItems(gallery.getPictures());
						mAdapter.notifyDataSetChanged();

					} else {
						// On a failure flag, the server's own message is shown briefly.
						Toast.makeText(
								getSherlockActivity().getApplicationContext(),
								response.getMessage(), Toast.LENGTH_SHORT)
								.show();

					}

				}
			} else {
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"Es konnte keine Galerie Konfiguration abgerufen werden.",
						Toast.LENGTH_LONG).show();

			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The listener receives only the grid, so the pager is found through the root view. The
		// grid position is used directly as the page index, which works because both adapters hold
		// the same list.
		adapterView.getRootView().findViewById(R.id.pager)
				.setVisibility(View.VISIBLE);
		((ViewPager) adapterView.getRootView().findViewById(R.id.pager))
				.setCurrentItem(position, true);
	}

}
