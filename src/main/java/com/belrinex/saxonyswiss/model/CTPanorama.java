/*
 * Describes one panorama view: six face image references (Back, Front, Left, Right, Up, Down), a
 * title, a preview image, a description and coordinates, all read from a JSON object. It keeps the
 * raw JSON text and crosses a Parcel as that one string, re-parsing it on arrival. Six Bitmap
 * fields hold face images set from outside; they are never parceled, so an unparcelled copy has
 * them all null.
 */
package com.belrinex.saxonyswiss.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CTPanorama implements Parcelable {

	public static final Parcelable.Creator<CTPanorama> CREATOR = new Parcelable.Creator<CTPanorama>() {
		public CTPanorama createFromParcel(android.os.Parcel in) {
			return new CTPanorama(in);
		}

		public CTPanorama[] newArray(int size) {
			return new CTPanorama[size];
		}
	};
	
	private String Back;
	private String Front;
	private String Left;
	private String Right;
	private String Up;
	private String Down;
	/**
	 * These 0.0 defaults are always overwritten by createProperties, which uses -1 when a
	 * coordinate is missing.
	 */
	private Double Lon = 0.0;
	private Double Lat = 0.0;
	private String Label;
	private String Icon;
	private String Text;
	private String rawJSON;
	
	/**
	 * Set only through setters; these are not filled by JSON parsing and not written to a Parcel.
	 */
	private Bitmap BmBack;
	private Bitmap BmFront;
	private Bitmap BmRight;
	private Bitmap BmLeft;
	private Bitmap BmUp;
	private Bitmap BmDown;
	
	public CTPanorama(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * json must be non-null, since toString is called on it before the null check in
	 * createProperties.
	 */
	public CTPanorama(JSONObject json) {
		
		setRawJSON(json.toString());
		
		createProperties(json);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only rawJSON is written, so setter changes and loaded bitmaps are lost across a Parcel.
		if (rawJSON != null) {
			dest.writeString(rawJSON);
		} else {
			dest.writeString("");
		}
	}
	
	public void readFromParcel(Parcel source) {
		rawJSON = source.readString();
		JSONObject json = null;
		try {
			// Text that does not parse leaves json null and resets all fields to their empty
			// defaults. This includes the empty string written for a null rawJSON.
			json = new JSONObject(rawJSON);
		} catch (JSONException e) {
		}
		createProperties(json);
	}
	
	/**
	 * persisting properties from json
	 * 
	 * @param json
	 */
	private void createProperties(JSONObject json) {
	
		if (json != null) {

			Back = json.optString("Back", null);
			// A JSON null value comes back from optString as the text "null". contentEquals is
			// case-sensitive, so only that exact text becomes Java null here.
			if(Back != null && Back.contentEquals("null")) {
				Back = null;
			}
			Front = json.optString("Front", null);
			if(Front != null && Front.contentEquals("null")) {
				Front = null;
			}
			Left = json.optString("Left", null);
			if(Left != null && Left.contentEquals("null")) {
				Left = null;
			}
			Right = json.optString("Right", null);
			if(Right != null && Right.contentEquals("null")) {
				Right = null;
			}
			Up = json.optString("Up", null);
			if(Up != null && Up.contentEquals("null")) {
				Up = null;
			}
			Down = json.optString("Down", null);
			if(Down != null && Down.contentEquals("null")) {
				Down = null;
			}
			
			// JSON key names differ from field names: Title feeds Label, PreviewImage feeds Icon
			// and Description feeds Text.
			Label = json.optString("Title", null);
			if(Label != null && Label.contentEquals("null")) {
				Label = null;
			}
			Icon = json.optString("PreviewImage", null);
			if(Icon != null && Icon.contentEquals("null")) {
				Icon = null;
			}
			Text = json.optString("Description", null);
			if(Text != null && Text.contentEquals("null")) {
				Text = null;
			}
			
			// A missing or non-numeric coordinate becomes -1.
			Lat = json.optDouble("Lat", -1);
			Lon = json.optDouble("Lon", -1);
		} else {
			Back = null;
			Front = null;
			Left = null;
			Right = null;
			Up = null;
			Down = null;
			
			Label = null;
			Icon = null;
			Text = null;
			
			// Uses the same -1 defaults as the parse path, so both branches leave the coordinates
			// non-null.
			Lat = -1.0;
			Lon = -1.0;
		}
	}
	
	public void setBack(String back) {
		Back = back;
	}
	
	public String getBack() {
		return Back;
	}
	
	public void setFront(String front) {
		Front = front;
	}
	
	public String getFront() {
		return Front;
	}
	
	public void setLeft(String left) {
		Left = left;
	}
	
	public String getLeft() {
		return Left;
	}
	
	public void setRight(String right) {
		Right = right;
	}
	
	public String getRight() {
		return Right;
	}
	
	public void setUp(String up) {
		Up = up;
	}
	
	public String getUp() {
		return Up;
	}
	
	public void setDown(String down) {
		Down = down;
	}
	
	public String getDown() {
		return Down;
	}
	
	public void setLon(Double lon) {
		Lon = lon;
	}
	
	public Double getLon() {
		return Lon;
	}
	
	public void setLat(Double lat) {
		Lat = lat;
	}
	
	public Double getLat() {
		return Lat;
	}
	
	public void setLabel(String label) {
		Label = label;
	}
	
	public String getLabel() {
		return Label;
	}
	
	public void setIcon(String icon) {
		Icon = icon;
	}
	
	public String getIcon() {
		return Icon;
	}
	
	public void setText(String text) {
		Text = text;
	}
	
	public String getText() {
		return Text;
	}
	
	public void setBmBack(Bitmap bmBack) {
		BmBack = bmBack;
	}
	
	public Bitmap getBmBack() {
		return BmBack;
	}
	
	public void setBmFront(Bitmap bmFront) {
		BmFront = bmFront;
	}
	
	public Bitmap getBmFront() {
		return BmFront;
	}
	
	public void setBmRight(Bitmap bmRight) {
		BmRight = bmRight;
	}
	
	public Bitmap getBmRight() {
		return BmRight;
	}
	
	public void setBmLeft(Bitmap bmLeft) {
		BmLeft = bmLeft;
	}
	
	public Bitmap getBmLeft() {
		return BmLeft;
	}
	
	public void setBmUp(Bitmap bmUp) {
		BmUp  = bmUp;
	}
	
	public Bitmap getBmUp() {
		return BmUp;
	}
	
	public void setBmDown(Bitmap bmDown) {
		BmDown = bmDown;
	}
	
	public Bitmap getBmDown() {
		return BmDown;
	}

	public void setRawJSON(String rawJSON) {
		this.rawJSON = rawJSON;
	}

	public String getRawJSON() {
		return rawJSON;
	}
}
