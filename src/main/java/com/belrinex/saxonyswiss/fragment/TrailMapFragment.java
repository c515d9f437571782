/*
 * Shows one tour on a Google map, with the route drawn as a coloured line fitted to the screen and
 * one marker per location using a custom info window. In live mode the camera also turns with the
 * device heading. The tour is read in onCreate from the arguments written by newInstance. Each
 * onResume fetches the map, clears it and redraws route and markers, then registers the
 * accelerometer and magnetic sensors that onPause unregisters. Sensor readings become a heading
 * that rotates the camera, and tapping an info window finds the location that owns the marker and
 * asks the hosting MainActivity to show its details.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTCoord;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.model.FavoriteManager;

import java.util.ArrayList;

public class TrailMapFragment extends SupportMapFragment implements
        Watson.OnCreateOptionsMenuListener, Watson.OnOptionsItemSelectedListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, SensorEventListener {

    /**
     * Stored in the arguments bundle by newInstance under the key "FragmentTag".
     */
    public static String FragmentTag = "TrailMapFragment";

    /**
     * Refreshed from getMap on every onResume; every map operation goes through checkReady because
     * it can be null.
     */
    GoogleMap mMap;
    MapView mMapView;
    AQuery aq;
    MenuItem menuitem_fav_add;
    /**
     * Fixed camera centre that setUpMap jumps to at zoom 15 before the deferred route fit moves
     * the camera again.
     */
    LatLng position = new LatLng(Const.LATITUDE_MAJOREVENT,
            Const.LONGITUDE_MAJOREVENT);
    CTTour trail;
    CTMajorEventHolder majorEventHolder;
    FavoriteManager favoriteManager;
    SensorManager sensorManager;
    Sensor sensorAccelerometer;
    Sensor sensorMagneticField;
    /**
     * Flipped by the live-mode menu item; onSensorChanged reads it to choose between following the
     * heading and a bearing of 0.
     */
    boolean isLiveMode = false;
    /**
     * The latest reading of each sensor, kept between events because getRotationMatrix needs both
     * vectors at once while each event carries only one.
     */
    private float[] valuesAccelerometer;
    private float[] valuesMagneticField;

    /**
     * matrixR receives the rotation matrix and matrixI the inclination matrix, each 3x3 as 9
     * floats; matrixValues receives azimuth, pitch and roll in radians.
     */
    private float[] matrixR;
    private float[] matrixI;
    private float[] matrixValues;

    /**
     * Last heading in degrees that was applied to the camera; it changes only when a new heading
     * differs from it by more than 45 degrees.
     */
    float grad = 0;

    /**
     * onCreate reads the tour back from the "trail" argument, so instances must be created here.
     */
    public static TrailMapFragment newInstance(CTTour trail) {
        TrailMapFragment fragment = new TrailMapFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FragmentTag", TrailMapFragment.FragmentTag);
        bundle.putParcelable("trail", trail);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set in onAttach so that onCreateOptionsMenu and the info-window adapter can use them
        // later.
        favoriteManager = FavoriteManager.newInstance(activity
                .getApplicationContext());
        aq = new AQuery(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        trail = getArguments().getParcelable("trail");

        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        sensorAccelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagneticField = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Allocated once and reused for every sensor event.
        valuesAccelerometer = new float[3];
        valuesMagneticField = new float[3];

        matrixR = new float[9];
        matrixI = new float[9];
        matrixValues = new float[3];
    }

    /**
     * Returns true for every item id, including ones not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_switch_to_list:
            popFragment(this);
            break;
        case R.id.menu_livemode_on_off:
            // The new state is the inverse of the current check mark, and the compass is shown
            // only in live mode. The camera bearing changes only on the next heading change large
            // enough to pass the 45-degree threshold in onSensorChanged.
            isLiveMode = !item.isChecked();
            item.setChecked(isLiveMode);
            mMap.getUiSettings().setCompassEnabled(isLiveMode);
            break;
        case R.id.menu_fav_add:
            addToFavorites();
            // Visibility is decided by asking FavoriteManager again rather than by the result of
            // addToFavorites. When the tour is a favorite, the add item is hidden and the star
            // view is shown.
            boolean isFavorite = favoriteManager.isFavorite(trail);
            item.setVisible(!isFavorite);
            menuitem_fav_add = item;
            if (isFavorite) {
                aq.id(R.id.favstar).visible();
                menuitem_fav_add.setVisible(false);
            } else {
                aq.id(R.id.favstar).gone();
                menuitem_fav_add.setVisible(true);
            }
            break;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast requires the host to be a MainActivity, whose Sherlock menu inflater fills the
        // menu.
        MainActivity main = (MainActivity) getActivity();
        main.getSupportMenuInflater().inflate(R.menu.map_tour, menu);
        // The map is already on screen, so the switch-to-map item is hidden; the add-favorite item
        // shows only while the tour is not a favorite.
        menu.findItem(R.id.menu_switch_to_map).setVisible(false);
        menu.findItem(R.id.menu_livemode_on_off).setVisible(true);
        boolean isNotFavorite = !favoriteManager.isFavorite(trail);
        menuitem_fav_add = menu.findItem(R.id.menu_fav_add);
        menuitem_fav_add.setVisible(isNotFavorite);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is cleared and rebuilt on every resume, so markers and route are not duplicated.
        setUpMapIfNeeded();
        // Listening only between onResume and onPause means no readings arrive while the fragment
        // is not in the foreground.
        sensorManager.registerListener(this, sensorAccelerometer,
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorMagneticField,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this, sensorAccelerometer);
        sensorManager.unregisterListener(this, sensorMagneticField);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the buffer of the sensor that fired is updated; the other keeps its last reading.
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

        // Returns false when the two vectors cannot give a rotation; then the event is ignored.
        boolean success = SensorManager.getRotationMatrix(matrixR, matrixI,
                valuesAccelerometer, valuesMagneticField);

        if (success) {
            SensorManager.getOrientation(matrixR, matrixValues);
            Display display = ((WindowManager) getActivity().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            // getRotation returns 0 to 3 quarter turns; for example, a value of 1 gives 90
            // degrees.
            final int compensation = 90 * display.getRotation();
            double azimuth = Math.toDegrees(matrixValues[0]);
            // Converts the azimuth range of -180..180 to 0..360; for example, -30 becomes 330.
            azimuth = (azimuth + 360) % 360;
            // Can exceed 360; for example, azimuth 300 with compensation 270 gives 570, which the
            // later modulo absorbs.
            float tmpgrad = (float) azimuth + compensation;
            float deltagrad;
            // Either branch yields a difference of zero or less, and only its absolute value is
            // used. Example: grad 350 and tmpgrad 20 give -330, then 330, then 360 - 330 = 30,
            // which is below 45, so the camera does not move.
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
            // The camera moves only when the heading shifts by more than 45 degrees, e.g. from 10
            // to 60. grad is updated only then, so small jitter does not accumulate.
            if (Math.abs(deltagrad) > 45F) {
                grad = tmpgrad;

                if (isLiveMode) {
                    rotateMap(grad);
                } else {
                    // Outside live mode, each large heading change resets the bearing to 0.
                    rotateMap(0F);
                }
            }
        }
    }

    /**
     * Returning false keeps the map's default marker behaviour, which centres the marker and opens
     * its info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        // Matches the tapped marker against the Marker objects that setUpMarker stored on each
        // location. The first match opens its details, and with no match nothing happens.
        for (CTLocation location : trail.getLocations()) {
            AQUtility.debug("Marker", marker);
            AQUtility.debug("LocationMarker", location.getMarker());
            if (location != null && location.getMarker() != null) {
                if (marker.equals(location.getMarker())) {

                    Fragment newContent = LocationDetailsPagerFragment
                            .newInstance(location);
                    this.switchFragment(newContent);
                    break;
                }
            }
        }
    }

    /**
     * Keeps the current target and zoom and changes only the bearing, animated; does nothing while
     * the map is null.
     */
    public void rotateMap(float gpsBearing) {
        if (checkReady()) {
            final CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mMap.getCameraPosition().target)
                    .zoom(mMap.getCameraPosition().zoom).bearing(gpsBearing)
                    .build();
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }
    }

    private void switchFragment(Fragment fragment) {
        // Silently does nothing when the fragment is detached or hosted by another activity.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainactivity = (MainActivity) getActivity();
        mainactivity.switchContent(fragment);
    }

    private void setUpMapIfNeeded() {
        // While getMap yields null, nothing is drawn or listened to on the map until a later
        // resume finds it.
        mMap = getMap();
        if (checkReady()) {
            resetMap();
            setUpMap();
        }
    }

    /**
     * The adapter and listeners come first, then the route, which queues the fit, then the
     * markers, then an immediate move to the default position. The queued fit runs on the next
     * layout pass and replaces that default camera.
     */
    private void setUpMap() {
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerClickListener(this);
        setUpTour(this.trail);
        setUpMarker(this.trail);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.position,
                15.0F));

    }

    private boolean checkReady() {
        if (mMap == null) {
            return false;
        }
        return true;
    }

    private void clearMap() {
        if (checkReady()) {
            mMap.clear();
        }
    }

    private void resetMap() {
        if (checkReady()) {
            clearMap();
        }
    }

    /**
     * Each created Marker is saved on its location so that info-window clicks and rendering can
     * find the location again. Locations without marker options get no marker and are never
     * matched.
     */
    private void setUpMarker(final CTTour trail) {
        if (checkReady() && trail != null) {
            ArrayList<CTLocation> locations = trail.getLocations();
            if (locations != null) {
                for (CTLocation location : locations) {
                    if (location != null && location.getMarkerOptions() != null) {
                        Marker marker = mMap.addMarker(location
                                .getMarkerOptions());
                        location.setMarker(marker);
                    }
                }
            }
        }
    }

    /**
     * Builds the polyline and its bounds from the non-null map coordinates in tour order, drawn 5
     * wide in the tour's colour.
     */
    private void setUpTour(final CTTour tour) {
        if (tour != null) {
            int color = tour.getTourColor();
            ArrayList<CTCoord> coords = tour.getCoords();
            if (coords != null) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                final LatLngBounds.Builder latlonbuilder = new LatLngBounds.Builder();
                for (CTCoord coord : coords) {
                    LatLng point = coord.getMapCoord();
                    if (point != null) {
                        points.add(point);
                        latlonbuilder.include(point);
                    }
                }
                // LatLngBounds.Builder.build() throws IllegalStateException if no point was
                // included, e.g. an empty coordinate list: then there is no route to draw or fit.
                if (points.isEmpty()) {
                    return;
                }
                final LatLngBounds latlonbounds = latlonbuilder.build();

                mMap.addPolyline(new PolylineOptions().addAll(points)
                        .width(5.0F).color(color));
                // A bounds camera update needs the map view to have a size. The fit is therefore
                // deferred to the first global layout, with 50 pixels of padding, and the listener
                // removes itself so it runs once. The removal method was renamed in Jelly Bean,
                // hence the version check.
                final View mapView = getView();
                if (mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @SuppressWarnings("deprecation")
                                @SuppressLint("NewApi")
                                @Override
                                public void onGlobalLayout() {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        mapView.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(
                                                        this);
                                    } else {
                                        mapView.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(
                                                        this);
                                    }
                                    mMap.moveCamera(CameraUpdateFactory
                                            .newLatLngBounds(latlonbounds, 50));
                                }
                            });
                }
            }
        }
    }

    private void popFragment(Fragment fragment) {
        // Same guard as switchFragment; the host's popContent decides what replaces this fragment.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainactivity = (MainActivity) getActivity();
        mainactivity.popContent(fragment);
    }

    /**
     * Shows a toast for either outcome and returns whether FavoriteManager accepted the tour.
     */
    private boolean addToFavorites() {
        boolean isTrailAdded = favoriteManager.addFavorite(trail);
        if (isTrailAdded) {
            Toast.makeText(getActivity(), R.string.trail_fav_is_added,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.trail_fav_is_not_added,
                    Toast.LENGTH_SHORT).show();
        }
        return isTrailAdded;
    }

    /**
     * One inflated view is reused for every marker, and render refills it on each request. Because
     * getInfoWindow returns a view, the map uses it as the whole window.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow;

        @SuppressLint("InflateParams")
        CustomInfoWindowAdapter() {
            mWindow = getActivity().getLayoutInflater().inflate(
                    R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        /**
         * Finds the location whose stored Marker equals the given one, then fills icon, title and
         * snippet. The title and snippet come from the marker itself, with null shown as an empty
         * string. Without a match, the icon is hidden and both texts are cleared.
         */
        private void render(final Marker marker, final View view) {
            // Without a match, no location is shown
            CTLocation markerLocation = null;
            for (CTLocation location : trail.getLocations()) {
                if (location != null && location.getMarker() != null) {
                    if (location.getMarker().equals(marker)) {
                        markerLocation = location;
                        break;
                    }
                }
            }

            // recycle points the shared AQuery at the window view so that the following id lookups
            // resolve inside it.
            AQuery aqh = aq.recycle(view);
            String title = marker.getTitle();
            String snippet = marker.getSnippet();

            if (markerLocation != null) {
                aqh.id(R.id.icon).visible();

                if (markerLocation.getImage() != null) { // null-safe
                    // Loads the image URL using memory and file cache, with a target width of 48
                    // dp converted to pixels and ic_trail_default as the fallback.
                    aq.id(R.id.icon).image(markerLocation.getImage(), true, true,
                            AQUtility.dip2pixel(getActivity(), 48),
                            R.drawable.ic_trail_default);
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
                aqh.id(R.id.icon).invisible();
                aqh.id(R.id.title).text("");
                aqh.id(R.id.snippet).text("");
            }
        }
    }

}
