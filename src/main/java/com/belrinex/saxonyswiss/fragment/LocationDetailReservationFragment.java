/*
 * Shows a location's reservation page in a web view. newInstance stores the location with a tab
 * title and tag in the arguments; onCreateView reads the location back, builds a query URL from
 * its id, loads it into a transparent WebView and records an analytics hit. The home action steps
 * back through the web view's page history.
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

public class LocationDetailReservationFragment extends SherlockFragment {

	public static String FragmentTag = "LocationDetailReservationFragment";

	CTLocation location;
	WebView webview;

	public static LocationDetailReservationFragment newInstance(
			CTLocation location) {

		LocationDetailReservationFragment f = new LocationDetailReservationFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("location", location);
		// The pager adapter in LocationDetailsPagerFragment reads this key in getPageTitle to
		// label the tab.
		bundle.putString("FragmentTitle", "Reservierung");
		bundle.putString("FragmentTag", FragmentTag);
		f.setArguments(bundle);

		// onCreateView reads the location back from the arguments bundle.
		f.location = location;

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		location = getArguments().getParcelable("location");
		// The location id is the only variable part: for id 42 the URL ends in
		// ?locID=42&details=8192&deviceType=android.
		String requestURL = "http://www.portal.example/locationbox/"
				.concat("?locID=").concat(String.valueOf(location.getId()))
				.concat("&details=").concat("8192")
				.concat("&deviceType=").concat("android");

		webview = (WebView) inflater.inflate(R.layout.staticweb, null);

		webview.setBackgroundColor(Color.TRANSPARENT);

		webview.loadUrl(requestURL);

		MyApplication application = (MyApplication) getSherlockActivity()
				.getApplication();
		CommonUtils.hitAnalytics(application, FragmentTag);

		return webview;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		case android.R.id.home:

			if (webview.canGoBack()) {
				webview.goBack();
			}
			// Home is reported as handled even when there is no history to go back to, so the
			// press is consumed here in both cases.
			result = true;
			break;
		}

		return result;
	}

}
