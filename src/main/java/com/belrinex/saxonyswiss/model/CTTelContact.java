/*
 * Holds a phone contact with a name, a number and optional coordinates. It can be built from JSON,
 * from a Parcel, or directly from a name and number. The coordinates feed two lazily built map
 * objects: getMapCoord caches a LatLng, and customizeMarkerOptions caches MarkerOptions carrying
 * position, title, snippet and icon. Both are built only when latitude and longitude are present
 * and not NaN. The Parcel methods carry only the raw JSON text and rebuild fields through
 * createProperties.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrinex.saxonyswiss.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CTTelContact {
	// basic contact values
	private String			name;
	private String			phonenumber;
	/**
	 * Null until parsed or set, and createProperties stores NaN for a missing value. Both map
	 * helpers treat null and NaN alike as no position.
	 */
	private Double			latitude;
	private Double			longitude;

	/**
	 * Set and read from outside; nothing here creates it.
	 */
	private Marker			marker;
	private MarkerOptions	markerOptions;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String			rawJSON;
	private LatLng			mapCoord;

	// constructor
	public CTTelContact(Parcel in) {

		readFromParcel(in);
	}

	// constructor
	public CTTelContact(JSONObject object) {

		this.rawJSON = object.toString();
		createProperties(object);
	}

	// constructor
	public CTTelContact(String name, String phone) {
		// Leaves rawJSON and both coordinates null, so this contact has no map position and
		// writeToParcel sends an empty string. A copy rebuilt from that string gets a null name
		// and number and NaN coordinates.
		this.name = name;
		this.phonenumber = phone;
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(lat=%s, lon=%s, name=%s, phonenumber=%s)", this.latitude, this.longitude, this.name,
				this.phonenumber);
	}

	// METHODS FOR PARCELABLE INTERFACE

	// PARCEL - first level method

	public int describeContents() {
		return this.hashCode();
	}

	// PARCEL - second level method

	public void writeToParcel(Parcel out, int flags) {

		if (this.rawJSON != null) {
			out.writeString(this.rawJSON);
		} else {
			out.writeString("");
		}
	}

	// creates CTTelContact from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject object = null;
		// parse the stored JSON string
		try {
			// An empty or malformed string leaves object null, and createProperties then sets NaN
			// coordinates.
			object = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}
		createProperties(object);
	}

	// PARCEL - third level method
	public static final Parcelable.Creator<CTTelContact>	CREATOR	= new Parcelable.Creator<CTTelContact>() {

																				@Override
																				public CTTelContact createFromParcel(Parcel in) {
																					return new CTTelContact(
																							in);
																				}

																				@Override
																				public CTTelContact[] newArray(
																						int size) {
																					return new CTTelContact[size];
																				}
																			};

	private void createProperties(JSONObject object) {
		if (object != null) {

			this.name = object.optString("name", null);
			this.phonenumber = object.optString("phoneNumber", null);
			// NaN marks a missing or non-numeric coordinate; e.g. {"lat": 51.0} gives longitude
			// NaN and therefore no map position or marker.
			this.latitude = object.optDouble("lat", Double.NaN);
			this.longitude = object.optDouble("lon", Double.NaN);

		} else {
			this.name = null;
			this.phonenumber = null;
			this.latitude = Double.NaN;
			this.longitude = Double.NaN;
		}
	}

	// SETTER & GETTER METHODS

	public JSONObject getRawJSON() {
		JSONObject returnObject = null;

		try {
			// Parses a new JSONObject on every call, so edits to the result do not reach this
			// contact. A string that does not parse gives null.
			returnObject = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		return returnObject;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public LatLng getMapCoord() {
		LatLng ret = null;
		// Returns null while either coordinate is null or NaN. The LatLng is built once and reused, so
		// later setLatitude or setLongitude calls do not change it; setMapCoord replaces it.
		if (latitude != null && longitude != null && !Double.isNaN(latitude.doubleValue()) && !Double.isNaN(longitude.doubleValue())) {
			if (mapCoord == null) {
				mapCoord = new LatLng(latitude, longitude);
			}
			ret = mapCoord;
		}
		return ret;
	}

	public void setMapCoord(LatLng mapCoord) {
		this.mapCoord = mapCoord;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public MarkerOptions getMarkerOptions() {
		// customizeMarkerOptions fills markerOptions only when coordinates are valid. So this
		// still returns null for a contact without a position, unless options were set directly.
		if (markerOptions == null) {
			customizeMarkerOptions();
		}
		return markerOptions;
	}

	public void setMarkerOptions(MarkerOptions markerOptions) {
		this.markerOptions = markerOptions;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public MarkerOptions customizeMarkerOptions() {
		MarkerOptions returnOptions = null;

		// only create a marker when coordinates are available
		if (latitude != null && longitude != null && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			// The icon is reapplied on every call, but position, title and snippet are fixed when
			// the options are first built. Later changes to coordinates, name or number are not
			// applied to cached options.
			if (markerOptions == null) {
				markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(name)
						.snippet(phonenumber);
			}

			// set marker icon
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_managed));

			returnOptions = markerOptions;
		}
		return returnOptions;
	}
}
