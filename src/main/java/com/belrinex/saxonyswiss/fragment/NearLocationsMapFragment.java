/*
 * Shows a list of CTLocation entries as markers on a Google map, filtered by a category bitmask
 * read from shared preferences, and keeps the camera on the device position reported by a Play
 * services LocationClient. onCreate builds the location client and compass sensors, onStart
 * connects the client, and onConnected starts updates that arrive in onLocationChanged. onResume
 * registers the sensors, sets up the map and runs the filter, whose result goes into the static
 * workLocations before the map is cleared and redrawn. Accelerometer and magnetic readings produce
 * a heading that rotates and tilts the map in live mode. The add-location menu item centres on the
 * last fix, geocodes it in a background task and hands the address to the hosting MainActivity.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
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
import java.util.List;
import java.util.Locale;

public class NearLocationsMapFragment extends SupportMapFragment implements
		Watson.OnCreateOptionsMenuListener, Watson.OnOptionsItemSelectedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
		Filterable, LocationListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMyLocationButtonClickListener,
		SensorEventListener{

	public static String FragmentTag = "NearLocationsMapFragment";
	/**
	 * Key under which onSaveInstanceState stores the full locations list and onCreate reads it
	 * back, built as the tag plus ":Content".
	 */
	private static String ContentKey = FragmentTag + ":Content";
	
    /**
     * Stays null until getMap returns a map in setUpMapIfNeeded; checkReady guards the map helpers
     * against that.
     */
    GoogleMap mMap;
	/**
	 * Static, so every instance shares this one list; the list constructors and publishResults
	 * overwrite it, and addMarkersToMap draws from it, while info window lookups search the
	 * instance list locations instead.
	 */
	private static ArrayList<CTLocation> workLocations; // local locations to
														// display on map after
														// filter is applied

	ArrayList<CTLocation> locations;
	/**
	 * Camera target: set by a constructor, otherwise by setUpCurrentLocation in onCreate, and
	 * moved by onLocationChanged unless constantLocation is set.
	 */
	LatLng currentPosition;
	
	AQuery aq;
	
	Sensor sensorAccelerometer;
	Sensor sensorMagneticField;
	SensorManager sensorManager;
	/**
	 * Last heading, in degrees, that passed the dead band in onSensorChanged; starts at 0.
	 */
	float grad = 0f;
	
	/**
	 * Toggled from the options menu; turns on the compass control, bearing rotation and a 45
	 * degree tilt.
	 */
	boolean isLiveMode = false;
	
	/**
	 * Latest reading of each sensor, kept so an event from one sensor is combined with the last
	 * reading of the other.
	 */
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;

	/**
	 * matrixR and matrixI are 3x3 matrices stored as 9 floats for getRotationMatrix; matrixValues
	 * receives azimuth, pitch and roll in radians.
	 */
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;
	
	MapView mMapView;
	/**
	 * Left null when Play services are unavailable in onCreate; onStart, onStop and
	 * onMyLocationButtonClick check for that.
	 */
	private LocationClient mLocationClient; 
	LocationRequest mLocationRequest;
	/**
	 * When true, onLocationChanged returns at once, so the camera stays on the origin given to the
	 * four-argument constructor.
	 */
	private boolean constantLocation = false;
	/**
	 * Last fix taken when the my-location button or add-location item is used; passed to
	 * GetAddressTask and null until the first fix.
	 */
	private Location addPOILocation = null;
		
	// Define Connection-Listener for Location-Client
	private final GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks =
            new GooglePlayServicesClient.ConnectionCallbacks() {
		
	    // Called by Location Services when the request to connect the client
	    // finishes successfully. At this point, you can request the current
	    // location or start periodic updates
	    @Override
	    public void onConnected(Bundle dataBundle) {
	        // Updates use the request built in onCreate; each fix is delivered to this fragment's
	        // onLocationChanged.
	        mLocationClient.requestLocationUpdates(mLocationRequest, NearLocationsMapFragment.this);
	    }

	    @Override
	    public void onDisconnected() {
	        if (mLocationClient.isConnected()) {
	            mLocationClient.removeLocationUpdates(NearLocationsMapFragment.this);
	        }
	    }
	};	
	private final GooglePlayServicesClient.OnConnectionFailedListener mOnConnectionFailedListener =
            new GooglePlayServicesClient.OnConnectionFailedListener() {
		
	    @Override
	    public void onConnectionFailed(ConnectionResult connectionResult) {
	        // Google Play Services kann keine Verbindungen herstellen
	    	String errorDescription;
	    	// Maps each known error code to a German message; any other code is shown as its
	    	// number.
	    	switch (connectionResult.getErrorCode()) {
	    	case ConnectionResult.API_UNAVAILABLE:
	    		errorDescription = "Die API ist veraltet oder nicht verfügbar.";
	    		break;
	    	case ConnectionResult.CANCELED:
	    		errorDescription = "(Abbruch)";
	    		break;
	    	case ConnectionResult.INTERNAL_ERROR:
	    		errorDescription = "(Fehler seitens Google)";
	    		break;
	    	case ConnectionResult.INTERRUPTED:
	    		errorDescription = "(Verbindung unterbrochen)";
				break;
	    	case ConnectionResult.INVALID_ACCOUNT:
	    		errorDescription = "(ungültiger Account)";
	    		break;
	    	case ConnectionResult.NETWORK_ERROR:
	    		errorDescription = "(Netzwerkfehler)";
				break;
	    	case ConnectionResult.SERVICE_DISABLED:
	    		errorDescription = "Bitte aktivieren Sie Google Play Services.";
				break;
	    	case ConnectionResult.SERVICE_MISSING:
	    		errorDescription = "Bitte installieren Sie Google Play Services.";
				break;
	    	case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
	    		errorDescription = "Bitte aktualisieren Sie Google Play Services.";
				break;
	    	case ConnectionResult.TIMEOUT:
	    		errorDescription = "(Zeitüberschreitung)";
				break;
	    	default: 
	    		errorDescription = "Fehlercode:" + connectionResult.getErrorCode();
	    		break;
	    	}
			 // The chosen description is appended to a common failure prefix in one long toast.
			 Toast.makeText( getActivity().getApplicationContext(), "Verbindung zu Google Maps fehlgeschlagen! " + errorDescription, Toast.LENGTH_LONG ).show();
	    }
	};	

	
	// default constructor
	public NearLocationsMapFragment() {
		// Each constructor stores the tag in the arguments bundle; the arguments bundle is what
		// the framework keeps when it rebuilds a fragment through this constructor.
		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		this.setArguments(args);
	}

	public NearLocationsMapFragment(LatLng position) {
		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		this.setArguments(args);
		
		// Kept here so setUpCurrentLocation does not replace it with the default coordinates.
		currentPosition = position;
	}
	
	public NearLocationsMapFragment(ArrayList<CTLocation> locations) {
		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		this.setArguments(args);

		this.locations = locations;
		// Both fields point at the same list until the first filter run gives workLocations a new
		// list.
		workLocations = locations;
	}

	public NearLocationsMapFragment(ArrayList<CTLocation> _locations, Location _origin, boolean _constantLocation){
		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		this.setArguments(args);

		this.locations = _locations;
		workLocations = _locations;
		
		// With a null origin, constantLocation stays false and currentPosition stays null, so
		// onCreate falls back to the default coordinates.
		if(_origin != null){
			constantLocation = _constantLocation;
			currentPosition = new LatLng(_origin.getLatitude(), _origin.getLongitude());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed for the host to call onCreateOptionsMenu and onOptionsItemSelected on this
		// fragment.
		setHasOptionsMenu(true);
		// Must run before setUpMap moves the camera, so a position is always set by then.
		setUpCurrentLocation();
		
		// Client and request are only built when Play services report success; otherwise both stay
		// null.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS){
			mLocationClient = new LocationClient(getActivity(), mConnectionCallbacks, mOnConnectionFailedListener);

			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Updates at most once a minute normally (60000 ms), and no faster than every 30
			// seconds (30000 ms).
			mLocationRequest.setInterval(60000);
			mLocationRequest.setFastestInterval(30000);
		}
		
		aq = new AQuery(getActivity());

		// set compass
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors feed the compass heading computed in onSensorChanged.
		sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Three values per sensor event; the 9-element arrays below hold 3x3 matrices.
		valuesAccelerometer = new float[3];
		valuesMagneticField = new float[3];

		matrixR = new float[9];
		matrixI = new float[9];
		matrixValues = new float[3];
		
		// Restore state
		if (savedInstanceState != null) {
			// A restored list replaces any list passed to a constructor.
			if (savedInstanceState.containsKey(ContentKey)) {
				this.locations = savedInstanceState.getParcelableArrayList(ContentKey);
			}
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		// Records one analytics hit under the fragment tag each time the view is created.
		CommonUtils.hitAnalytics((MyApplication) getActivity().getApplication(), FragmentTag);
		return super.onCreateView(inflator, container, savedInstanceState);
	}

	
	@Override
	public void onResume() {
		AQUtility.debug("LocationsMapFragment onResume");
		// register the sensor listeners
		sensorManager.registerListener(this, sensorAccelerometer,	SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_UI);

		// setup the map if necessary
		setUpMapIfNeeded();
		
		// Runs after setUpMap, which first draws the previous workLocations; the filter then
		// finishes asynchronously and redraws the markers.
		applyFilter();
			
		super.onResume();
	}
		
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the unfiltered list, not workLocations.
		outState.putParcelableArrayList(ContentKey, this.locations);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if(mLocationClient != null){
			// Connection is asynchronous; location updates start only once onConnected is called.
			mLocationClient.connect();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// unregister the sensor listeners
		sensorManager.unregisterListener(this, sensorAccelerometer);
		sensorManager.unregisterListener(this, sensorMagneticField);
	}

	@Override
	public void onStop() {
		super.onStop();

		if(mLocationClient != null) {
			// Paired with connect in onStart.
			mLocationClient.disconnect();
		}
	}

	
	/**
	 *  API for callbacks when the marker is clicked
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the map's default handling in place, which opens the info window
		// and centres the marker.
		return false;
	}
	
	/**
	 *  API for callbacks when info window is clicked
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		// Find the related Location for this marker !!!!
		for (CTLocation loc : locations) {
			// Markers are attached by addMarkersToMap; the first location holding the clicked
			// marker opens its details page, and locations with no marker are skipped.
			if (loc != null  &&  loc.getMarker() != null) {
				if (marker.equals(loc.getMarker())) {
					
					Fragment fragment = LocationDetailsPagerFragment.newInstance(loc);
					switchFragment(fragment);
					break;
				}
			}
		}
	}

	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Cast relies on the host being MainActivity.
	    MainActivity mainActivity = (MainActivity) getActivity();
	    mainActivity.getSupportMenuInflater().inflate(R.menu.map_location, menu);
	    // Hides the items that do not apply to this map view and syncs the live-mode check box
	    // with isLiveMode.
	    menu.findItem(R.id.menu_switch_to_map).setVisible(false);
	    menu.findItem(R.id.menu_filter).setVisible(false);
	    menu.findItem(R.id.search).setVisible(false);
	    menu.findItem(R.id.menu_livemode_on_off).setChecked(isLiveMode);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_add_location: {
			// Centres on the last fix and stores it in addPOILocation, then geocodes it; without a
			// fix addPOILocation keeps its earlier value, and a null one makes the task report
			// that no position is available.
			this.onMyLocationButtonClick();
			getAddress();
		}
			break;
			
		case R.id.menu_switch_to_list:
			// Leaves the map by popping this fragment from MainActivity's content.
			popFragment(this);
			break;
		case R.id.menu_livemode_on_off:
			// isChecked still holds the old state, so negating it toggles; the map bearing changes
			// only on the next heading jump past the dead band.
			isLiveMode = !item.isChecked();
			item.setChecked(isLiveMode);
			mMap.getUiSettings().setCompassEnabled(isLiveMode);
			break;
		default:
			break;
		}

	    // Reports every item as handled, including unmatched ones.
	    return true;
	}
	
	@Override
	public void onMyLocationChange(Location location) {
	}

	@Override
	public boolean onMyLocationButtonClick() {
		AQUtility.debug("onMyLocationButtonClick");
		
        // Returning true consumes the click so the map skips its own camera move; false lets it go
        // on after the explicit move below.
        if (mLocationClient == null || !mLocationClient.isConnected() || mLocationClient.getLastLocation() == null) {
            Toast.makeText(getActivity(), R.string.unable_to_locate_you, Toast.LENGTH_SHORT).show();
                        
            return true;
        } else if(mLocationClient.isConnected() && mLocationClient.getLastLocation() == null) {
            Toast.makeText(getActivity(), R.string.unable_to_locate_you, Toast.LENGTH_SHORT).show();
            return true;
    	} else {
    		addPOILocation = mLocationClient.getLastLocation();
    		AQUtility.debug("mLocationClient.getLastLocation()", mLocationClient.getLastLocation());
    		// Keeps the current zoom and only moves the centre.
    		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(addPOILocation.getLatitude(), addPOILocation.getLongitude()), mMap.getCameraPosition().zoom));
    		return false;
    	}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Copies the event into the buffer for its sensor; the rotation matrix below always uses
		// the latest value of both.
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

		// Returns false when the readings give no usable orientation; then nothing changes.
		boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField);

		if (success) {
			// matrixValues[0] is the azimuth in radians, from -pi to pi.
			SensorManager.getOrientation(matrixR, matrixValues);

			// Get current rotation
			WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			final Display display = windowManager.getDefaultDisplay();
			// getRotation() returns 0..3, so compensation is 0, 90, 180 or 270 degrees.
			int compensation = display.getRotation() * 90;

			// Calculate the angle
			float tmpgrad = (float) ((360 + Math.toDegrees(matrixValues[0])) % 360) + compensation;
			// Absolute difference between the new heading and grad, in degrees.
			float deltagrad;
			
			// magnet to right = grow grad 
			if (tmpgrad < grad) {deltagrad = tmpgrad - grad;} else {deltagrad = grad - tmpgrad;}
			// The heading wraps at 360, so 355 and 5 are 10 degrees apart, not 350.
			deltagrad = Math.abs(deltagrad) % 360;
			// Takes the shorter way round: a 350 degree difference becomes 10.
			if (deltagrad > 180) deltagrad = 360 - deltagrad;
			// This is a dead band: the map is only re-rotated when the heading moves more than 45
			// degrees from the last applied value, e.g. grad 10 and tmpgrad 50 leaves the map alone,
			// tmpgrad 60 rotates it.
			if (Math.abs(deltagrad) > 45) {
				// grad moves even outside live mode, where the bearing is reset to 0 instead of
				// following the heading.
				grad = tmpgrad;
				// rotate map
				if (isLiveMode)
					rotateMap(grad);
				else					
					rotateMap(0);
			}
		}
	}

	/**
	 * Refilters the current list, e.g. after the category preferences changed.
	 */
	public void applyFilter() {
		updateList(this.locations);
	}
	
	public void updateList(ArrayList<CTLocation> _locations) {
		
		this.locations = _locations;
		
		// The enabled-category mask defaults to all categories and is passed as a decimal string
		// because a Filter constraint is a CharSequence.
		SharedPreferences pref = getActivity().getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
		int bitMaskGesetzteKategorien = pref.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
		
		AQUtility.debug("updateList MASK", bitMaskGesetzteKategorien);

		// A new Filter is built per call; performFiltering runs on a worker thread and
		// publishResults on the UI thread.
		getFilter().filter( String.valueOf( bitMaskGesetzteKategorien));
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				AQUtility.debug("publishResults ");
				// Replaces the shared list, then the map is cleared and every marker redrawn from
				// it.
				workLocations = (ArrayList<CTLocation>) results.values;
				
				// reset the map
				resetMap();
				
				addMarkersToMap();
			}
		
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				AQUtility.debug("performFiltering ");
				FilterResults results = new FilterResults();
				
				// Apply the constraint on the Locations
				ArrayList<CTLocation> FilteredLocations = new ArrayList<CTLocation>();
				
				// We perform filtering operation
				for (CTLocation ctlocation : (ArrayList<CTLocation>) locations.clone()) {
					// Locations without any category bit are left out
					int bitmaskLocation = ctlocation.getCategory();
					// A location is kept when any of its bits shares a bit with the mask, e.g. bit
					// 4 against mask 5 gives 5 & 4 = 4 and keeps it, while mask 3 gives 0 and
					// drops it.
					ArrayList<Integer> locationBits = CommonUtils.getCategoryBits(bitmaskLocation);
					
					
					if (!locationBits.isEmpty()) {
						// Location-Bit set (for any category)
						for (int buffBit : locationBits) {
							// The constraint is parsed again for each bit; updateList always
							// passes an integer string, so parsing succeeds.
							if ((Integer.valueOf((String) constraint) & buffBit) != 0) {
								// Location has at least one bit in common with the global-bitmask
								FilteredLocations.add(ctlocation);
								break;
							}
						}
					}
				}
				
				// Count and values describe the new filtered list; the source list is only read
				// through a clone.
				results.count 	= FilteredLocations.size();
				results.values 	= FilteredLocations;
				return results;
			}
		};
	}
	

	
	// CustomInfoWindowAdapter
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
			/**
			 * One view is inflated once and reused for every marker; render overwrites all its
			 * fields each time.
			 */
			private final View mWindow;

	@SuppressLint("InflateParams") CustomInfoWindowAdapter() {
				// Inflated with no parent because the map, not a view group, displays it.
				mWindow = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
			}

			@Override
			public View getInfoWindow(Marker marker) {
				// A non-null view here replaces the whole info window, so the map does not use
				// getInfoContents.
				render(marker, mWindow);
				return mWindow;
			}

			@Override
			public View getInfoContents(Marker marker) {
				render(marker, mWindow);
				return mWindow;
			}

			private void render(Marker marker, View view) {
				// Find it CTLocation !!!!
				CTLocation clocation = null;
				// Searches the full locations list for the location holding this marker; the first
				// match wins.
				for (CTLocation ctloc : locations) {
					if (ctloc != null  &&  ctloc.getMarker() != null  &&  ctloc.getMarker().equals(marker)) {
						clocation = ctloc;
						break;
					}
				}
				
				// Binds the shared AQuery to this view so the id calls below target its children.
				AQuery aqh = aq.recycle(view);
				String title = marker.getTitle();
				String snippet = marker.getSnippet();
				
				if (clocation != null) {
					aqh.id(R.id.icon).visible();
					// Remote image with memory and file caching, with the default drawable as
					// fallback and placeholder, faded in when loaded from the network.
					if (clocation.getImage() != null)
						// image with target file on web
						aqh.id(R.id.icon).image(clocation.getImage(), true, true, 0, R.drawable.ic_location_default, aqh.getCachedImage(R.drawable.ic_location_default), AQuery.FADE_IN_NETWORK, 1.0f);
					else
						// image from a resources (local)
						aqh.id(R.id.icon).image(aqh.getCachedImage(R.drawable.ic_location_default));
				
					if (title != null)
						aqh.id(R.id.title).text(title);
					else 
						aqh.id(R.id.title).text("");
					
					if (snippet != null)
						aqh.id(R.id.snippet).text(snippet);
					else
						aqh.id(R.id.snippet).text("");
				} else {
					// Unmatched marker: the icon is hidden and both texts blanked so nothing from
					// the previous marker remains.
					aqh.id(R.id.icon).invisible();
					aqh.id(R.id.title).text("");
					aqh.id(R.id.snippet).text("");
				}
			}
	}
	
	private void switchFragment(Fragment fragment) {
		// Does nothing when the host is not MainActivity.
		if (getActivity() != null  &&  (getActivity() instanceof MainActivity)) {
			MainActivity main = (MainActivity) getActivity();
			main.switchContent(fragment);
		}
	}

	/**
	 * Check if the map is ready, in case of is ok:
	 * - set custom adapter for info windows
	 * - set listener for info window click (we can perform click on the info)
	 */
	private void setUpMapIfNeeded() {
		// getMap gives null until the map is ready; when it is, setUpMap runs on every resume,
		// clearing and re-adding markers and listeners.
		mMap = getMap();
		
        if (mMap != null)
        	setUpMap();
	}

	private void setUpMap() {
		// Clears stale markers before redrawing workLocations.
		resetMap();
		addMarkersToMap();

		// setup map infoWindow behavior
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerClickListener(this);
		
		// Enables the my-location layer and button; this fragment handles the button click.
		mMap.setMyLocationEnabled(true);
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnMyLocationButtonClickListener(this);
		
		mMap.getUiSettings().setAllGesturesEnabled(true);
		
		
		// set camera and zoom to current position
		if (currentPosition != null)
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
	}
	
	/**
	 * Set map to bearing degrees.
	 * @param bearing The angle to rotate to
	 */
	public void rotateMap(float bearing) {
		// Keeps the current target and zoom and changes only bearing and tilt.
		if (! checkReady()) return;
		
		float tilt = 0;
		// 45 degree tilt in live mode, flat otherwise.
		if (isLiveMode) tilt = 45;	// tilt in degrees
		
		final CameraPosition cameraPosition = new CameraPosition.Builder().target(mMap.getCameraPosition().target).zoom(mMap.getCameraPosition().zoom).bearing(bearing).tilt(tilt).build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	// Check that map is initialized
	private boolean checkReady() {
		if (mMap == null) return false;
		return true;
	}

	/**
	 * Clear all map objects, they are no longer in use !!!
	 * 
	 */
	private void clearMap() {
		// clear removes every marker, but CTLocation objects keep their old marker references
		// until redrawn.
		if (! checkReady()) return;
		// clear the map
		mMap.clear();
	}
	
	private void resetMap() {
		if (! checkReady()) return;
		// reset the map
		clearMap();
	}
	
	private void addMarkersToMap() {
		// add the markers to the map; workLocations is null until a filter has run in this process
		if (! checkReady() || workLocations == null) return;
		
		Marker buff = null;
		
		for (CTLocation clocation : workLocations) {
			if (clocation != null  &&  clocation.getMarkerOptions() != null) {
				// Stores the new marker back on the location so click and render lookups can match
				// it.
				buff = mMap.addMarker(clocation.getMarkerOptions());
				clocation.setMarker(buff);
			}
		}
	}
	
	private void setUpCurrentLocation() {
		 
		if (currentPosition == null) {
			// Default centre when no position was given.
			currentPosition = new LatLng(Const.LATITUDE_MAJOREVENT, Const.LONGITUDE_MAJOREVENT);
		}
	}


	private void popFragment(Fragment fragment) {
		if (getActivity() != null  &&  (getActivity() instanceof MainActivity)) {
			MainActivity main = (MainActivity) getActivity();
			main.popContent(fragment);
		}
	}

	/**
	 * Does nothing when the host is not MainActivity; otherwise passes the address, which may be
	 * null.
	 */
	private void showAddLocationDialog(Address address) {
		if (getActivity() != null  &&  (getActivity() instanceof MainActivity)) {
			MainActivity main = (MainActivity) getActivity();
			main.showAddLocationDialog(address);
		}
	}

	/**
	 * doInBackground sets address on success and returns an empty string, or returns a German
	 * error text; onPostExecute reads both on the UI thread.
	 */
	class GetAddressTask extends AsyncTask<Location, Void, String> {
		Address address = null;
		Context mContext;
		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}
	
		@Override
		protected String doInBackground(Location... params) {
			String errorMessage = "";
			// Address text follows the device's default locale.
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

			// Get the current location from Location !!!
			Location location = params[0];
			
			// A null location means no fix was taken yet.
			if (location == null) {
				errorMessage = "Keine Position verfügbar";
				return errorMessage;
			} else {
				errorMessage = "Addresse konnte nicht ermittelt werden";
			}

			// Read the lastAddress from the geocoder
			List<Address> addresses = null;
			try {
				// Requests at most one address for the coordinates.
				addresses = geocoder.getFromLocation(
						location.getLatitude(),
						location.getLongitude(),
						// get just a single address.
						1);
			} catch (IOException ioException) {
				// Catch network or other I/O problems.
				return errorMessage;
			} catch (IllegalArgumentException illegalArgumentException) {
				errorMessage = "Ungültige Position " + 
						Double.toString(location.getLatitude()) +
						" , " + Double.toString(location.getLongitude()) + 
						" dem Service übergeben";
				return errorMessage;
			}
			
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0);
				// Overwrites the geocoder's coordinates with those of the fix itself.
				address.setLatitude(location.getLatitude());
				address.setLongitude(location.getLongitude());
				// We have a lastAddress !!!!
				errorMessage = "";
				return errorMessage;
			} else {
				errorMessage = "Es wurde keine Addresse ermittelt";
			}

			return errorMessage;
		}
		
		/**
	     * Runs on the UI thread after {@link #doInBackground}.
	     *
	     * @param errorMessage The error message, or an empty string if an address was found.
	     */
	    @Override
	    protected void onPostExecute(String errorMessage) {
	        super.onPostExecute(errorMessage);
	        
	        // Show a toast message if an error occurred.
	    	if (!errorMessage.isEmpty()) {
				Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
				toast.show();
	    	}
	    	if (address == null) {
				Toast toast = Toast.makeText(mContext, "Keine gültige Addresse vorhanden.", Toast.LENGTH_SHORT);
				toast.show();
	    	}

	    	showAddLocationDialog(address);
	    }
	}
	
	private void getAddress() {
		// Geocoder.isPresent exists from API level 9, hence the version check; otherwise the
		// request is only logged and no dialog is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
			new GetAddressTask(getActivity().getApplicationContext()).execute(addPOILocation);
		} else {
			AQUtility.debug("GEOCODER PRESENT", Boolean.valueOf(Geocoder.isPresent()));
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A fixed origin ignores all device fixes.
		if (constantLocation) return;
		// Moves only when the position changed, keeping the current zoom.
		if(!currentPosition.equals(new LatLng(location.getLatitude(), location.getLongitude())))	{
			currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, mMap.getCameraPosition().zoom));
		}
	}

}
