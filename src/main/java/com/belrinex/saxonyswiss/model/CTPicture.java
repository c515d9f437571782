package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture entry parsed from JSON; like the other models it parcels only the raw JSON text.
 */
public class CTPicture implements Parcelable {
	private int			id;
	private String		image;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String		rawJSON;

	// constructor
	public CTPicture(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTPicture(JSONObject object) {
		// object must not be null; its text is kept so the parcel can rebuild the fields.
		this.rawJSON = object.toString();
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, image=%s)", this.id, this.image);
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

	// creates CTPicture from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject jObject = null;

		// parse the stored JSON string
		try {
			jObject = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		createProperties(jObject);
	}

	// PARCEL - third level method
	public static final Parcelable.Creator<CTPicture>	CREATOR	= new Parcelable.Creator<CTPicture>() {
																			@Override
																			public CTPicture createFromParcel(Parcel in) {
																				return new CTPicture(
																						in);
																			}

																			@Override
																			public CTPicture[] newArray(
																					int size) {
																				return new CTPicture[size];
																			}
																		};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		if (object != null) {
			// A missing or non-integer id becomes 0, the same value the reset branch uses, so 0
			// cannot tell the two apart.
			this.id = object.optInt("id", 0);

			this.image = object.optString("imageUrl", null);
			// A JSON null image comes back from optString as the text "null" and is cleared here.
			if (this.image != null) {
				if (this.image.contentEquals("null")) {
					this.image = null;
				}
			}
		} else {
			this.id = 0;
			this.image = null;
		}
	}

	// SETTER & GETTER METHODS

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
