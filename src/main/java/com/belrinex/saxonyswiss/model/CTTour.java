/*
 * Holds a tour parsed from JSON: id, title, description, color, difficulty, distance text, image
 * reference, height values, a list of CTLocation stops and a list of CTCoord points.
 * createProperties does all the parsing and serves both the JSON constructor and readFromParcel.
 * readFromParcel receives only the raw JSON text written by writeToParcel. getRawJSON hands out a
 * freshly parsed copy of that text, and getTourColor turns the stored color text into an Android
 * color int.
 */
package com.belrinex.saxonyswiss.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTTour implements Parcelable {
	// basic tour values
	private int							id;
	private float						heightDifference;
	private float						totalAscent;
	private String						title;
	private String						description;
	/**
	 * Null when the JSON has no locations array or no object was parsed.
	 */
	private ArrayList<CTLocation>		locations;
	private ArrayList<CTCoord>			coords;

	private String						colorString;
	/**
	 * Kept as the text from the JSON, not converted to a number.
	 */
	private String						distance;
	/**
	 * Difficulty levels for the difficulty field; parsing uses UNKNOWN when the key is absent.
	 */
	public static final byte UNKNOWN=0;
	public static final byte EASY=1;
	public static final byte MEDIUM=2;
	public static final byte HARD=3;
	private byte						difficulty;
	
	private String						image;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String						rawJSON;

	// constructor
	public CTTour(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTTour(JSONObject object) {
		// Stored before parsing so the Parcel methods can send the exact source text.
		this.rawJSON = object.toString();
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, title=%s,description=%s, locations=%s, coords=%s, color=%s, distance=%s, difficulty=%s, totalAscent=%s, heightDifference=%s)",
				this.id, this.title, this.description, this.locations, this.coords, this.colorString, this.distance,this.difficulty, this.totalAscent, this.heightDifference);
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
		// Only rawJSON is written. An empty string stands for no JSON, and the fields reset when
		// it is read back.
		if (this.rawJSON != null) {
			out.writeString(this.rawJSON);
		} else {
			out.writeString("");
		}
	}

	// creates CTTour from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject object = null;

		// parse the stored JSON string
		try {
			// An empty or malformed string leaves object null, which sends createProperties into
			// its reset branch.
			object = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		createProperties(object);
	}

	// PARCEL - third level method
	public static final Parcelable.Creator<CTTour>	CREATOR	= new Parcelable.Creator<CTTour>() {
																		@Override
																		public CTTour createFromParcel(Parcel in) {
																			return new CTTour(
																					in);
																		}

																		@Override
																		public CTTour[] newArray(
																				int size) {
																			return new CTTour[size];
																		}
																	};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		if (object != null) {
			this.id = object.optInt("id", 0);

			this.title = object.optString("title", null);
			if (this.title != null) {
				if (this.title.contentEquals("null")) {
					this.title = null;
				}
			}

			this.description = object.optString("description", null);
			if (this.description != null) {
				if (this.description.contentEquals("null")) {
					this.description = null;
				}
			}

			// The color text is only stored here; getTourColor parses it when asked.
			this.colorString = object.optString("color", null);
			if (this.colorString != null) {
				if (this.colorString.contentEquals("null")) {
					this.colorString = null;
				}
			}

			// optInt also accepts numeric text, e.g. "2" gives MEDIUM. The byte cast keeps only
			// the low 8 bits, so 300 becomes 44.
			this.difficulty = (byte) object.optInt("difficulty", UNKNOWN);

			this.distance = object.optString("distance", null);
			if (this.distance != null) {
				if (this.distance.contentEquals("null")) {
					this.distance = null;
				}
			}

			// get locations array
			JSONArray locationsArr = object.optJSONArray("locations");
			if (locationsArr != null) {
				this.locations = CommonUtils.createLocationListFromJSON(locationsArr);
			} else {
				this.locations = null;
			}

			// Called even when the coords key is missing, in which case the helper receives a null
			// array.
			this.coords = CommonUtils.createCoordsListFromJSON(object.optJSONArray("coords"));

			
			this.image = object.optString("image_url", null);
			if (this.image != null) {
				if (this.image.contentEquals("null")) {
					this.image = null;
				}
			}
			
			
			// Numbers may arrive as numbers or as text, e.g. 12.5 or "12.5"; a missing key, a JSON
			// null or text that is not a number gives 0.
			this.heightDifference = (float) object.optDouble("heightDifference", 0);
			this.totalAscent= (float) object.optDouble("ascent", 0);
			 
		} else {
			// This branch leaves coords and difficulty untouched. On a freshly built instance they
			// keep their defaults of null and UNKNOWN.
			this.id = 0;
			this.title = null;
			this.description = null;
			this.colorString = null;
			this.locations = null;
			this.distance = null;
			this.image = null;
			this.heightDifference = 0.0f;
			this.totalAscent = 0.0f;
		}
	}

	// SETTER & GETTER METHODS

	public JSONObject getRawJSON() {
		JSONObject returnObject = null;

		try {
			// Parses anew on each call, so every caller gets its own object. A string that does
			// not parse yields null.
			returnObject = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		return returnObject;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<CTLocation> getLocations() {
		return this.locations;
	}

	public void setLocations(ArrayList<CTLocation> locations) {
		this.locations = locations;
	}

	public ArrayList<CTCoord> getCoords() {
		return this.coords;
	}

	public void setCoords(ArrayList<CTCoord> coords) {
		this.coords = coords;
	}

	public void setColorString(String color) {
		this.colorString = color;
	}

	public String getColorString() {
		return this.colorString;
	}

	public int getTourColor() {
		// Red is the result for both a missing and an unparseable color; e.g. "#00FF00" gives
		// opaque green, while "zz" keeps red.
		int color = Color.RED;
		if (this.colorString != null) {
			try {
				color = Color.parseColor(this.colorString);
			} catch (IllegalArgumentException e) {
				// keep the default color for an invalid color string
			}
		}
		return color;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDistance() {
		return this.distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public byte getDifficulty() {
		return this.difficulty;
	}

	public void setDifficulty(byte difficulty) {
		this.difficulty = difficulty;
	}

	public float getTotalAscent() {
		return this.totalAscent;
	}

	public void setTotalAscent(float ascent) {
		this.totalAscent = ascent;
	}

	public float getHeightDifference() {
		return this.heightDifference;
	}

	public void setHeightDifference(float heightDifference) {
		this.heightDifference = heightDifference;
	}
}
