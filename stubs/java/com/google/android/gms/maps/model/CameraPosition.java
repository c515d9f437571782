// Stand-in for Google Maps' CameraPosition: where the (undrawn) map looks - target, zoom, bearing
// and tilt.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	private CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static final class Builder {
		private LatLng target = new LatLng(0, 0);
		private float zoom;
		private float tilt;
		private float bearing;

		public Builder() {
		}

		/** Starts from the given position, for the camera updates that change part of it. */
		public Builder(CameraPosition from) {
			target = from.target;
			zoom = from.zoom;
			tilt = from.tilt;
			bearing = from.bearing;
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, tilt, bearing);
		}
	}
}
