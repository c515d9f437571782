/*
 * Holds one panorama location parsed from a JSON object: texts, links, an image reference, a
 * latitude/longitude pair and a list of CTPanorama items. Only the source JSON text travels
 * through a Parcel. readFromParcel parses it again and runs the same createProperties as the JSON
 * constructor, so both routes fill the fields the same way. Setters change fields but not rawJSON,
 * so their changes are lost once the object is parceled and rebuilt.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTPanoramaLocation implements Parcelable {
	// basic location values
	private String						title, description, locationText, locationLink, providerText, providerLink, locationImage;
	/**
	 * These 0.0 defaults survive parsing when the JSON has no Location object. A Location lacking
	 * Lat or Lon gives -1 instead, and a null JSON object gives -1 for both.
	 */
	private Double						lat = 0.0, lon = 0.0;
	/**
	 * Starts empty and stays empty when the JSON has no Panoramas array. It becomes null only when
	 * createProperties gets no object at all, so callers must check for null.
	 */
	private ArrayList<CTPanorama>		panoramas = new ArrayList<CTPanorama>();

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String						rawJSON;

	// constructor
	public CTPanoramaLocation(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTPanoramaLocation(JSONObject object) {
		// rawJSON is stored before parsing so writeToParcel can later send the exact source text.
		setRawJSON(object.toString());
		createProperties(object);
	}

	// METHODS FOR PARCELABLE INTERFACE

	// PARCEL - first level method
	@Override
	public int describeContents() {
		return 0;
	}

	// PARCEL - second level method
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes a single string. An empty string stands for no JSON; when read back it fails to
		// parse and resets every field to its empty state.
		if (this.rawJSON != null) {
			out.writeString(this.rawJSON);
		} else {
			out.writeString("");
		}
	}

	// creates PanoramaLocation from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject object = null;

		// parse the stored JSON string
		try {
			// A failed parse, such as the empty string written for a missing rawJSON, leaves
			// object null, so createProperties takes its reset branch.
			object = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		createProperties(object);
	}

	// PARCEL - third level method
	public static final Parcelable.Creator<CTPanoramaLocation>	CREATOR	= new Parcelable.Creator<CTPanoramaLocation>() {
																			@Override
																			public CTPanoramaLocation createFromParcel(Parcel in) {
																				return new CTPanoramaLocation(
																						in);
																			}

																			@Override
																			public CTPanoramaLocation[] newArray(
																					int size) {
																				return new CTPanoramaLocation[size];
																			}
																		};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		// optString turns a JSON null into the text "null", so each text field is compared against
		// that string and given a real null. A missing key falls back to null directly, and a
		// value that literally reads "null" is dropped the same way.
		if (object != null) {
			this.title = object.optString("Title", null);
			if (this.title != null) {
				if (this.title.contentEquals("null")) {
					this.title = null;
				}
			}

			this.description = object.optString("Description", null);
			if (this.description != null) {
				if (this.description.contentEquals("null")) {
					this.description = null;
				}
			}
			
			JSONObject location = object.optJSONObject("Location");
			if (location != null) {
				// A Location whose Lat or Lon is missing or not numeric yields -1 for that value,
				// e.g. {"Lon": 13.7} gives lat -1.0 and lon 13.7.
				this.lat = location.optDouble("Lat", -1);
				this.lon = location.optDouble("Lon", -1);
	
			}

			this.locationText = object.optString("LocationText", null);
			if (this.locationText != null) {
				if (this.locationText.contentEquals("null")) {
					this.locationText = null;
				}
			}

			this.locationLink = object.optString("LocationLink", null);
			if (this.locationLink != null) {
				if (this.locationLink.contentEquals("null")) {
					this.locationLink = null;
				}
			}

			this.locationImage = object.optString("LocationImage", null);
			if (this.locationImage != null) {
				if (this.locationImage.contentEquals("null")) {
					this.locationImage = null;
				}
			}

			this.providerText = object.optString("ProviderText", null);
			if (this.providerText != null) {
				if (this.providerText.contentEquals("null")) {
					this.providerText = null;
				}
			}

			this.providerLink = object.optString("ProviderLink", null);
			if (this.providerLink != null) {
				if (this.providerLink.contentEquals("null")) {
					this.providerLink = null;
				}
			}

			// get panoramas array
			JSONArray panoramas = object.optJSONArray("Panoramas");
			if (panoramas != null) {
				// Replaces the initial empty list with the list built from the array.
				this.panoramas = CommonUtils.createPanoramasFromArray(panoramas);
			}
		} else {
			// Without a parsed object every text field is null, both coordinates are -1 and
			// panoramas is null. This differs from the 0.0 and empty-list defaults kept when a
			// JSON object merely lacks those keys.
			this.title = null;
			this.description = null;
			this.lat = -1.;
			this.lon = -1.;
			this.locationText = null;
			this.locationLink = null;
			this.locationImage = null;
			this.providerText = null;
			this.providerLink = null;
			this.panoramas = null;
		}
	}

	// SETTER & GETTER METHODS

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setPanoramas(ArrayList<CTPanorama> panoramas) {
		this.panoramas = panoramas;
	}

	public ArrayList<CTPanorama> getPanoramas() {
		return this.panoramas;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLat() {
		return this.lat;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public Double getLon() {
		return this.lon;
	}

	public void setLocationText(String locationText) {
		this.locationText = locationText;
	}

	public String getLocationText() {
		return this.locationText;
	}

	public void setLocationLink(String locationLink) {
		this.locationLink= locationLink;
	}

	public String getLocationLink() {
		return this.locationLink;
	}

	public void setProviderText(String providerText) {
		this.providerText = providerText;
	}

	public String getProviderText() {
		return this.providerText;
	}

	public void setProviderLink(String providerLink) {
		this.providerLink = providerLink;
	}

	public String getProviderLink() {
		return this.providerLink;
	}

	public void setLocationImage(String locationImage) {
		this.locationImage = locationImage;
	}

	public String getLocationImage() {
		return this.locationImage;
	}

	/**
	 * Only this text is written to a Parcel, so a value set here is what a rebuilt copy parses. It
	 * does not refill the other fields of this instance.
	 */
	public void setRawJSON(String json) {
		this.rawJSON = json;
	}

	public String getRawJSON() {
		return this.rawJSON;
	}

}
