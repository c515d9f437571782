package com.belrinex.saxonyswiss.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.services.GeoTrackerService;
import com.belrinex.saxonyswiss.services.PostDataService;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that starts, pauses, resets and stops GeoTrackerService with distance and time sampling
 * values. It redraws the recorded track whenever the service broadcasts and hands the track to
 * PostDataService for sending.
 */
public class GPSTrackerActivity extends SherlockFragmentActivity implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	private GoogleMap mMap;

	/**
	 * Range of the distance seekbar, shown in metres.
	 */
	static int MIN_CHECK_DISTANCE = 1;
	static int MAX_CHECK_DISTANCE = 100;

	/**
	 * Range of the time seekbar in seconds. 300 s is shown as "ca. 5 Minuten".
	 */
	static int MIN_CHECK_TIME = 1;
	static int MAX_CHECK_TIME = 300;

	private static String PREFS_GEOSERVICE = "GeoServicePrefs";
	private SharedPreferences mPrefs;
	private static String STATE_TOGGLEBUTTON_PAUSE = "STATE_TOGGLEBUTTON_PAUSE";
	private static String STATE_VALUE_SEEKBAR_DISTANCE = "VALUE_SEEKBAR_DISTANCE";
	private static String STATE_VALUE_SEEKBAR_TIME = "STATE_VALUE_SEEKBAR_TIME";

	Intent intent;
	ComponentName servicename;

	ToggleButton tgbt_service, tgbt_pause;
	Button bt_reset, bt_send;
	TextView seekBarDistanceValue, seekBarTimeValue, debugtext;
	SeekBar seekBarDistance, seekBarTime;
	EditText tracktitle_label;

	/**
	 * These are static, so the last parsed track and its polyline are shared across activity
	 * instances and survive recreation.
	 */
	static JSONArray trackdata;
	static Polyline visualTrack;

	// --------------------------------------------------------------------------
	// Initialize the activity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// only show debug messages in test and develop configurations
		AQUtility.setDebug(Const.DEBUGMODE);

		// set content view
		setContentView(R.layout.fragment_trail_tracking);

		// setup the UI and map
		setUp();
		// This also runs in onResume, so a map that was unavailable here is retried later.
		// setUpMap runs only when MapsInitializer reports SUCCESS.
		setUpMapIfNeeded();

		// restore last activity state
		if (savedInstanceState != null) {
			// A bundle from recreation takes precedence over the stored preferences.
			setUpValues(savedInstanceState);
		} else {
			setUpValueFromPrefs();
		}

		// log usage
		CommonUtils.hitAnalytics((MyApplication) getApplication(),
				"GPSTrackerActivity");
	}

	// --------------------------------------------------------------------------
	// Define what to do when the activity has re-gained focus

	@Override
	protected void onResume() {
		super.onResume();

		// check if the map is ready; setup if not
		setUpMapIfNeeded();

		// register the broadcast-receiver
		setUpReceiver();
	}

	private void debugJSON() {
		// generate JSON data
		JSONArray trackdata = new JSONArray();
		JSONObject data = new JSONObject();
		try {
			data.put("latitude", 51.456789012);
			data.put("longitude", 13.56723456);
			data.put("altitude", 2.3456712);
			data.put("accuracy", 36.0);
			data.put("bearing", 0);
			data.put("speed", 3.5);
			data.put("time", "12345678901");
		} catch (JSONException e) {
		}
		for (int x = 0; x <= 28800; x++) {
			trackdata.put(data);
		}

		String output = trackdata.toString();

		try {
			// compress data
			byte[] utf8Pre = output.getBytes("UTF-8");
			AQUtility.debug("JSON UNCOMPRESSED SIZE", utf8Pre.length);

			ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
			GZIPOutputStream zos = new GZIPOutputStream(rstBao);
			zos.write(utf8Pre);
			zos.close();

			byte[] bytecompressed = rstBao.toByteArray();
			String base64compressed = Base64.encodeToString(bytecompressed,
					Base64.DEFAULT);

			utf8Pre = base64compressed.getBytes("UTF-8");
			AQUtility.debug("JSON COMPRESSED64 SIZE", utf8Pre.length);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("data", base64compressed));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,
					"UTF-8");

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("%entity", entity);

			AQuery aq = new AQuery(this);

			AjaxCallback<String> callback = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					AQUtility.debug("CALLBACK", object);
				}
			};

			// send the data
			aq.ajax("http://upload.example/post.php", params, String.class,
					callback);

		} catch (UnsupportedEncodingException e) {
			AQUtility.debug("UnsupportedEncodingException", e.getMessage());
		} catch (IOException e) {
			AQUtility.debug("IOException", e.getMessage());
		}
	}

	// --------------------------------------------------------------------------
	// Define what to do when the activity looses focus

	@Override
	protected void onPause() {

		// unregister the broadcast receiver
		unregisterReceiver(broadcastReceiver);

		// Saving to preferences here lets a fresh start with no saved bundle restore the last
		// toggle and seekbar values in setUpValueFromPrefs.
		mPrefs = getSharedPreferences(PREFS_GEOSERVICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(STATE_TOGGLEBUTTON_PAUSE, tgbt_pause.isChecked());
		ed.putInt(STATE_VALUE_SEEKBAR_DISTANCE, seekBarDistance.getProgress());
		ed.putInt(STATE_VALUE_SEEKBAR_TIME, seekBarTime.getProgress());
		ed.commit();

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// These keys are the same ones used for preferences, so setUpValues and
		// setUpValueFromPrefs read identical names.
		savedInstanceState.putBoolean(STATE_TOGGLEBUTTON_PAUSE,
				tgbt_pause.isChecked());
		savedInstanceState.putInt(STATE_VALUE_SEEKBAR_DISTANCE,
				seekBarDistance.getProgress());
		savedInstanceState.putInt(STATE_VALUE_SEEKBAR_TIME,
				seekBarTime.getProgress());

		// let super save the rest
		super.onSaveInstanceState(savedInstanceState);
	}

	// --------------------------------------------------------------------------
	// Define what to do when changing the seekbar values

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// change distance or time attribute accordingly
		switch (seekBar.getId()) {
		case R.id.seekbarDistance:
			setUpDistanceValue(progress);
			break;

		case R.id.seekBarTime:
			setUpTimeValue(progress);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// set up min value (otherwise min values only could be done by
		// re-adjusting the seekbars after changing max values...)
		switch (seekBar.getId()) {
		// A SeekBar here starts at 0, so a value below 1 is snapped back to 1 when the user
		// releases it. This keeps both sampling values at least MIN_CHECK_DISTANCE and
		// MIN_CHECK_TIME.
		case R.id.seekbarDistance:
			if (seekBarDistance.getProgress() < MIN_CHECK_DISTANCE)
				seekBarDistance.setProgress(MIN_CHECK_DISTANCE);
			break;

		case R.id.seekBarTime:
			if (seekBarTime.getProgress() < MIN_CHECK_TIME)
				seekBarTime.setProgress(MIN_CHECK_TIME);
			break;
		}
	}

	// --------------------------------------------------------------------------
	// Define actions of all togglebuttons

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// set up corresponding actions
		switch (buttonView.getId()) {
		case R.id.tgbt_service:
			gpsServiceStartStop(isChecked);
			break;

		case R.id.tgbt_pause:
			gpsServicePause(isChecked);
			break;
		}
	}

	// --------------------------------------------------------------------------
	// Define what to do when clicking a (normal) button

	@Override
	public void onClick(View v) {
		// start corresponding action
		switch (v.getId()) {
		case R.id.bt_reset:
			resetService();
			break;

		case R.id.bt_send:
			// Sending requires a valid stored session. Without one, only a toast is shown.
			CTSession ctSession = CommonUtils
					.restoreCTSession(getApplicationContext());
			boolean isLogin = CommonUtils.isSessionValid(ctSession);
			if (!isLogin) {
				Toast.makeText(getApplicationContext(), R.string.noLoginCT,
						Toast.LENGTH_LONG).show();
				return;
			}
			sendData();
			break;
		}
	}

	// --------------------------------------------------------------------------
	// Setup the UI

	private void setUp() {
		// --------------
		// initialize buttons and link button listeners

		bt_reset = (Button) findViewById(R.id.bt_reset);
		bt_reset.setOnClickListener(this);

		bt_send = (Button) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);

		tgbt_service = (ToggleButton) findViewById(R.id.tgbt_service);
		tgbt_service.setOnCheckedChangeListener(this);

		tgbt_pause = (ToggleButton) findViewById(R.id.tgbt_pause);
		tgbt_pause.setOnCheckedChangeListener(this);

		tracktitle_label = (EditText) findViewById(R.id.tracktitle_label);

		// --------------
		// initialize seekbars

		seekBarDistance = (SeekBar) findViewById(R.id.seekbarDistance);
		// The listener is attached before any setProgress call so the labels follow every
		// programmatic change.
		seekBarDistance.setOnSeekBarChangeListener(this);
		// Setting the maximum before any progress is restored keeps restored values within 0..100
		// m and 0..300 s.
		seekBarDistance.setMax(MAX_CHECK_DISTANCE);

		seekBarTime = (SeekBar) findViewById(R.id.seekBarTime);
		seekBarTime.setMax(MAX_CHECK_TIME);
		seekBarTime.setOnSeekBarChangeListener(this);

		// --------------
		// initialize textviews

		seekBarDistanceValue = (TextView) findViewById(R.id.seekbarDistanceValue);
		seekBarTimeValue = (TextView) findViewById(R.id.seekbarTimeValue);
		debugtext = (TextView) findViewById(R.id.debugtext);

		// --------------
		// initialize textviews with actual values

		setUpDistanceValue(seekBarDistance.getProgress());
		setUpTimeValue(seekBarTime.getProgress());
	}

	// --------------------------------------------------------------------------
	// Setup the UI with all values from the last activity state

	private void setUpValues(Bundle bundle) {
		boolean serviceState = isServiceRunning();
		boolean pauseState = bundle.getBoolean(STATE_TOGGLEBUTTON_PAUSE, false);
		// The pause toggle is restored as checked only while GeoTrackerService is actually
		// running, so a stale saved pause state cannot show a paused toggle for a stopped service.
		pauseState &= serviceState;
		int distanceLevel = bundle.getInt(STATE_VALUE_SEEKBAR_DISTANCE,
				Math.round(MAX_CHECK_DISTANCE / 2));
		int timeLevel = bundle.getInt(STATE_VALUE_SEEKBAR_TIME,
				Math.round(MAX_CHECK_TIME / 2));

		// The service toggle is set before the pause toggle because its listener runs
		// gpsServiceStartStop, which enables or disables the pause button. setChecked fires the
		// listener only when the state changes, so restoring a checked pause toggle sends the
		// pause request (flag 3) to the running service once more.
		tgbt_service.setChecked(serviceState);
		tgbt_pause.setChecked(pauseState);
		// setProgress fires onProgressChanged, which refreshes the value labels. The defaults are
		// the midpoints 100 / 2 = 50 m and 300 / 2 = 150 s, computed with integer division.
		seekBarDistance.setProgress(distanceLevel);
		seekBarTime.setProgress(timeLevel);
	}

	// --------------------------------------------------------------------------
	// Setup the UI with all values from the last activity state

	private void setUpValueFromPrefs() {
		mPrefs = getSharedPreferences(PREFS_GEOSERVICE, Context.MODE_PRIVATE);

		boolean serviceState = isServiceRunning();
		boolean pauseState = mPrefs.getBoolean(STATE_TOGGLEBUTTON_PAUSE, false);
		pauseState &= serviceState;
		int distanceLevel = mPrefs.getInt(STATE_VALUE_SEEKBAR_DISTANCE,
				Math.round(MAX_CHECK_DISTANCE / 2));
		int timeLevel = mPrefs.getInt(STATE_VALUE_SEEKBAR_TIME,
				Math.round(MAX_CHECK_TIME / 2));

		tgbt_service.setChecked(serviceState);
		tgbt_pause.setChecked(pauseState);
		seekBarDistance.setProgress(distanceLevel);
		seekBarTime.setProgress(timeLevel);
	}

	// --------------------------------------------------------------------------
	// Setup the GeoTracker Activity receiver

	private void setUpReceiver() {
		// Only intents with this action reach updateUI. The receiver is registered in onResume and
		// unregistered in onPause, so track updates arrive only while the screen is in the
		// foreground.
		registerReceiver(broadcastReceiver, new IntentFilter(
				GeoTrackerService.BROADCAST_TRACKDATA));
	}

	// --------------------------------------------------------------------------
	// Setup the distance attribute value in its textview

	private void setUpDistanceValue(int value) {
		String val = "Abtastrate - " + String.valueOf(value) + " m";
		seekBarDistanceValue.setText(val);
	}

	// --------------------------------------------------------------------------
	// Setup the time attribute value in its textview

	private void setUpTimeValue(int value) {
		int seconds = value;
		int minutes;
		String val;

		// seconds / 60 is integer division, so the value is truncated before Math.round sees it.
		// For example, 59 s gives "ca. 0 Minuten", 119 s gives the singular "ca. 1 Minute", and
		// 150 s gives "ca. 2 Minuten".
		minutes = Math.round(seconds / 60);
		if (minutes == 1) {
			val = "Abtastrate - " + String.valueOf(seconds)
					+ "s (ca. 1 Minute)";
		} else {
			val = "Abtastrate - " + String.valueOf(seconds) + "s (ca. "
					+ String.valueOf(minutes) + " Minuten)";
		}
		seekBarTimeValue.setText(val);
	}

	// --------------------------------------------------------------------------
	// If possible, setup the Google Maps fragment

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				int res = MapsInitializer.initialize(getApplicationContext());
				if (res == ConnectionResult.SUCCESS)
					setUpMap();
			}
		}
	}

	// --------------------------------------------------------------------------
	// Setup the Google Maps fragment

	private void setUpMap() {
		// enable GPS point
		mMap.setMyLocationEnabled(true);
		// add marker at 0, 0
		mMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(
				"Marker"));
	}

	// --------------------------------------------------------------------------
	// Check if Google Maps fragment is ready

	private boolean checkReady() {
		if (mMap == null) {
			Toast.makeText(this, "Map is not ready", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// --------------------------------------------------------------------------
	// Set up a Broadcast-Receiver to get ahold of the last JSON data from the
	// service thread

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	// --------------------------------------------------------------------------
	// Check if the GeoTracker Service is running

	private boolean isServiceRunning() {
		boolean serviceState = false;

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// The service is matched by class name among all running services. No binding is
			// needed.
			if (GeoTrackerService.class.getName().equals(
					service.service.getClassName())) {
				serviceState = true;
			}
		}

		return serviceState;
	}

	// --------------------------------------------------------------------------
	// Updates the complete Activity UI with all JSON data found in the file
	// from the service send by the broadcast receiver

	private void updateUI(Intent intent) {
		// get JSON data from service file
		String srcData = readDataFromFile();

		// prepare JSON data
		try {
			// The intent's own extras are never read. Every broadcast triggers a full re-read of
			// "track.txt". Unparseable content becomes an empty array, so the debug count shows 0
			// instead of failing.
			trackdata = new JSONArray(srcData);
		} catch (JSONException e) {
			// string data can't be transformed into JSON
			trackdata = new JSONArray();
		}

		// visualize data
		try {
			drawTrack();
		} catch (JSONException e) {
			AQUtility.debug("JSONException", e.getMessage());
		}

		// update debug view
		debugtext.setText(getString(R.string.tv_trailservice_debugdata) + " : "
				+ String.valueOf(trackdata.length()));
	}

	// --------------------------------------------------------------------------
	// Start or stop the GeoTracker Service

	private void gpsServiceStartStop(boolean enable) {
		if (enable) {
			// Config is sent only when the service is not already running. Either way the pause
			// toggle is cleared and the pause and reset buttons become usable.
			if (isServiceRunning() == false) {
				// update Service Configuration
				intent = new Intent(this, GeoTrackerService.class);
				Bundle bundle = new Bundle();
				// The service reads its settings from the "config" bundle. Here "distance" is in
				// metres, "time" is in seconds, and "flag" 1 accompanies a start.
				bundle.putInt("distance", seekBarDistance.getProgress());
				bundle.putInt("time", seekBarTime.getProgress());
				bundle.putInt("flag", 1);
				intent.putExtra("config", bundle);

				// start the service
				servicename = startService(intent);
				showMessage(R.string.service_start);
			}
			// activate pause togglebutton and available buttons
			tgbt_pause.setChecked(false);
			tgbt_pause.setEnabled(true);
			bt_reset.setEnabled(true);
		} else {
			// The stop request names the service, so it also reaches a service that an earlier
			// instance of this activity started. If none runs, only the buttons are reset.
			if (intent != null || isServiceRunning()) {
				stopService(new Intent(this, GeoTrackerService.class));
				showMessage(R.string.service_stop);
			}
			// set up togglebuttons
			tgbt_service.setChecked(false);
			tgbt_pause.setChecked(false);
			// disable available buttons
			tgbt_pause.setEnabled(false);
			bt_reset.setEnabled(false);
		}
	}

	// --------------------------------------------------------------------------
	// Pause or resume the GeoTracker Service

	private void gpsServicePause(boolean enable) {
		if (isServiceRunning() == false) {
			showMessage(R.string.service_dont_run);
		} else {
			Bundle bundle = new Bundle();
			intent = new Intent(this, GeoTrackerService.class);

			// Pause sends flag 3 alone. Resume sends flag 4 together with the current seekbar
			// values, so changes made while paused take effect.
			if (enable) {
				// pause the service
				bundle.putInt("flag", 3);
				intent.putExtra("config", bundle);
				servicename = startService(intent);
				showMessage(R.string.service_pause_on);
			} else {
				// resume the service
				bundle.putInt("flag", 4);
				bundle.putInt("distance", seekBarDistance.getProgress());
				bundle.putInt("time", seekBarTime.getProgress());
				intent.putExtra("config", bundle);

				servicename = startService(intent);
				showMessage(R.string.service_pause_off);
			}
		}
	}

	// --------------------------------------------------------------------------
	// Reset the GeoTracker Service's data collective

	private void resetService() {
		if (isServiceRunning() == false) {
			showMessage(R.string.service_dont_run);
		} else {
			// reset the service
			Bundle bundle = new Bundle();
			// The reset request, flag 5, carries the current sampling values as well.
			bundle.putInt("flag", 5);
			bundle.putInt("distance", seekBarDistance.getProgress());
			bundle.putInt("time", seekBarTime.getProgress());
			intent = new Intent(this, GeoTrackerService.class);
			intent.putExtra("config", bundle);
			servicename = startService(intent);
			showMessage(R.string.service_reset);
		}
	}

	// --------------------------------------------------------------------------
	// Send FIle Service

	private void sendData() {
		String title = tracktitle_label.getText().toString();
		if (title.isEmpty()) {
			showMessage(R.string.empty_track_title);
		} else {
			// Tracking is stopped before PostDataService is started with the title. An empty title
			// is rejected and nothing is stopped.
			gpsServiceStartStop(false);
			Intent postData = new Intent(this, PostDataService.class);
			postData.putExtra("tracktitle", title);

			startService(postData);
			showMessage(R.string.post_service_started);
		}
	}

	// --------------------------------------------------------------------------
	// Simple Toast-Messenger.

	private void showMessage(int resource_id) {
		Toast.makeText(getApplicationContext(), resource_id, Toast.LENGTH_LONG)
				.show();
	}

	// --------------------------------------------------------------------------
	// Draw the track by connecting all given GPS points

	private void drawTrack() throws JSONException {
		// Without a map or data, nothing is drawn and the existing line stays.
		if (!checkReady() || trackdata == null)
			return;

		// The previous polyline is removed before drawing, so only one track is on the map.
		// visualTrack is static, so it is still found after the activity has been recreated.
		if (visualTrack != null)
			visualTrack.remove();

		PolylineOptions visualTrackOptions = new PolylineOptions().width(5)
				.color(Color.BLUE);

		// A point without "latitude" or "longitude" throws JSONException and aborts the loop. The
		// old line is already removed at that point, so no track is shown until the next
		// broadcast.
		for (int i = 0; i < trackdata.length(); i++) {
			JSONObject entry = trackdata.getJSONObject(i);
			LatLng coord = new LatLng(entry.getDouble("latitude"),
					entry.getDouble("longitude"));
			visualTrackOptions.add(coord);
		}

		visualTrack = mMap.addPolyline(visualTrackOptions);
	}

	// --------------------------------------------------------------------------
	// Read the JSON data from the tracking file

	private String readDataFromFile() {
		String srcTxt;

		try {
			FileInputStream fis = openFileInput(GeoTrackerService.TRACKFILE);

			StringBuffer fileContent = new StringBuffer("");

			byte[] buffer = new byte[1024];

			int n = fis.read(buffer);
			while (n != -1) {
				// A short final read keeps only its first n bytes so stale bytes from the previous
				// chunk are not appended.
				if (n == buffer.length) {
					fileContent.append(new String(buffer));
				} else {
					fileContent.append(new String(Arrays.copyOf(buffer, n)));
				}
				n = fis.read(buffer);
			}
			fis.close();
			srcTxt = fileContent.toString();
			// Any failure, including a missing file, yields "[]" so the caller always parses a
			// valid, possibly empty, array.
			if (srcTxt == null)
				srcTxt = "[]";
		} catch (Exception e) {
			srcTxt = "[]";
		}

		return srcTxt;
	}

}
