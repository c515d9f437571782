package com.belrinex.saxonyswiss.utils;

import android.location.Location;

import java.util.Comparator;

public class CompLocationsByTime implements Comparator<Location> {

	@Override
	public int compare(Location _pS1, Location _pS2) {
		long Time1 = _pS1.getTime();
		long Time2 = _pS2.getTime();
		long diff = Time2 - Time1;
		if (diff < 0) {
			return 1;
		}
		if (diff > 0) {
			return -1;
		}
		return 0;
	}
}
