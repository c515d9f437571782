package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location parsed from JSON with its address, contact data, opening times, rating, category bit
 * mask and tab config; parcels carry only the raw JSON text.
 */
public class CTLocation implements Parcelable {
	// basic location values
	private int				id;
	private String			title;
	private String			titleExtension;
	private String			description;
	private int				category;
	private boolean			managedAccount;
	private String			image;
	private double			latitude;
	private double			longitude;
	private String			addressStreet;
	private String			addressStreetNumber;
	private String			addressZip;
	private String			addressCity;
	private String			phone;
	private String			email;
	private double			ratingAverage;
	private boolean			openingHoursKnown;
	private JSONArray		openingTimes;
	private CTLocatonConfig	config;
	private String			panoConfig;

	private Marker			marker;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String			rawJSON;

	// constructor
	public CTLocation(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTLocation(JSONObject object) {
		// object must not be null here.
		this.rawJSON = object.toString();
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, title=%s, category=%s, lat=%s, lon=%s)", this.id, this.title, this.category,
				this.latitude, this.longitude);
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
		if (this.rawJSON != null) {
			out.writeString(this.rawJSON);
		} else {
			out.writeString("");
		}
	}

	// creates CTLocation from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject object = null;

		// parse the stored JSON string
		try {
			object = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		createProperties(object);
	}

	// PARCEL - third level method
	public static final Parcelable.Creator<CTLocation>	CREATOR	= new Parcelable.Creator<CTLocation>() {
																		@Override
																		public CTLocation createFromParcel(Parcel in) {
																			return new CTLocation(in);
																		}

																		@Override
																		public CTLocation[] newArray(int size) {
																			return new CTLocation[size];
																		}
																	};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		if (object != null) {
			this.id = object.optInt("id", 0);
			this.title = CommonUtils.optString(object, "title");
			this.titleExtension = CommonUtils.optString(object, "titleExtension");
			this.description = CommonUtils.optString(object, "description");
			this.category = object.optInt("category", 0);
			this.managedAccount = object.optBoolean("managedAccount", false);
			this.image = CommonUtils.optString(object, "image");
			// NaN marks a missing or non-numeric coordinate.
			this.latitude = object.optDouble("lat", Double.NaN);
			this.longitude = object.optDouble("lon", Double.NaN);
			this.addressStreet = CommonUtils.optString(object, "street");
			this.addressStreetNumber = CommonUtils.optString(object, "streetNumber");
			this.addressZip = CommonUtils.optString(object, "zip");
			this.addressCity = CommonUtils.optString(object, "city");
			this.phone = CommonUtils.optString(object, "phone");
			this.email = CommonUtils.optString(object, "email");
			this.ratingAverage = object.optDouble("ratingAverage", 0);
			this.openingHoursKnown = object.optBoolean("openingHoursKnown", false);
			this.openingTimes = object.optJSONArray("openingTimes");

			JSONObject configObject = object.optJSONObject("config");
			this.config = configObject != null ? new CTLocatonConfig(configObject) : null;
		} else {
			this.id = 0;
			this.title = null;
			this.titleExtension = null;
			this.description = null;
			this.category = 0;
			this.managedAccount = false;
			this.image = null;
			this.latitude = Double.NaN;
			this.longitude = Double.NaN;
			this.addressStreet = null;
			this.addressStreetNumber = null;
			this.addressZip = null;
			this.addressCity = null;
			this.phone = null;
			this.email = null;
			this.ratingAverage = 0;
			this.openingHoursKnown = false;
			this.openingTimes = null;
			this.config = null;
		}
	}

	// SETTER & GETTER METHODS

	public JSONObject getRawJSON() {
		JSONObject returnObject = null;

		try {
			// A new object is parsed on each call, so changes to it do not reach rawJSON.
			returnObject = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		return returnObject;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getTitleExtension() {
		return this.titleExtension;
	}

	/**
	 * The title followed by its extension, when there is one.
	 */
	public String getFullTitle() {
		if (this.titleExtension == null || this.titleExtension.isEmpty()) {
			return this.title;
		}
		return this.title + " " + this.titleExtension;
	}

	public String getDescription() {
		return this.description;
	}

	public int getCategory() {
		return this.category;
	}

	/**
	 * Names of the location's categories from Const.cat, comma separated; null when none of its
	 * bits names a category.
	 */
	public String getNamesOfCategories() {
		StringBuilder names = new StringBuilder();
		for (int bit : CommonUtils.getCategoryBits(this.category)) {
			String name = Const.cat.get(bit);
			if (name != null) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(name);
			}
		}
		return names.length() > 0 ? names.toString() : null;
	}

	public boolean isManagedAccount() {
		return this.managedAccount;
	}

	public String getImage() {
		return this.image;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public String getAddressStreet() {
		return this.addressStreet;
	}

	public String getAddressStreetNumber() {
		return this.addressStreetNumber;
	}

	public String getAddressZip() {
		return this.addressZip;
	}

	public String getAddressCity() {
		return this.addressCity;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getEmail() {
		return this.email;
	}

	public double getRatingAverage() {
		return this.ratingAverage;
	}

	public boolean getOpeningHoursKnown() {
		return this.openingHoursKnown;
	}

	public JSONArray getOpeningTimes() {
		return this.openingTimes;
	}

	public CTLocatonConfig getConfig() {
		return this.config;
	}

	public String getPanoConfig() {
		return this.panoConfig;
	}

	public void setPanoConfig(String panoConfig) {
		this.panoConfig = panoConfig;
	}

	/**
	 * Marker at the location's position with its full title, its address as snippet and the
	 * marker of its lowest category bit; null without a position.
	 */
	public MarkerOptions getMarkerOptions() {
		if (Double.isNaN(this.latitude) || Double.isNaN(this.longitude)) {
			return null;
		}
		String street = this.addressStreet != null ? this.addressStreet : "";
		if (this.addressStreetNumber != null) {
			street += " " + this.addressStreetNumber;
		}
		return new MarkerOptions().position(new LatLng(this.latitude, this.longitude)).title(getFullTitle())
				.snippet(street.trim())
				.icon(BitmapDescriptorFactory.fromResource(CommonUtils.getMarkerForCategorie(Integer
						.lowestOneBit(this.category))));
	}

	public Marker getMarker() {
		return this.marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}
}
