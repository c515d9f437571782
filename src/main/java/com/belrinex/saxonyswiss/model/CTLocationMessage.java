/*
 * Models one message posted to a location, read from a JSON object whose keys differ from the
 * field names (location, user, time, content). The JSON text is kept and is all that is parcelled;
 * unparcelling parses it again through createProperties. The image URL is cleaned while reading,
 * so callers see either a URL that URLUtil accepts or null. getFormattedDate rewrites the creation
 * time for display.
 */
package com.belrinex.saxonyswiss.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CTLocationMessage implements Parcelable
{
  private int id;
  private int locationId;
  private int userId;
  private String userName;
  private String timeCreate; // format: yyyy-MM-dd HH:mm:ss
  private String message;
  private String imageUrl;

  /**
   * Set by createProperties or setRawJSON; stays null when the object was built from a null JSON
   * object.
   */
  private String rawJSON;

  public CTLocationMessage(Parcel in)
  {
    readFromParcel(in);
  }

  public CTLocationMessage(JSONObject jsonObj)
  {
    // rawJSON is filled inside createProperties, unlike the other models, which set it in the
    // constructor.
    createProperties(jsonObj);
  }

  public String toString()
  {
    return String.format(
        "(id=%s, locationId=%s, userId=%s, userName=%s, timeCreate=%s, message=%s, imageUrl=%s)",
        id,
        locationId,
        userId,
        userName,
        timeCreate,
        message,
        imageUrl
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
    // Empty text is written when nothing is stored; it fails to parse on reading, leaving the ids
    // at zero and the strings null.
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
    rawJSON = source.readString();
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

  public static final Parcelable.Creator<CTLocationMessage> CREATOR = new Parcelable.Creator<CTLocationMessage>()
  {
    @Override
    public CTLocationMessage createFromParcel( Parcel in )
    {
      return new CTLocationMessage( in );
    }

    @Override
    public CTLocationMessage[] newArray( int size )
    {
      return new CTLocationMessage[size];
    }
  };

  public void setId( int id )
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public int getLocationId()
  {
    return locationId;
  }

  public void setLocationId( int locationId )
  {
    this.locationId = locationId;
  }

  public int getUserId()
  {
    return userId;
  }

  public void setUserId( int userId )
  {
    this.userId = userId;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName( String userName )
  {
    this.userName = userName;
  }

  public String getTimeCreate()
  {
    return timeCreate;
  }

  public void setTimeCreate( String timeCreate )
  {
    this.timeCreate = timeCreate;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage( String message )
  {
    this.message = message;
  }

  /**
   * Rewrites yyyy-MM-dd HH:mm:ss as dd.MM.yyyy HH:mm followed by a trailing space, dropping the
   * seconds; null when there is no time or it fails to parse.
   */
  @SuppressLint("SimpleDateFormat")
  public String getFormattedDate()
  {
    String formattedDate = null;
    if ( timeCreate != null )
    {
      try
      {
        Date date = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).parse( timeCreate );
        formattedDate = ( new SimpleDateFormat( "dd.MM.yyyy HH:mm " ) ).format( date );
      }
      catch ( ParseException e )
      {
      }
    }
    return formattedDate;
  }

  public void setRawJSON( String rawJSON )
  {
    this.rawJSON = rawJSON;
  }

  public String getRawJSON()
  {
    return rawJSON;
  }

  private void createProperties( final JSONObject jsonObj )
  {
    if ( jsonObj == null )
    {
      id = 0;
      locationId = 0;
      userId = 0;
      userName = null;
      timeCreate = null;
      message = null;
      imageUrl = null;
    }
    else
    {
      this.rawJSON = jsonObj.toString();

      // optInt without a fallback gives zero for a missing or non-numeric value.
      this.id = jsonObj.optInt( "id" );
      this.locationId = jsonObj.optInt( "location" );
      this.userId = jsonObj.optInt( "user" );

      this.userName = jsonObj.optString( "userName", null );
      // The creation time comes from the time key and the message text from content.
      this.timeCreate = jsonObj.optString( "time", null );
      this.message = jsonObj.optString( "content", null );
      this.imageUrl = jsonObj.optString( "imageUrl", null );

      // Test URL and NULL
      if ( this.imageUrl != null && this.imageUrl.equalsIgnoreCase( "null" ) )
      {
        this.imageUrl = null;
      }
      // Anything URLUtil does not accept as a URL is dropped.
      if ( !URLUtil.isValidUrl( this.imageUrl ) )
      {
        this.imageUrl = null;
      }
      // A URL ending in upper-case NULL is dropped too, which the case-insensitive check above
      // misses when other text comes before it.
      if ( this.imageUrl != null && this.imageUrl.endsWith( "NULL" ) )
      {
        this.imageUrl = null;
      }
    }
  }

  public void setImageUrl( String imageUrl )
  {
    this.imageUrl = imageUrl;
  }

  public String getImageUrl()
  {
    return imageUrl;
  }
}
