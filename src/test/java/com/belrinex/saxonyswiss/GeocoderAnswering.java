/*
 * Robolectric shadow for Geocoder. isPresent reports a geocoding service, and every reverse lookup
 * returns the same single German address, whatever coordinates or maxResults are given.
 */
package com.belrinex.saxonyswiss;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers every reverse lookup with one address, as a device's geocoding service would. */
@Implements(Geocoder.class)
public class GeocoderAnswering {

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// maxResults is not consulted; the list always holds exactly one entry.
		Address address = new Address(Locale.GERMANY);
		address.setFeatureName("Felsenbühne Rathen");
		address.setThoroughfare("Amselgrund");
		address.setPostalCode("01824");
		address.setLocality("Kurort Rathen");
		List<Address> addresses = new ArrayList<Address>();
		addresses.add(address);
		return addresses;
	}
}
