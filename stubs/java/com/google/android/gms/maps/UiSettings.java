// Stand-in for Google Maps' UiSettings: the stand-in map draws nothing and takes no touches, so the
// compass, zoom controls and gestures it would switch are accepted and have nothing to act on.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
