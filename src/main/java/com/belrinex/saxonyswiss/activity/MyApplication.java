package com.belrinex.saxonyswiss.activity;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application; it holds the analytics trackers, one per tracker name, created on first use.
 */
public class MyApplication extends Application {

	private static final String	PROPERTY_ID	= "saxonyswiss-app";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker>	mTrackers	= new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
