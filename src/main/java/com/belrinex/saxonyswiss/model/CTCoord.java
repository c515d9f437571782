/*
 * Holds one coordinate read from a JSON object's lat, lon and alt numbers, with NaN for any value
 * that is missing or unreadable. The object keeps the JSON text it was built from and parcels only
 * that text. Unparcelling parses the text again through createProperties, so values changed
 * through the setters do not survive a parcel round trip. getMapCoord turns latitude and longitude
 * into a maps LatLng once both are real numbers.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class CTCoord implements Parcelable
{
  private String rawJSON;
  private Double latitude;
  private Double longitude;
  private Double altitude;
  private LatLng mapCoord;

  public CTCoord(Parcel in)
  {
    readFromParcel(in);
  }

  public CTCoord(JSONObject jsonObj)
  {
    this.rawJSON = jsonObj.toString();
    this.createProperties(jsonObj);
  }

  public String toString()
  {
    return String.format(
        "(lat=%s, lon=%s, alt=%s)",
        latitude,
        longitude,
        altitude
    );
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel( final Parcel dest, int flags )
  {
    // An empty string is written when there is no JSON text; on reading it fails to parse, so all
    // three values become NaN.
    if ( rawJSON != null )
    {
      dest.writeString( rawJSON );
    }
    else  // Fallback
    {
      dest.writeString( "" );
    }
  }

  public void readFromParcel( final Parcel source )
  {
    this.rawJSON = source.readString();
    JSONObject obj = null;
    try
    {
      obj = new JSONObject( rawJSON );
    }
    catch ( JSONException e )
    {
    }
    createProperties( obj );
  }

  public static final Parcelable.Creator<CTCoord> CREATOR = new Parcelable.Creator<CTCoord>()
  {
    @Override
    public CTCoord createFromParcel( Parcel in )
    {
      return new CTCoord( in );
    }

    @Override
    public CTCoord[] newArray( int size )
    {
      return new CTCoord[size];
    }
  };

  /**
   * A null object, as left by a failed parse, sets all three values to NaN rather than leaving
   * them null.
   */
  private void createProperties( final JSONObject jsonObj )
  {
    if ( jsonObj == null )
    {
      this.latitude = Double.NaN;
      this.longitude = Double.NaN;
      this.altitude = Double.NaN;
    }
    else
    {
      this.latitude = jsonObj.optDouble( "lat", Double.NaN );
      this.longitude = jsonObj.optDouble( "lon", Double.NaN );
      this.altitude = jsonObj.optDouble( "alt", Double.NaN );
    }
  }

  public JSONObject getRawJSON()
  {
    // Parses the stored text afresh on each call, so every caller gets its own object; returns
    // null if the text does not parse.
    JSONObject out = null;
    try
    {
      out = new JSONObject( rawJSON );
    }
    catch ( JSONException e )
    {
    }
    return out;
  }

  public void setLatitude( Double latitude )
  {
    this.latitude = latitude;
  }

  public Double getLatitude()
  {
    return latitude;
  }

  public void setLongitude( Double longitude )
  {
    this.longitude = longitude;
  }

  public Double getLongitude()
  {
    return longitude;
  }

  public Double getAltitude()
  {
    return altitude;
  }

  public void setAltitude( Double altitude )
  {
    this.altitude = altitude;
  }

  public LatLng getMapCoord()
  {
    LatLng outLatLong = null;
    // The LatLng is built on first use and then reused; with either value NaN the result is null.
    if (!Double.isNaN( latitude ) && !Double.isNaN( longitude ))
    {
      if ( mapCoord == null )
      {
        mapCoord = new LatLng( latitude, longitude );
      }
      outLatLong = mapCoord;
    }
    return outLatLong;
  }

  public void setMapCoord( LatLng mapCoord )
  {
    this.mapCoord = mapCoord;
  }
}
