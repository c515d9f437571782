/*
 * Holds a translation key entry with an id, a value, a session id and an item type, built from
 * JSON or from a Parcel. Unlike the other model classes here, it writes its four fields to the
 * Parcel one by one, each null written as the text "null". readFromParcel reads them back in the
 * same order. rawJSON is filled only on the JSON path and is not parceled, so a rebuilt copy has
 * rawJSON null.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CTTranskey implements Parcelable {
	private String id;
	private String value;
	private String sessionId;
	/**
	 * Set to "transkey" by JSON parsing whatever the source holds. Only the setter or a Parcel can
	 * carry another value.
	 */
	private String itemType = "transkey";

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String rawJSON;

	// constructor
	public CTTranskey(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTTranskey(JSONObject object) {
		// createProperties fills rawJSON here, rather than the constructor storing it first as the
		// other model classes do.
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, value=%s, sessionId=%s, itemType= %s", this.id, this.value, this.sessionId,
				this.itemType);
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
		// The write order id, value, sessionId, itemType must match the read order in
		// readFromParcel, since a Parcel holds no field names.
		if (this.id != null) {
			out.writeString(this.id);
		} else {
			out.writeString("null");
		}

		if (this.value != null) {
			out.writeString(this.value);
		} else {
			out.writeString("null");
		}

		if (this.sessionId != null) {
			out.writeString(this.sessionId);
		} else {
			out.writeString("null");
		}

		if (this.itemType != null) {
			out.writeString(this.itemType);
		} else {
			out.writeString("null");
		}
	}

	// creates CTTranskey from Parcel
	private void readFromParcel(Parcel in) {
		this.id = in.readString();
		// Reverses the "null" marker, so a real value spelled "null" also comes back as null.
		if (this.id.contentEquals("null")) {
			this.id = null;
		}
		this.value = in.readString();
		if (this.value.contentEquals("null")) {
			this.value = null;
		}
		this.sessionId = in.readString();
		if (this.sessionId.contentEquals("null")) {
			this.sessionId = null;
		}
		this.itemType = in.readString();
		// A missing type falls back to the default "transkey" instead of null.
		if (this.itemType.contentEquals("null")) {
			this.itemType = "transkey";
		}
	}

	// PARCEL - third level method
		public static final Parcelable.Creator	CREATOR	= new Parcelable.Creator() {
																			@Override
																			public CTTranskey createFromParcel(Parcel in) {
																				return new CTTranskey(
																						in);
																			}

																			@Override
																			public CTTranskey[] newArray(
																					int size) {
																				return new CTTranskey[size];
																			}
																		};

	
	// private helper methods

	private void createProperties(JSONObject object) {
		// keep the source JSON as string
		this.rawJSON = object != null ? object.toString() : null;

		if (object != null) {
			// optString returns the text "null" for a JSON null, which this check turns into a
			// real null; a missing key gives null directly.
			this.id = object.optString("id", null);
			if (this.id != null) {
				if (this.id.contentEquals("null")) {
					this.id = null;
				}
			}

			this.value = object.optString("value", null);
			if (this.value != null) {
				if (this.value.contentEquals("null")) {
					this.value = null;
				}
			}

			this.sessionId = object.optString("sessionId", null);
			if (this.sessionId != null) {
				if (this.sessionId.contentEquals("null")) {
					this.sessionId = null;
				}
			}

			this.itemType = "transkey";
		} else {
			this.id = null;
			this.value = null;
			this.sessionId = null;
			this.itemType = "transkey";
		}
	}

	// getter and setter methods
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getItemType() {
		return this.itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getRawJSON() {
		return this.rawJSON;
	}

	public void setRawJSON(String rawJSON) {
		this.rawJSON = rawJSON;
	}
}
