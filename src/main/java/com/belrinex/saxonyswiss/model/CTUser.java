package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community user parsed from JSON; parcels carry only the raw JSON text.
 */
public class CTUser implements Parcelable {
	private int		id;
	private String	name;
	private String	image;
	private boolean	friend;
	private boolean	writeToMe;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String	rawJSON;

	// constructor
	public CTUser(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTUser(JSONObject object) {
		// object must not be null here.
		this.rawJSON = object.toString();
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, name=%s, friend=%s, writeToMe=%s)", this.id, this.name, this.friend,
				this.writeToMe);
	}

	// METHODS FOR PARCELABLE INTERFACE

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		if (this.rawJSON != null) {
			out.writeString(this.rawJSON);
		} else {
			out.writeString("");
		}
	}

	// creates CTUser from Parcel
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

	public static final Parcelable.Creator<CTUser>	CREATOR	= new Parcelable.Creator<CTUser>() {
																@Override
																public CTUser createFromParcel(Parcel in) {
																	return new CTUser(in);
																}

																@Override
																public CTUser[] newArray(int size) {
																	return new CTUser[size];
																}
															};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		if (object != null) {
			this.id = object.optInt("id", 0);
			this.name = object.optString("name", null);
			this.image = CommonUtils.optString(object, "image");
			this.friend = object.optBoolean("isFriend", false);
			this.writeToMe = object.optBoolean("isWriteToMe", false);
		} else {
			this.id = 0;
			this.name = null;
			this.image = null;
			this.friend = false;
			this.writeToMe = false;
		}
	}

	// GETTER METHODS

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getImage() {
		return this.image;
	}

	public boolean isFriend() {
		return this.friend;
	}

	public boolean isWriteToMe() {
		return this.writeToMe;
	}
}
