/*
 * Holds a session record parsed from JSON: an id, a user number, an unread message count and an
 * auth string. As in the other model classes, only the raw JSON text goes into a Parcel, and
 * readFromParcel parses it back through createProperties.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CTSession implements Parcelable {

	private String	id;
	private int		user, unreadUserMessagesCount;
	private String	auth;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String	rawJSON;

	// constructor
	public CTSession(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTSession(JSONObject object) {
		// A null object leaves rawJSON null, so writeToParcel sends an empty string and a rebuilt
		// copy has every field reset.
		if (object != null) {
			this.rawJSON = object.toString();
		}
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, user=%s, unreadUserMessagesCount=%s, auth=%s)", this.id, this.user,
				this.unreadUserMessagesCount, this.auth);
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

	// creates CTSession from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject object = null;

		// parse the stored JSON string
		try {
			// An empty or malformed string leaves object null, which resets id and auth to null
			// and both counters to 0.
			object = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		createProperties(object);
	}

	// PARCEL - third level method
	public static final Parcelable.Creator	CREATOR	= new Parcelable.Creator() {
																			@Override
																			public CTSession createFromParcel(Parcel in) {
																				return new CTSession(
																						in);
																			}

																			@Override
																			public CTSession[] newArray(
																					int size) {
																				return new CTSession[size];
																			}
																		};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		if (object != null) {

			// Without a fallback, optString returns an empty string for a missing key. The length
			// check turns that into null, so a missing id and an empty id both read as null.
			this.id = object.optString("id");
			if (this.id != null) {
				if (this.id.length() < 1) {
					this.id = null;
				}
			}

			// optInt without a fallback gives 0 for a missing or non-numeric value; e.g. "user":
			// "42" gives 42, while "user": "x" gives 0.
			this.user = object.optInt("user");
			this.unreadUserMessagesCount = object.optInt("unreadUserMessagesCount");

			this.auth = object.optString("auth", null);

		} else {
			this.id = null;
			this.user = 0;
			this.unreadUserMessagesCount = 0;
			this.auth = null;
		}
	}

	// SETTER & GETTER METHODS

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setUser(int user) {
		this.user = user;
	}

	public int getUser() {
		return this.user;
	}

	public void setUnreadUserMessagesCount(int count) {
		this.unreadUserMessagesCount = count;
	}

	public int getUnreadUserMessagesCount() {
		return this.unreadUserMessagesCount;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getAuth() {
		return this.auth;
	}

	/**
	 * Changes only what is parceled; the parsed fields of this instance keep their values.
	 */
	public void setRawJSON(String rawJSON) {
		this.rawJSON = rawJSON;
	}

	public String getRawJSON() {
		return this.rawJSON;
	}

}
