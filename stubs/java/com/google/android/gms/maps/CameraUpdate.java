// Stand-in for Google Maps' CameraUpdate: a change of the camera position, made by
// CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {

	private final UnaryOperator<CameraPosition> change;

	CameraUpdate(UnaryOperator<CameraPosition> change) {
		this.change = change;
	}

	CameraPosition applyTo(CameraPosition from) {
		return change.apply(from);
	}
}
