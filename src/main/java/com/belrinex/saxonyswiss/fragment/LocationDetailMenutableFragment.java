/*
 * Shows a location's menu as a web page: onCreateView reads the location from the arguments,
 * builds the page URL from its id and loads it into a transparent WebView, which the home button
 * then steps back through.
 */
package com.belrinex.saxonyswiss.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.utils.CommonUtils;

/**
 * Webview Fragment showing the menu of a location
 * 
 */
public class LocationDetailMenutableFragment extends SherlockFragment {

	/**
	 * The name (also the id) of this Fragment
	 */
	public static String FragmentTag = "LocationDetailMenutableFragment";

	WebView webview;
	CTLocation location;

	/**
	 * Create an instance of this fragment for the given location
	 * 
	 * @param location
	 * @return
	 */
	public static LocationDetailMenutableFragment newInstance(CTLocation location) {

		LocationDetailMenutableFragment self = new LocationDetailMenutableFragment();
		self.location = location;

		Bundle args = new Bundle();
		args.putParcelable("location", location);
		args.putString("FragmentTitle", "Speisekarte");
		args.putString("FragmentTag", FragmentTag);
		self.setArguments(args);

		return self;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read from the arguments rather than the field, because a recreated fragment keeps only
		// its arguments; a location with id 7 loads the page with id=7 appended.
		location = getArguments().getParcelable("location");
		String URL = "http://www.eventservice.example/mobile/?section=locationmenutable&deviceType=android&id="
				+ String.valueOf(location.getId());

		// Inflated with no parent, so the WebView itself becomes the fragment's root view.
		webview = (WebView) inflater.inflate(R.layout.staticweb, null);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.loadUrl(URL);

		CommonUtils.hitAnalytics(
				((MyApplication) getSherlockActivity().getApplication()),
				FragmentTag);

		return webview;
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			// Home moves back one page inside the WebView when there is history, and returns true
			// either way, so the item is always reported as handled.
			if (webview.canGoBack())
				webview.goBack();

			return true;

		default:
			return false;

		}
	}

}
