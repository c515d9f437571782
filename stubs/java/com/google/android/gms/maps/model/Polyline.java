// Stand-in for Google Maps' Polyline: a line that GoogleMap.addPolyline placed on the map it keeps;
// remove() takes it off. getPoints() lets a host or test see the drawn route.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final Collection<Polyline> shownOn;

	/** @param shownOn the polylines of the map this one is added to */
	public Polyline(PolylineOptions options, Collection<Polyline> shownOn) {
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		this.shownOn = shownOn;
		shownOn.add(this);
	}

	public void remove() {
		shownOn.remove(this);
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
