/*
 * Displays a list of CTLocation records as markers on a Google map, filters them by category
 * bitmask or by search text, and opens a detail page when a marker's info window is tapped. The
 * full list comes from the fragment arguments and stays in locationsHolder, while locations holds
 * the subset currently drawn. Both filters read locationsHolder, publish into locations, then
 * clear the map and re-add markers. onResume registers the compass sensors, sets up the map and
 * applies the stored category mask, and onPause unregisters the sensors. The add-location menu
 * item takes the last known fix and reverse-geocodes it on a background task before asking the
 * hosting activity for an add dialog.
 */
package com.belrinex.saxonyswiss.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocationsMapFragment extends SupportMapFragment implements
		Watson.OnCreateOptionsMenuListener, Watson.OnOptionsItemSelectedListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, Filterable,
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMyLocationButtonClickListener,
		SensorEventListener,SearchView.OnQueryTextListener {

	/**
	 * Comes from getMap() in setUpMapIfNeeded and may be null, so every map call first goes
	 * through checkReady.
	 */
	GoogleMap mMap;

	/**
	 * Subset currently drawn. Marker lookups in onInfoWindowClick and the info window adapter
	 * search only this list.
	 */
	ArrayList<CTLocation> locations;
	/**
	 * Unfiltered source that both filters read from. It starts as the same list reference as
	 * locations, and filters replace only locations.
	 */
	ArrayList<CTLocation> locationsHolder;

	public static String FragmentTag = "LocationsMapFragment";

	SensorManager sensorManager;
	Sensor sensorAccelerometer;
	Sensor sensorMagneticField;
	/**
	 * Latest three-axis readings per sensor, the 3x3 rotation and inclination matrices (9 floats
	 * each), and the three orientation angles from SensorManager.getOrientation.
	 */
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;
	/**
	 * Last heading in degrees applied to the camera. It changes only when a new heading differs
	 * from it by more than 45 degrees.
	 */
	float grad = 0;
	float zoom;
	/**
	 * Toggled from the options menu. When true the map bearing follows the compass heading, and
	 * when false the map is turned back to north.
	 */
	boolean isLiveMode = false;
	LatLng currentPosition;
	AQuery aq;
	

	/**
	 * The arguments carry only the tag, so onCreate finds no "locations" entry in them.
	 */
	public LocationsMapFragment() {

		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FragmentTag);
		this.setArguments(bundle);
	}

	/**
	 * The arguments carry only the tag, and the camera start is set to the Const event
	 * coordinates.
	 */
	public LocationsMapFragment(LatLng startPosition) {

		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FragmentTag);
		this.setArguments(bundle);

		currentPosition = new LatLng(Const.LATITUDE_MAJOREVENT,
				Const.LONGITUDE_MAJOREVENT);
	}

	/**
	 * The list is also stored in the arguments so that onCreate can read it back when the
	 * framework re-creates the fragment.
	 */
	public LocationsMapFragment(ArrayList<CTLocation> aListToImport) {

		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FragmentTag);
		bundle.putParcelableArrayList("locations", aListToImport);
		this.setArguments(bundle);

		locations = aListToImport;
		locationsHolder = aListToImport;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Sets currentPosition to the event coordinates on every create, overwriting any value a
		// constructor set.
		setUpCurrentLocation();
		// Both fields are re-pointed at the list from the arguments, so they share one list until
		// a filter publishes a new one.
		locations = getArguments().getParcelableArrayList("locations");
		locationsHolder = locations;

		// The location client is built only when Play services report SUCCESS. Otherwise it stays
		// null, and onStart, onStop and onMyLocationButtonClick check for that.
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			mLocationClient = new LocationClient(getActivity(),
					mConnectionCallbacks, mOnConnectionFailedListener);
		}

		aq = new AQuery(getActivity());

		// obtain accelerometer and magnetic field sensors for the compass
		// functionality
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		sensorAccelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagneticField = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Array sizes match what getRotationMatrix and getOrientation expect: 3 axis values, 9
		// matrix cells and 3 angles.
		valuesAccelerometer = new float[3];
		valuesMagneticField = new float[3];

		matrixR = new float[9];
		matrixI = new float[9];
		matrixValues = new float[3];

		zoom = 15f;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		CommonUtils.hitAnalytics((MyApplication) getActivity().getApplication(),
				FragmentTag);

		return super.onCreateView(inflater, container, savedInstanceState);
		
		
	}

	@Override
	public void onResume() {
		AQUtility.debug("LocationsMapFragment onResume");

		// Registered here and unregistered in onPause, so compass updates only arrive while the
		// fragment is resumed.
		sensorManager.registerListener(this, sensorAccelerometer,
				SensorManager.SENSOR_DELAY_UI);

		sensorManager.registerListener(this, sensorMagneticField,
				SensorManager.SENSOR_DELAY_UI);

		// setUpMapIfNeeded clears the map and draws markers for locations. applyFilter then
		// redraws them with the stored category mask.
		setUpMapIfNeeded();

		SharedPreferences settings = getActivity().getSharedPreferences(
				"Citymap:Categories", Context.MODE_PRIVATE);
		// When no mask has been stored, the mask falls back to all categories enabled.
		int enabledCategoriesMask = settings
				.getInt("enabledCategoriesMask",
						CommonUtils.getBitMaskFullEnabledCategories());

		applyFilter(enabledCategoriesMask);

		super.onResume();
	}

	private LocationClient mLocationClient;

	@Override
	public void onStart() {
		super.onStart();

		// Connect the client.
		if (mLocationClient != null) {
			// Connected in onStart and disconnected in onStop, matching the fragment's visible
			// lifetime.
			mLocationClient.connect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		sensorManager.unregisterListener(this, sensorAccelerometer);
		sensorManager.unregisterListener(this, sensorMagneticField);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Disconnecting the client invalidates it.
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	/**
	 * @see com.google.android.gms.maps.GoogleMap.OnMarkerClickListener#onMarkerClick(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false lets the map run its default marker handling instead of consuming the
		// click.
		return false;
	}

	/**
	 * Searches locations with Marker.equals. The first match opens its detail pager through the
	 * host activity, and later entries are not checked.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		//info window has been clicked means switch to the location's detail
		Iterator<CTLocation> iter = locations.iterator();
		while (iter.hasNext()) {
			CTLocation data = iter.next();
			if (data != null && data.getMarker() != null
					&& marker.equals(data.getMarker())) {

				Fragment fragment = LocationDetailsPagerFragment
						.newInstance(data);
				switchFragment(fragment);
				break;
			}

		}

	}

	/******************************* OptionsMenu ******************************/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MainActivity mainactivity = (MainActivity) getActivity();
		mainactivity.getSupportMenuInflater().inflate(R.menu.map_location,
				menu);
		// The switch-to-map item is hidden because this screen already is the map. The live-mode
		// checkbox is restored from isLiveMode whenever the menu is re-created.
		menu.findItem(R.id.menu_switch_to_map).setVisible(false);
		menu.findItem(R.id.menu_livemode_on_off).setChecked(isLiveMode);
		final MenuItem searchItem = menu.findItem(R.id.search);
		mSearchView = (SearchView) searchItem.getActionView();
		setupSearchView(searchItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_filter:

			showFilterDialog();

			break;
		case R.id.menu_add_location:

			// The button handler stores the last fix in addPOILocation and centers on it.
			// getAddress then geocodes whatever addPOILocation holds, which is null or an earlier
			// fix if no new fix was found.
			onMyLocationButtonClick();
			getAddress();

			break;
		case R.id.menu_switch_to_list:

			// This fragment is popped before the list fragment is switched in.
			popFragment(this);

			switchFragment(LocationsListFragment.newInstance());

			break;
		case R.id.menu_livemode_on_off:

			// The new mode is the opposite of the item's current check state. The map's compass
			// control is shown only in live mode.
			isLiveMode = !item.isChecked();
			item.setChecked(isLiveMode);
			mMap.getUiSettings().setCompassEnabled(isLiveMode);

			break;
		}

		return true;

	}

	@Override
	public void onMyLocationChange(Location location) {

	}

	@Override
	public boolean onMyLocationButtonClick() {

		AQUtility.debug("onMyLocationButtonClick");
		
		// Both failure cases show a toast and return true, which consumes the click so the map
		// makes no default move. On success the method returns false after moving the camera
		// itself.
		if (mLocationClient == null || !mLocationClient.isConnected()) {
			Toast.makeText(getActivity(), R.string.unable_to_locate_you,
					Toast.LENGTH_SHORT).show();
			return true;
		} else if (mLocationClient.isConnected()
				&& mLocationClient.getLastLocation() == null) {
			Toast.makeText(getActivity(), R.string.unable_to_locate_you,
					Toast.LENGTH_SHORT).show();
			return true;
		} else {

			// Saved for the add-location flow, which passes it to GetAddressTask.
			addPOILocation = mLocationClient.getLastLocation();
			AQUtility.debug("mLocationClient.getLastLocation()",
					mLocationClient.getLastLocation());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					addPOILocation.getLatitude(), addPOILocation
							.getLongitude()), zoom));
			return false;
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Each event fills only its own sensor's array, and the other array keeps its last
			// reading for the combined calculation below.
			for (int i = 0; i < 3; i++) {
				valuesAccelerometer[i] = event.values[i];
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			for (int i = 0; i < 3; i++)
				valuesMagneticField[i] = event.values[i];
			break;
		}

		// When no rotation matrix can be computed, the heading and camera stay unchanged.
		boolean success = SensorManager.getRotationMatrix(matrixR, matrixI,
				valuesAccelerometer, valuesMagneticField);

		if (success) {
			SensorManager.getOrientation(matrixR, matrixValues);

			Display display = ((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Display rotation is 0 to 3 quarter turns, giving a compensation of 0, 90, 180 or 270
			// degrees.
			int compensation = (display.getRotation() * 90);

			// The azimuth in radians is converted to degrees and moved into 0 to 360, then the
			// compensation is added, so the result can reach up to 630. For example, an azimuth of
			// -30 degrees becomes 330, and with a rotation of 1 it becomes 420.
			float tmpgrad = (float) (((Math.toDegrees(matrixValues[0]) + 360) % 360))
					+ compensation;

			float deltagrad;

			// Both branches give a difference of zero or less, and the absolute value is taken
			// next. For example, with grad 10 and tmpgrad 350, the difference is -340, which
			// becomes 340 and then 20. That is not above 45, so nothing rotates.
			if (tmpgrad < grad) {
				deltagrad = tmpgrad - grad;
			} else {
				deltagrad = grad - tmpgrad;
			}
			// The heading wraps at 360, so 355 and 5 are 10 degrees apart, not 350.
			deltagrad = Math.abs(deltagrad) % 360;
			if (deltagrad > 180) {
				deltagrad = 360 - deltagrad;
			}

			// Turns of 45 degrees or less are ignored to avoid constant camera animation. The
			// heading therefore moves in jumps. Outside live mode, the same jumps re-apply a
			// bearing of 0.
			if (Math.abs(deltagrad) > 45) {
				grad = tmpgrad;

				if (isLiveMode) {
					rotateMap(grad);
				} else {
					rotateMap(0); // north is up
				}

			}
		}
	}

	private void setUpMapIfNeeded() {
		mMap = getMap();
		if (mMap != null) {
			setUpMap();
		}
	}

	private void setUpMap() {

		resetMap();

		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		// Setting an info window click listener for the map
		mMap.setOnInfoWindowClickListener(this);

		mMap.setOnMarkerClickListener(this);

		mMap.setMyLocationEnabled(true);
		mMap.setOnMyLocationChangeListener(LocationsMapFragment.this);
		mMap.setOnMyLocationButtonClickListener(LocationsMapFragment.this);

		mMap.getUiSettings().setAllGesturesEnabled(true);

		// Each new Marker is stored back into its CTLocation, replacing references to markers
		// removed by the clear above.
		addMarkersToMap();

		if (currentPosition != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition,
					zoom));
		}

	}

	public void rotateMap(float rotate) {

		if (checkReady()) {

			// Keeps the current target and zoom and changes only the bearing, animated.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(mMap.getCameraPosition().target)
					.zoom(mMap.getCameraPosition().zoom).bearing(rotate)
					.build();

			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	private boolean checkReady() {
		if (mMap == null) {
			return false;
		}
		return true;
	}

	private void clearMap() {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	/**
	 * At present a reset is just a clear, and callers redraw with addMarkersToMap afterwards.
	 */
	private void resetMap() {
		if (!checkReady()) {
			return;
		}
		clearMap();

	}

	private void addMarkersToMap() {

		if (!checkReady()) {
			return;
		}

		// Entries without MarkerOptions get no new marker and keep their previous marker
		// reference.
		Iterator<CTLocation> iter = locations.iterator();

		while (iter.hasNext()) {
			CTLocation data = iter.next();
			if (data != null && data.getMarkerOptions() != null) {

				if (data.getMarker() != null) {
					AQUtility.debug("MARKERID:", data.getMarker().getId());
				} else {
					AQUtility.debug("MARKERID:", null);
				}

				Marker newMarker = mMap.addMarker(data.getMarkerOptions());
				data.setMarker(newMarker);
				AQUtility.debug("MARKERID:", data.getMarker().getId());
			}
		}
	}

	private void setUpCurrentLocation() {

		currentPosition = new LatLng(Const.LATITUDE_MAJOREVENT,
				Const.LONGITUDE_MAJOREVENT);
	}

	/****************************** Filter **********************************/

	public void applyFilter(int enabledCategoriesMask) {

		// Filter takes a CharSequence, so the mask travels as a decimal string and is parsed back
		// in performFiltering. Android's Filter runs performFiltering on a worker thread and
		// publishResults on the UI thread.
		getFilter().filter(String.valueOf(enabledCategoriesMask));
	}

	@Override
	public Filter getFilter() {
		// Returns a new CategoryFilter on every call.
		return new CategoryFilter();
	}

	private class CategoryFilter extends Filter {

		protected FilterResults performFiltering(CharSequence enabledCategories) {

			FilterResults results = new FilterResults();
			ArrayList<CTLocation> FilteredLocations = new ArrayList<CTLocation>();

			// A location is kept when any of its category bits ANDed with the mask is nonzero.
			// Locations with no bits are never kept. For example, with a mask of 5, an entry of 4
			// gives 4 and the location is kept, while an entry of 2 gives 0.
			for (CTLocation mData : locationsHolder) {

				int locationCategoriesBitmask = mData.getCategory();
				ArrayList<Integer> bitsAsList = CommonUtils
						.getCategoryBits(locationCategoriesBitmask);

				if (!bitsAsList.isEmpty()) {
					// check if bitmask of selected category overlaps
					// with bitmask of given location, if so add the location
					// to filtered locations

					for (Iterator<Integer> iter = bitsAsList.iterator(); iter
							.hasNext();) {
						int bit = iter.next();
						if ((Integer.valueOf((String) enabledCategories) & bit) != 0) {
							FilteredLocations.add(mData);
							break;
						}
					}

				}
			}

			results.count = FilteredLocations.size();
			results.values = FilteredLocations;
			return results;
		}

		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Replaces the drawn subset and redraws it, and marker lookups then see only the
			// filtered locations.
			locations = (ArrayList<CTLocation>) results.values;

			resetMap();

			addMarkersToMap();

		}
	}

	private void popFragment(Fragment fragment) {

		// Navigation and dialogs act only when the host is MainActivity. Under any other activity
		// they do nothing.
		if (getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.popContent(fragment);
		}
	}

	private void switchFragment(Fragment fragment) {

		if (getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.switchContent(fragment);
		}
	}

	/****************************** Connection **********************************/

	private final GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {

		// Both callbacks are empty, and connection state is read later through isConnected.
		@Override
		public void onConnected(Bundle dataBundle) {

		}

		@Override
		public void onDisconnected() {
		}
	};

	private final GooglePlayServicesClient.OnConnectionFailedListener mOnConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}
	};

	private void showFilterDialog() {
		if (getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showFilterDialog();
		}
	}

	/**
	 * Null until onMyLocationButtonClick obtains a fix. It is read by getAddress.
	 */
	private Location addPOILocation = null;

	/**
	 * Reverse-geocodes one Location off the UI thread. doInBackground returns an empty string on
	 * success or a message otherwise, and it leaves the address field set for onPostExecute.
	 */
	class GetAddressTask extends AsyncTask<Location, Void, String> {
		Context mContext;
		Address address = null;

		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}

		/**
		 * Get a Geocoder instance, get the latitude and longitude look up
		 * the address, and return it
		 * 
		 * @params params One or more Location objects
		 * @return A string containing the address of the current location, or
		 *         an error message
		 */
		@Override
		protected String doInBackground(Location... params) {

			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

			// Get the current location from the input parameter list
			Location loc = params[0];

			// Create a list to containing the result address
			List<Address> addresses = null;

			// Try to get an address for the current location.
			// Catch IO or network
			// problems.
			try {

				// A null location returns a message before the geocoder is queried.
				if (loc == null)
					return "Keine Position verfügbar";

				// Asks for at most one result.
				addresses = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
			} catch (IOException e) {
				return "Addresse konnte nicht ermittelt werden";
			} catch (IllegalArgumentException e) {

				// Construct a message containing the invalid arguments
				return "Ungültige Position "
						+ Double.toString(loc.getLatitude()) + " , "
						+ Double.toString(loc.getLongitude())
						+ " dem Service übergeben";
			}

			// If the reverse geocode returned an address
			if (addresses != null && addresses.size() > 0) {

				// The first result is kept, and its coordinates are overwritten with the exact
				// fix.
				address = addresses.get(0);

				address.setLatitude(loc.getLatitude());
				address.setLongitude(loc.getLongitude());

				return "";
			} else {

				return "Es wurde keine Addresse ermittelt";
			}
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);

			// An empty string signals success. A second toast follows when no address was found,
			// and the add dialog is opened in every case, possibly with a null address.
			if (!msg.isEmpty()) {
				// if msg is not empty something went wrong
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}

			if (address == null) {
				Toast.makeText(mContext, "Keine gültige Addresse vorhanden.",
						Toast.LENGTH_SHORT).show();
			}

			showAddLocationDialog(address);

		}

	}

	private void showAddLocationDialog(Address address) {

		if (getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showAddLocationDialog(address);
		}

	}

	private void getAddress() {

		// Geocoder.isPresent exists only from Gingerbread on. The && checks the version first, so
		// the method is never called on older systems, where only a debug log is written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& android.location.Geocoder.isPresent()) {
			// Since the geocoding API is synchronous and may take a while. You
			// don't want to lock
			// up the UI thread. Invoking reverse geocoding in an AsyncTask.
			(new GetAddressTask(getActivity().getApplicationContext()))
					.execute(addPOILocation);
		} else {
			AQUtility.debug("GEOCODER PRESENT",Geocoder.isPresent() );
		}

	}
	
	/**
	 * One inflated view is reused for every marker. Because getInfoWindow returns it, the map uses
	 * it as the whole window, and getInfoContents is not reached.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = getActivity().getLayoutInflater().inflate(
					R.layout.custom_info_window, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			// Use the equals() method on a Marker to check for equals. Do not
			// use ==.
			CTLocation data = null;

			// Finds the CTLocation owning this marker by Marker.equals over the drawn subset.
			Iterator<CTLocation> iter = locations.iterator();
			while (iter.hasNext()) {
				data = iter.next();
				if (data != null && data.getMarker() != null
						&& data.getMarker().equals(marker)) {

					break;
				}

			}

			String title = marker.getTitle();

			String snippet = marker.getSnippet();

			// Binds the shared AQuery to this view, so the id lookups below target the info
			// window's children.
			AQuery aqh = aq.recycle(view);

			if (data != null) {

				aqh.id(R.id.icon).visible();

				if (data.getImage() != null) {
					// Loads the image URL with memory and file caching, using the cached default
					// icon as preset and fallback and fading it in when it comes from the network.
					aqh.id(R.id.icon).image(data.getImage(), true, true, 0,
							R.drawable.ic_location_default,
							aqh.getCachedImage(R.drawable.ic_location_default),
							AQuery.FADE_IN_NETWORK, 1.0f);
				} else {

					aqh.id(R.id.icon).image(
							aqh.getCachedImage(R.drawable.ic_location_default));

				}

				if (title != null) {
					aqh.id(R.id.title).text(title);
				} else {
					aqh.id(R.id.title).text("");
				}
				if (snippet != null) {
					aqh.id(R.id.snippet).text(snippet);
				} else {
					aqh.id(R.id.snippet).text("");
				}

			} else {

				// With no CTLocation, the icon is hidden and both texts are blanked so that old
				// content does not show.
				aqh.id(R.id.icon).invisible();
				aqh.id(R.id.title).text("");
				aqh.id(R.id.snippet).text("");

			}

		}
	}
	
	
	
	/****************************** SearchView **************************************/

	private SearchView mSearchView;


	/**
	 * Returning false makes setupSearchView collapse the search field into the action bar instead
	 * of expanding it.
	 */
	protected boolean isAlwaysExpanded() {
		return false;
	}

	private void setupSearchView(MenuItem searchItem) {

		if (isAlwaysExpanded()) {
			mSearchView.setIconifiedByDefault(false);
		} else {
			// The search shows in the action bar when there is room and expands when tapped.
			searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		
		// Clearing the text restores the category-filtered list. Non-empty edits change nothing
		// until the query is submitted.
		if(newText.trim().isEmpty()){
			showFullList();
		}
		
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		
		//if search query is empty -> show all list items
		if(query.trim().isEmpty()){
			showFullList();
		}else{
		
			// Each submit creates a new TextFilter, which runs like CategoryFilter but on the
			// query string.
			new TextFilter().filter(query);
		}
		
		return true;
	}
	
	//applies all enabled search categories
	private void showFullList() {

		// Reads the same preferences file and key as onResume, so the restored list matches the
		// user's category choice.
		SharedPreferences settings = getActivity()
				.getApplicationContext()
				.getSharedPreferences("Citymap:Categories",
						Context.MODE_PRIVATE);
		int enabledCategories = settings
				.getInt("enabledCategoriesMask",
						CommonUtils.getBitMaskFullEnabledCategories());

		applyFilter(enabledCategories);
		
		
	}
	
	//this filter filters the list by a given search query
	private class TextFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// When nothing matches, the previous subset and its markers stay and only a toast is
			// shown.
			if(results.count>0){
				locations = (ArrayList<CTLocation>) results.values;
			
				resetMap();
				addMarkersToMap();
			}else{
				Toast.makeText(getActivity().getApplicationContext(),"Keine passenden Suchergebnisse gefunden",Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The mask is read here, on the filter's worker thread, and applied after the text
			// match.
			SharedPreferences settings = getActivity()
					.getApplicationContext()
					.getSharedPreferences("Citymap:Categories",
							Context.MODE_PRIVATE);
			int enabledCategories = settings
					.getInt("enabledCategoriesMask",
							CommonUtils.getBitMaskFullEnabledCategories());
			
			String search_term = (String) constraint;
			
			
			
			FilterResults results = new FilterResults();
			ArrayList<CTLocation> FilteredLocations = new ArrayList<CTLocation>();
			FilteredLocations.clear();

				for (CTLocation mData : locationsHolder) {
					
					// Each field is tested as a case-insensitive substring in the default locale,
					// and null fields count as no match.
					boolean is_in_title=false;
					boolean is_in_title_extension=false;
					boolean is_in_description=false;
					
					int locationCategoriesBitmask = mData.getCategory();
					ArrayList<Integer> bitsAsList = CommonUtils
							.getCategoryBits(locationCategoriesBitmask);
					
					//check if search term is part of title, titleExtension or description and category is enabled
					if((mData.getTitle()!=null && mData.getTitle().toLowerCase(Locale.getDefault()).contains(search_term.toLowerCase(Locale.getDefault()))))
					
					{is_in_title=true;}
								
					if(mData.getTitleExtension()!=null && mData.getTitleExtension().toLowerCase(Locale.getDefault()).contains(search_term.toLowerCase(Locale.getDefault())))
					{is_in_title_extension=true;}
					
					if((mData.getDescription()!=null && mData.getDescription().toLowerCase(Locale.getDefault()).contains(search_term.toLowerCase(Locale.getDefault()))))
					{is_in_description=true;}
					
					boolean is_in_any = is_in_title || is_in_title_extension || is_in_description;
					
					// Locations without category bits are dropped even when the text matches. The
					// rest still need a bit overlapping the mask.
					is_in_any = is_in_any && !bitsAsList.isEmpty();
					
					if (is_in_any) {
						// check if bitmask of selected category overlaps
						// with bitmask of given location, if so add the location
						// to filtered locations

						for (Iterator<Integer> iter = bitsAsList.iterator(); iter
								.hasNext();) {
							int bit = iter.next();
							if ((enabledCategories & bit) != 0) {
								FilteredLocations.add(mData);
								break;
							}
						}

					}
				}

				results.count = FilteredLocations.size();
				results.values = FilteredLocations;
				return results;

		}

	}

}
