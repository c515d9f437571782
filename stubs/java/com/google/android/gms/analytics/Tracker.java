// Stand-in for Google Analytics' Tracker: keeps the screen name and logs each hit (tag "Tracker",
// e.g. "screenview LocationsMapFragment (tracking id)") instead of sending it. Nothing leaves the
// device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", hit.get("&t") + " " + screenName + " (" + trackingId + ")");
	}
}
