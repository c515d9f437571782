/*
 * Keeps a GPS recording going as a started service. onStartCommand reads the config bundle,
 * empties the stored track when asked and registers this service as GPS listener again. Each
 * location then reads the whole track file, appends one JSON object and writes the file back. The
 * track lives only in the app-private file, and both the command path and the location path end
 * with the same bare broadcast. Because startUpdates removes the listener first, repeated start
 * commands never register it twice.
 */
package com.belrinex.saxonyswiss.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.androidquery.util.AQUtility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a GPS track into the app file "track.txt" (a JSON array of fixes) and announces every
 * change with a broadcast. Each start carries a "config" bundle: flag 1 starts recording with
 * "distance" (metres) and "time" (seconds) as sampling, 3 pauses, 4 resumes with the given
 * sampling, 5 empties the track and records on with the given sampling.
 */
public class GeoTrackerService extends Service implements LocationListener {

	/**
	 * Action of the broadcast sent after each command and each location; it carries no extras,
	 * since the track itself stays in TRACKFILE.
	 */
	public static final String	BROADCAST_TRACKDATA	= "com.viisionar.apitest.broadcasttrackdata";
	/**
	 * Name of the app-private track file; PostDataService opens the same name.
	 */
	public static final String	TRACKFILE			= "track.txt";

	private LocationManager		locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is refused by returning null.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start with no intent, as on a sticky restart, or with no config changes nothing and
		// asks not to be restarted.
		Bundle config = intent != null ? intent.getBundleExtra("config") : null;
		if (config == null) {
			return START_NOT_STICKY;
		}
		// Both samplings default to 1 when the bundle lacks them; for example, time 90 becomes a
		// 90000 ms minimum interval in startUpdates.
		int distance = config.getInt("distance", 1);
		int time = config.getInt("time", 1);

		// Any other flag, 0 included, skips every branch but still broadcasts and keeps the
		// service sticky.
		switch (config.getInt("flag", 0)) {
		case 1:
			// a new recording
			writeTrack(new JSONArray());
			startUpdates(distance, time);
			break;
		case 3:
			// Pausing only removes the listener and keeps the file, so a later flag 4 appends to
			// the same track.
			stopUpdates();
			break;
		case 4:
			startUpdates(distance, time);
			break;
		case 5:
			writeTrack(new JSONArray());
			startUpdates(distance, time);
			break;
		}
		sendBroadcast(new Intent(BROADCAST_TRACKDATA));
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopUpdates();
		super.onDestroy();
	}

	private void startUpdates(int distance, int time) {
		// Dropping the old registration first lets a resume change the sampling instead of adding
		// a second listener.
		stopUpdates();
		// Time arrives in seconds and is passed in milliseconds; distance is passed as metres.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time * 1000L, distance, this);
	}

	private void stopUpdates() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		JSONArray track = readTrack();
		try {
			JSONObject fix = new JSONObject();
			fix.put("latitude", location.getLatitude());
			fix.put("longitude", location.getLongitude());
			fix.put("altitude", location.getAltitude());
			fix.put("accuracy", location.getAccuracy());
			fix.put("bearing", location.getBearing());
			fix.put("speed", location.getSpeed());
			// Stored as a string of milliseconds since the epoch.
			fix.put("time", String.valueOf(location.getTime()));
			track.put(fix);
		} catch (JSONException e) {
			// If a put fails, the object is never appended, and the track is written back
			// unchanged.
			AQUtility.debug("JSONException", e.getMessage());
		}
		writeTrack(track);
		sendBroadcast(new Intent(BROADCAST_TRACKDATA));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Any read or parse failure, including a file that does not exist yet, yields an empty track.
	 */
	private JSONArray readTrack() {
		StringBuilder text = new StringBuilder();
		try {
			Reader reader = new InputStreamReader(openFileInput(TRACKFILE), "UTF-8");
			char[] buffer = new char[1024];
			for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
				text.append(buffer, 0, n);
			}
			reader.close();
			return new JSONArray(text.toString());
		} catch (IOException e) {
			return new JSONArray();
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void writeTrack(JSONArray track) {
		try {
			// MODE_PRIVATE without append replaces the content, so the array written becomes the
			// whole track.
			FileOutputStream out = openFileOutput(TRACKFILE, Context.MODE_PRIVATE);
			out.write(track.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			AQUtility.debug("IOException", e.getMessage());
		}
	}
}
