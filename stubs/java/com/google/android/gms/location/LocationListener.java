// Stand-in for Google Play Services' location LocationListener: receives the positions that
// LocationClient forwards from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
