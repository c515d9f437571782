// Stand-in for Google Maps' Marker: a marker that GoogleMap.addMarker placed, known by a unique id
// (equals and hashCode go by it), with the title, snippet, position and icon it was made with.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final String title;
	private final String snippet;
	private final LatLng position;
	private final BitmapDescriptor icon;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Marker && id.equals(((Marker) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "Marker{" + id + " '" + title + "' '" + snippet + "' at " + position
				+ (icon != null ? " icon 0x" + Integer.toHexString(icon.resourceId) : "") + "}";
	}
}
