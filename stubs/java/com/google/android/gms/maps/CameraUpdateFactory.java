// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for. With no map view
// to fit, newLatLngBounds centres on the bounds and keeps the zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(from -> new CameraPosition.Builder(from).target(target).zoom(zoom).build());
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(from -> position);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(from -> new CameraPosition.Builder(from).target(bounds.getCenter()).build());
	}
}
