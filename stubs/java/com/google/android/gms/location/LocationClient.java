// Stand-in for Google Play Services' LocationClient: connects at once (onConnected runs on the main
// thread), reads the last position from Android's LocationManager and follows its GPS and network
// providers, so a position set on the device reaches the listeners. No Play Services behind it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves positions from Android's LocationManager instead of Play Services, keeping one forwarder
 * per app listener so that it can be unregistered again.
 */
public class LocationClient implements GooglePlayServicesClient {

	private static final String[] LAST_LOCATION_PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
	private static final String[] UPDATE_PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final ConnectionCallbacks callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	private final Runnable reportConnected = new Runnable() {
		@Override
		public void run() {
			connected = true;
			callbacks.onConnected(null);
		}
	};

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		// The failure listener is ignored, so no connection failure is ever reported, unlike Play
		// Services, which calls it when connecting fails.
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		if (!connected) {
			mainHandler.removeCallbacks(reportConnected);
			mainHandler.post(reportConnected);
		}
	}

	/** Like the real client, disconnecting drops every update request and reports nothing. */
	public void disconnect() {
		mainHandler.removeCallbacks(reportConnected);
		for (android.location.LocationListener forwarder : updates.values()) {
			locationManager.removeUpdates(forwarder);
		}
		updates.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		for (String provider : LAST_LOCATION_PROVIDERS) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = listener::onLocationChanged;
		for (String provider : UPDATE_PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, request.interval, 0f, forwarder,
						Looper.getMainLooper());
			}
		}
		updates.put(listener, forwarder);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = updates.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}
}
