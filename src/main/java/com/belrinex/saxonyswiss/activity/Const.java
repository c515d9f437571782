package com.belrinex.saxonyswiss.activity;

import android.util.SparseArray;

/**
 * App-wide constants, and the category tables that CommonUtils.createCategoriesFromJSON fills
 * from the major event's config.
 */
public class Const {

	public static final boolean			DEBUGMODE				= false;

	// centre of the Saxon Switzerland region
	public static final double			LATITUDE_MAJOREVENT		= 50.9167;
	public static final double			LONGITUDE_MAJOREVENT	= 14.0667;

	public static final int				MAJOR_EVENT_ID			= 1;

	public static final String			PREFERENCE_NAME			= "saxonyswiss-preferences";

	// the Twitter app's consumer credentials
	public static final String			CONSUMER_KEY			= "saxonyswiss-consumer-key";
	public static final String			CONSUMER_SECRET			= "saxonyswiss-consumer-secret";

	// category bit -> category name
	public static SparseArray<String>	cat						= new SparseArray<String>();
	// the category bits, in the order of the config
	public static int[]					bits					= new int[0];
}
