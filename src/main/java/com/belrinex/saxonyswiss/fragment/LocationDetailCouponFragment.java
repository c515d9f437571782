/*
 * Shows the coupon page of one location in a WebView, loaded from the mobile web site using the
 * location's id. The action bar's home button steps back in the WebView's page history and does
 * not leave the fragment.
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

public class LocationDetailCouponFragment extends SherlockFragment {

	CTLocation location;
	WebView webview;
	public static String FragmentTag = "LocationDetailCouponFragment";

	public static LocationDetailCouponFragment newInstance(CTLocation location) {
		LocationDetailCouponFragment fragment = new LocationDetailCouponFragment();
		fragment.location = location;
		Bundle args = new Bundle();
		args.putParcelable("location", location);
		args.putString("FragmentTitle", "Gutscheine");
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read back from the arguments, which also hold it when the system recreates the fragment.
		location = getArguments().getParcelable("location");
		// The location id is the only value that changes between requests; location must not be
		// null here.
		String url = "http://www.service-host.example/mobile/?section=locationcoupons&deviceType=android&id="
				+ String.valueOf(location.getId());

		// Inflated without a parent; the WebView is the whole view returned to the fragment.
		webview = (WebView) inflater.inflate(R.layout.staticweb, null);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.loadUrl(url);

		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);

		return webview;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is always consumed, even when the WebView has no earlier page to return to.
			if (webview.canGoBack())
				webview.goBack();
			return true;
		}

		return false;
	}
}
