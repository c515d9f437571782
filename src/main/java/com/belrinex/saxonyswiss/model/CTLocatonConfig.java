/*
 * Holds per-location flags for which services are available, plus an id and a panorama
 * configuration URL, all read from a JSON object. The original JSON text is kept so the object can
 * cross a Parcel as that single string and be rebuilt by parsing it again. createProperties is the
 * one place that maps JSON keys to fields, for both construction paths.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CTLocatonConfig implements Parcelable {
	
	/**
	 * Each unparcelled instance goes through the Parcel constructor and so re-parses the stored
	 * JSON.
	 */
	public static final Parcelable.Creator<CTLocatonConfig> CREATOR = new Parcelable.Creator<CTLocatonConfig>() {
		public CTLocatonConfig createFromParcel(android.os.Parcel in) {
			return new CTLocatonConfig(in);
		}

		public CTLocatonConfig[] newArray(int size) {
			return new CTLocatonConfig[size];
		}
	};
	
	private int id;
	private boolean panoramaServiceAvailable = false;
	private boolean galleryServiceAvailable = false;
	private boolean menutableServiceAvailable = false;
	private boolean reservationServiceAvailable = false;
	private boolean blogServiceAvailable = false;
	private boolean eventServiceAvailable = false;
	private boolean couponServiceAvailable = false;
	private boolean raffleServiceAvailable = false;
	private boolean dealServiceAvailable = false;
	private boolean tourServiceAvailable = false;
	
	/**
	 * Null unless the JSON carries panoConfigurationUrl.
	 */
	private String panoConfigurationUrl = null;
		
	/**
	 * Exact text of the JSON object this config was built from; it is the only state written to a
	 * Parcel.
	 */
	private String rawJSON;
	
	public CTLocatonConfig(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The JSON must be non-null here, since toString is called on it before createProperties
	 * reaches its null check.
	 */
	public CTLocatonConfig(JSONObject json) {
		rawJSON = json.toString();
		createProperties(json);
	}
	
	@Override
	public String toString() {
		return String
				.format("(id=%s, panoramaServiceAvailable=%s, galleryServiceAvailable=%s, menutableServiceAvailable=%s, reservationServiceAvailable=%s, blogServiceAvailable=%s, raffleServiceAvailable=%s, dealServiceAvailable=%s, panoConfigurationUrl=%s, tourServiceAvailable=%s)",
						id, panoramaServiceAvailable, galleryServiceAvailable, menutableServiceAvailable, reservationServiceAvailable, blogServiceAvailable, raffleServiceAvailable, dealServiceAvailable, panoConfigurationUrl, tourServiceAvailable);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the raw JSON is written, so values changed through the setters after construction
		// do not survive a Parcel round trip; the receiver sees the values parsed from the JSON
		// again.
		if (rawJSON != null) {
			dest.writeString(rawJSON);
		} else {
			dest.writeString("");
		}
	}
	
	/**
	 * Must read exactly what writeToParcel wrote, which is one string.
	 */
	public void readFromParcel(Parcel source) {
		rawJSON = source.readString();
		JSONObject json = null;
		// Text that does not parse as a JSON object leaves json null and resets every field to its
		// default below. This includes the empty string written when rawJSON was null.
		try {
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
			
			// The id is taken from the key location, not id; a missing or non-numeric value gives
			// 0.
			id = json.optInt("location", 0);
			
			// Each flag is false unless its key holds true or a value optBoolean can coerce, such
			// as the string "true".
			panoramaServiceAvailable = json
					.optBoolean("isPanoramaServiceAvailable", false);
			galleryServiceAvailable = json
					.optBoolean("isGalleryServiceAvailable", false);
			menutableServiceAvailable = json
					.optBoolean("isMenutableServiceAvailable", false);
			reservationServiceAvailable = json
					.optBoolean("isReservationServiceAvailable", false);
			blogServiceAvailable = json
					.optBoolean("isBlogServiceAvailable", false);
			eventServiceAvailable = json
					.optBoolean("isEventServiceAvailable", false);
			couponServiceAvailable = json
					.optBoolean("isCouponServiceAvailable", false);
			raffleServiceAvailable = json
					.optBoolean("isRaffleServiceAvailable", false);
			dealServiceAvailable = json
					.optBoolean("isDealServiceAvailable", false);
			panoConfigurationUrl = json.optString("panoConfigurationUrl", null);
			// The key here is isTourAvailable, unlike the isXServiceAvailable pattern of the other
			// flags.
			tourServiceAvailable = json.optBoolean("isTourAvailable", false);
			
		} else {
			// Null input clears every field, so an instance that is read again does not keep
			// values from an earlier parse.
			id = 0;

			panoramaServiceAvailable = false;
			galleryServiceAvailable = false;
			menutableServiceAvailable = false;
			reservationServiceAvailable = false;
			blogServiceAvailable = false;
			eventServiceAvailable = false;
			couponServiceAvailable = false;
			raffleServiceAvailable = false;
			dealServiceAvailable = false;
			tourServiceAvailable = false;
			panoConfigurationUrl = null;
		}
	}
	
	public boolean isPanoramaServiceAvailable() {
		return panoramaServiceAvailable;
	}

	public void setPanoramaServiceAvailable(boolean panoramaServiceAvailable) {
		this.panoramaServiceAvailable = panoramaServiceAvailable;
	}

	public boolean isEventServiceAvailable() {
		return eventServiceAvailable;
	}

	public void setEventServiceAvailable(boolean eventServiceAvailable) {
		this.eventServiceAvailable = eventServiceAvailable;
	}

	public boolean isGalleryServiceAvailable() {
		return galleryServiceAvailable;
	}

	public void setGalleryServiceAvailable(boolean galleryServiceAvailable) {
		this.galleryServiceAvailable = galleryServiceAvailable;
	}

	public boolean isMenutableServiceAvailable() {
		return menutableServiceAvailable;
	}

	public void setMenutableServiceAvailable(boolean menutableServiceAvailable) {
		this.menutableServiceAvailable = menutableServiceAvailable;
	}

	public boolean isReservationServiceAvailable() {
		return reservationServiceAvailable;
	}

	public void setReservationServiceAvailable(boolean reservationServiceAvailable) {
		this.reservationServiceAvailable = reservationServiceAvailable;
	}
	
	public boolean isBlogServiceAvailable() {
		return blogServiceAvailable;
	}

	public void setBlogServiceAvailable(boolean blogServiceAvailable) {
		this.blogServiceAvailable = blogServiceAvailable;
	}

	public boolean isCouponServiceAvailable() {
		return couponServiceAvailable;
	}

	public void setCouponServiceAvailable(boolean couponServiceAvailable) {
		this.couponServiceAvailable = couponServiceAvailable;
	}
	
	public boolean isRaffleServiceAvailable() {
		return raffleServiceAvailable;
	}

	public void setRaffleServiceAvailable(boolean raffleServiceAvailable) {
		this.raffleServiceAvailable = raffleServiceAvailable;
	}

	public boolean isDealServiceAvailable() {
		return dealServiceAvailable;
	}

	public void setDealServiceAvailable(boolean dealServiceAvailable) {
		this.dealServiceAvailable = dealServiceAvailable;
	}

	public String getPanoConfigurationUrl() {
		return panoConfigurationUrl;
	}

	public void setPanoConfigurationUrl(String panoConfigurationUrl) {
		this.panoConfigurationUrl = panoConfigurationUrl;
	}

	public boolean isTourServiceAvailable() {
		return tourServiceAvailable;
	}

	public void setTourServiceAvailable(boolean tourServiceAvailable) {
		this.tourServiceAvailable = tourServiceAvailable;
	}
}
