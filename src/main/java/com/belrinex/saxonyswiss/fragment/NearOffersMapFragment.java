/*
 * Shows a map of nearby places that offer coupons or deals, centred on the device's best known
 * location. A Play Services location client is connected in onStart and released in onStop, and it
 * delivers fixes. Each better fix recentres the camera and reloads places from the offers service
 * over AQuery, and those places then replace the map's markers. Accelerometer and magnetometer
 * readings, registered between onResume and onPause, give a compass heading that turns the map
 * when the live mode menu toggle is on. Tapping a marker's info window opens that place's detail
 * pager through the host MainActivity.
 */
package com.belrinex.saxonyswiss.fragment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocatonConfig;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearOffersMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener, Watson.OnOptionsItemSelectedListener,
		SensorEventListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener,
		GoogleMap.OnMyLocationChangeListener, LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	AQuery aq;
	MapView mMapView;
	GoogleMap mMap;
	LocationClient mLocationClient;
	LocationRequest mLocationRequest;
	/**
	 * Most accurate fix accepted so far. It is null until the first fix arrives, and until then
	 * getCurrentPosition falls back to a fixed default point.
	 */
	Location currentBestLocation;
	public static String FragmentTag = "NearOffersMapFragment";
	/**
	 * Places from the latest successful offer request. The list is replaced whole on each reload
	 * and searched by marker when an info window is tapped.
	 */
	ArrayList<CTLocation> locations;
	Sensor sensorAccelerometer;
	Sensor sensorMagneticField;
	SensorManager sensorManager;

	/**
	 * Latest three-axis readings. Each array is overwritten only by events from its own sensor
	 * type, so a rotation matrix always combines the newest reading of both.
	 */
	float[] valuesAccelerometer;
	float[] valuesMagneticField;

	/**
	 * Outputs for getRotationMatrix (3x3 rotation and inclination matrices) and getOrientation
	 * (azimuth, pitch and roll in radians).
	 */
	float[] matrixR;
	float[] matrixI;
	float[] matrixValues;
	/**
	 * isLiveMode makes the map follow the heading. zoom is the camera zoom used when recentring.
	 * grad is the heading in degrees the map was last turned for, and it is the baseline for the
	 * 45-degree threshold.
	 */
	boolean isLiveMode = false;
	float zoom = 15;
	float grad = 0;

	public static NearOffersMapFragment newInstance() {
		NearOffersMapFragment fragment = new NearOffersMapFragment();
		Bundle args = new Bundle();
		args.putString("FragmentTag", NearOffersMapFragment.FragmentTag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without Play Services no location client is created. mLocationClient stays null, so
		// connectLocationClient and disconnectLocationClient do nothing and the map stays at the
		// default position.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			// create a request to get new location updates every minute
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// The 30-second fastest interval lets fixes requested by other apps arrive more often
			// than the one-minute target, but never more often than every 30 seconds.
			mLocationRequest.setInterval(60000L);
			mLocationRequest.setFastestInterval(30000L);
			mLocationClient = new LocationClient(getActivity(), this, this);
		}
		aq = new AQuery(getActivity());
		// setUpIfNeededSensors repeats this setup on every resume, so the sensor arrays are new
		// each time the sensors are registered.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		valuesAccelerometer = new float[3];
		valuesMagneticField = new float[3];
		matrixR = new float[9];
		matrixI = new float[9];
		matrixValues = new float[3];

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CommonUtils.hitAnalytics((MyApplication) getActivity().getApplication(), FragmentTag);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connecting leads to onConnected, which is where location updates are requested; onStop
		// undoes both.
		connectLocationClient();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Sensors are registered only while the fragment is resumed and are unregistered in
		// onPause, so heading updates stop when it is not in the foreground.
		setUpIfNeededSensors();
		registerSensors();
		// Called on each resume because getMap can be null until the map is ready. Once a map
		// exists, its listeners are reattached and the camera is recentred on the current
		// position.
		setUpMapIfNeeded();
		String title = (String) getText(R.string.label_navi_near_offers);
		String subtitle = (String) getText(R.string.app_name);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
		((MainActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterSensors();
	}

	@Override
	public void onStop() {
		super.onStop();
		disconnectLocationClient();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MainActivity main = (MainActivity) getActivity();

		main.getSupportMenuInflater().inflate(R.menu.map_offers, menu);
		MenuItem item = menu.findItem(R.id.menu_livemode_on_off);
		item.setChecked(isLiveMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_livemode_on_off:
			// Toggles from the item's current checked state. The compass control is shown only in
			// live mode.
			isLiveMode = !item.isChecked();

			item.setChecked(isLiveMode);
			mMap.getUiSettings().setCompassEnabled(isLiveMode);
			break;
		}
		// Every item, including ones this switch does not handle, is reported as handled.
		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copies the event's values into the array for its sensor. Other sensor types leave both
		// arrays unchanged but still go through the heading computation.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			for (int i = 0; i < 3; i++) {
				valuesAccelerometer[i] = event.values[i];
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			for (int i = 0; i < 3; i++) {
				valuesMagneticField[i] = event.values[i];
			}
			break;
		}
		// getRotationMatrix combines gravity and the geomagnetic field. When it returns false,
		// this event produces no heading.
		boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField);
		if (success) {
			SensorManager.getOrientation(matrixR, matrixValues);

			// getRotation is 0 to 3 for quarter turns, so compensation is 0, 90, 180 or 270
			// degrees.
			Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// add the display rotation to the sensor azimuth
			int compensation = (display.getRotation() * 90);
			

			// getOrientation gives azimuth in radians from -pi to pi. Converting to degrees,
			// adding 360 and taking the remainder maps it into 0 to 360, so -90 becomes 270. The
			// compensation is added after the remainder, so tmpgrad can exceed 360.
			float tmpgrad = (float) ((Math.toDegrees(matrixValues[0]) + 360) % 360) + compensation;

			// only rotate the map on changes of more than 45 degrees
			float deltagrad;
			// The order of the subtraction only sets the sign, and the absolute value below
			// discards it.
			if (tmpgrad < grad) {
				deltagrad = tmpgrad - grad;
			} else {
				deltagrad = grad - tmpgrad;
			}
			// The heading wraps at 360, so 355 and 5 are 10 degrees apart, not 350.
			deltagrad = Math.abs(deltagrad) % 360;
			// Example: grad 0 and tmpgrad 350 give deltagrad -350, then 350, then 360 - 350 = 10.
			// That stays under the threshold, so the map is not turned.
			if (deltagrad > 180) {
				deltagrad = 360 - deltagrad;
			}
			if (Math.abs(deltagrad) > 45) {
				// The baseline moves only when the threshold is crossed, so slow drift accumulates
				// until it is more than 45 degrees from the last applied heading. Outside live
				// mode the same crossings set the bearing back to north (0).
				grad = tmpgrad;
				if (isLiveMode) {
					rotateMap(grad);
				} else {
					rotateMap(0);
				}

			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onMyLocationChange(Location location) {
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false keeps the map's default behaviour for the my-location button.
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix replaces the stored one only if CommonUtils.isBetterLocation accepts it. The
		// camera then jumps to it at the stored zoom, and the nearby places are reloaded for that
		// point.
		if (CommonUtils.isBetterLocation(location, currentBestLocation)) {
			currentBestLocation = location;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getCurrentPosition(), zoom));
			getLocationsByCoord();

		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the default marker behaviour, so the info window opens and can
		// lead to onInfoWindowClick.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The tapped marker is compared with each place's stored marker. The first place that
		// matches is shown in a short toast and its detail pager is opened.
		if (locations != null) {
			for (CTLocation location : locations) {
				if (marker.equals(location.getMarker())) {
					Toast.makeText(getActivity().getApplicationContext(), location.getTitle(), Toast.LENGTH_SHORT).show();
					Fragment newContent = LocationDetailsPagerFragment.newInstance(location);
					switchFragment(newContent);
					break;
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Maps each known ConnectionResult code to a German message, and any other code to its
		// number. The message is appended to a fixed German prefix and shown in a long toast.
		String error = "";
		switch (connectionResult.getErrorCode()) {
		case ConnectionResult.API_UNAVAILABLE:
			error = "Die API ist veraltet oder nicht verfügbar.";
			break;
		case ConnectionResult.CANCELED:
			error = "(Abbruch)";
			break;
		case ConnectionResult.INTERNAL_ERROR:
			error = "(Fehler seitens Google)";
			break;
		case ConnectionResult.INVALID_ACCOUNT:
			error = "(ungültiger Account)";
			break;
		case ConnectionResult.NETWORK_ERROR:
			error = "(Netzwerkfehler)";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			error = "Bitte aktivieren Sie Google Play Services.";
			break;
		case ConnectionResult.SERVICE_MISSING:
			error = "Bitte installieren Sie Google Play Services.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			error = "Bitte aktualisieren Sie Google Play Services.";
			break;

		case ConnectionResult.TIMEOUT:
			error = "(Zeitüberschreitung)";
			break;
		case ConnectionResult.INTERRUPTED:
			error = "(Verbindung unterbrochen)";
			break;
		default:
			error = "Fehlercode:" + connectionResult.getErrorCode();
		}
		Toast.makeText(getActivity().getApplicationContext(), "Verbindung zu Google Maps fehlgeschlagen! " + error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Updates are requested only once the client is connected, using the request built in
		// onCreate. Each fix it delivers arrives in onLocationChanged.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onDisconnected() {

	}

	private void connectLocationClient() {
		if (mLocationClient != null) {
			mLocationClient.connect();
		}
	}

	private void disconnectLocationClient() {
		if (mLocationClient != null) {
			// Updates are removed before disconnecting, so no fix is delivered while the fragment
			// is stopped; a client that never connected has none to remove.
			if (mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(this);
			}
			mLocationClient.disconnect();
		}
	}

	private void setUpMapIfNeeded() {
		mMap = getMap();
		if (mMap != null) {
			setUpMap();
		}
	}

	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerClickListener(this);
		// Enables the my-location layer and its button. onMyLocationChange does nothing, so code
		// recentres the camera only in onLocationChanged and here.
		mMap.setMyLocationEnabled(true);
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnMyLocationButtonClickListener(this);

		mMap.getUiSettings().setAllGesturesEnabled(true);
		// Before any fix, this centres the camera on the default point from getCurrentPosition.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getCurrentPosition(), zoom));
	}

	/**
	 * Map calls are guarded through this check because getMap can return null.
	 */
	private boolean checkReady() {
		return (mMap != null);
	}

	private void resetMap() {
		if (checkReady()) {
			// clear removes every marker, so it must run before addMarkers when the list is
			// replaced.
			mMap.clear();
		}
	}

	public void rotateMap(float bearing) {
		if (checkReady()) {
			// Keeps the current target and zoom, changes only the bearing, and animates the turn.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(mMap.getCameraPosition().target)
					.zoom(mMap.getCameraPosition().zoom).bearing(bearing)
					.build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	private void addMarkers() {
		// Only places whose config offers a coupon or deal service get a marker, and places
		// without a config are skipped. Each new marker is stored on its place so info-window taps
		// can be traced back to it.
		if (checkReady() && locations != null) {
			for (CTLocation location : locations) {
				CTLocatonConfig location_config = location.getConfig();
				if (location_config == null) {
					continue;
				}
				if (location_config.isCouponServiceAvailable() || location_config.isDealServiceAvailable()) {
					LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
					Marker marker = mMap.addMarker(new MarkerOptions().position(position).title(location.getTitle()).snippet("Angebote oder Gutscheine")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_coupon_unselected_green)));
					location.setMarker(marker);
				}
			}
		}
	}

	private void setUpIfNeededSensors() {
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		valuesAccelerometer = new float[3];
		valuesMagneticField = new float[3];
		matrixR = new float[9];
		matrixI = new float[9];
		matrixValues = new float[3];

	}

	private void registerSensors() {
		if (sensorManager != null) {
			// Both sensors deliver to onSensorChanged at the rate SENSOR_DELAY_UI sets for UI
			// updates.
			sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_UI);
		}
	}

	private void unregisterSensors() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, sensorAccelerometer);
			sensorManager.unregisterListener(this, sensorMagneticField);
		}
	}

	/**
	 * Never returns null: without a fix it returns the fixed coordinates from Const.
	 */
	private LatLng getCurrentPosition() {
		if (currentBestLocation == null) {
			return new LatLng(Const.LATITUDE_MAJOREVENT, Const.LONGITUDE_MAJOREVENT);
		} else {
			return new LatLng(currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
		}
	}

	private void getLocationsByCoord() {
		AQuery aq = new AQuery(getActivity());
		LatLng position = getCurrentPosition();

		if (position != null) {
			// Asks for up to 200 places around the point, starting at offset 0, as JSON with
			// filter=1.
			String url = "https://www.offers-api.example/service/service.php?cmd=getLocationsByCoord&output=json&lat=" + String.valueOf(position.latitude)
					+ "&lon=" + String.valueOf(position.longitude) + "&limit=200&offset=0&filter=1";
			CTSession ctSession = CommonUtils.restoreCTSession(getActivity().getApplicationContext());
			// Credentials are appended only for a stored session that CommonUtils.isSessionValid
			// accepts. Otherwise the request is sent without them.
			if (ctSession != null && CommonUtils.isSessionValid(ctSession)) {
				url = CommonUtils.appendAuth(url, ctSession);
			}

			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					// The reply can arrive after the fragment is detached. In that case
					// getActivity is null and the result is dropped.
					if (getActivity() == null) {
						return;
					}
					// Statuses other than 200 are ignored without notice. On 200, a success flag
					// other than 1 shows the server's message in a toast. A success replaces the
					// place list, clears all markers and adds the new ones.
					if (status.getCode() == 200) {
						int success = json.optInt("success", 0);
						String message = json.optString("message", null);
						JSONArray result = json.optJSONArray("result");

						if (success != 1) {
							Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						} else {
							if (locations != null) {
								locations.clear();
							}
							locations = CommonUtils.createLocationListFromJSON(result);
							resetMap();
							addMarkers();
						}
					}
				}
			});
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.empty_offer_list, Toast.LENGTH_LONG).show();
		}

	}

	private void switchFragment(Fragment fragment) {
		// Returns early when the fragment is detached, and does nothing if the host is not a
		// MainActivity.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);
		}

	}

}
