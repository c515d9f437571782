/*
 * Orders location fixes by getTime, oldest first, returning -1, 0 or 1 from the sign of the time
 * difference.
 */
package com.belrinex.saxonyswiss.utils;

import android.location.Location;

import java.util.Comparator;

public class CompLocationsByTime implements Comparator<Location> {

	@Override
	public int compare(Location first, Location second) {
		long time1 = first.getTime();
		long time2 = second.getTime();
		long diff = time2 - time1;
		if (diff < 0) {
			return 1;
		}
		if (diff > 0) {
			return -1;
		}
		return 0;
	}
}
