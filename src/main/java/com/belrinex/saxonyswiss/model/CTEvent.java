/*
 * Models one event built from a JSON object, keeping dates and times as text (yyyy-MM-dd and
 * HH:mm:ss) and deriving a Calendar from the start date and time for ordering. createProperties
 * reads each field, turns the literal text null into a real null, then calls initCalendar, which
 * goes through getStartDateTime. Unlike the other model types here, the event parcels field by
 * field and writes null strings as the text null, which readFromParcel turns back into null. The
 * getHumanReadable methods and isEventOnAir parse the stored text again on each call rather than
 * use the calendar.
 */
package com.belrinex.saxonyswiss.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.androidquery.util.AQUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CTEvent implements Parcelable, Comparable<CTEvent>
{
  private int id;
  private String title;
  private String teaser;
  private String description;
  private String image;
  private String startDate;
  private String startTime;
  private String endDate;
  private String endTime;
  private int location;

  /**
   * Read from its own JSON key and parcelled last, after the location number.
   */
  private String locationTitle;

  /**
   * Set only when the start date parses and stays null otherwise, which makes the event sort after
   * dated ones in compareTo.
   */
  private Calendar calendar;

  /**
   * JSON text the event was built from; it is not parcelled, so an unparcelled event has none.
   */
  private String rawJSON;

  public CTEvent(Parcel in)
  {
    this.id = 0;
    this.location = 0;
    readFromParcel(in);
  }

  public CTEvent(JSONObject jsonObj)
  {
    // Zero means no id or location; createProperties also falls back to zero when either key is
    // missing.
    this.id = 0;
    this.location = 0;
    createProperties(jsonObj);
  }

  @Override
  public int compareTo( CTEvent another )
  {
    // Events without a calendar sort after those with one and compare equal among themselves.
    int out = 0;
    if ( this.getCalendar() != null && another.getCalendar() != null )
    {
      // When both events are dated they are ordered by calendar instant, so earlier starts come
      // first; an event with a start date but no start time counts from local midnight.
      out = this.getCalendar().compareTo( another.getCalendar() );
    }
    else if ( this.getCalendar() != null || another.getCalendar() != null )
    {
      out = this.getCalendar() != null ? -1 : 1;
    }
    return out;
  }

  @SuppressLint("SimpleDateFormat")
  public String getHumanReadableStartDate()
  {
    // Converts a yyyy-MM-dd start date into dd.MM.yyyy; returns null when the date is missing or
    // fails to parse, and the parse error is swallowed.
    String _out = null;
    if ( startDate != null )
    {
      try
      {
        Date _date = new SimpleDateFormat( "yyyy-MM-dd" ).parse( startDate );
        _out = new SimpleDateFormat( "dd.MM.yyyy" ).format( _date );
      }
      catch ( ParseException e )
      {
      }
    }
    return _out;
  }

  @SuppressLint("SimpleDateFormat")
  public String getHumanReadableEndDate()
  {
    // Same conversion for the end date, null when it is missing or fails to parse.
    String _out = null;
    if ( endDate != null )
    {
      try
      {
        Date _date = new SimpleDateFormat( "yyyy-MM-dd" ).parse( endDate );
        _out = new SimpleDateFormat( "dd.MM.yyyy" ).format( _date );
      }
      catch ( ParseException e )
      {
      }
    }
    return _out;
  }

  @SuppressLint("SimpleDateFormat")
  public String getHumanReadableStartTime()
  {
    // Drops the seconds, so a start time of 09:05:00 comes out as 09:05; null when the time is
    // missing or unparseable.
    String _out = null;
    if ( startTime != null )
    {
      try
      {
        Date _date = new SimpleDateFormat( "HH:mm:ss" ).parse( startTime );
        _out = new SimpleDateFormat( "HH:mm" ).format( _date );
      }
      catch ( ParseException e )
      {
      }
    }
    return _out;
  }

  @SuppressLint("SimpleDateFormat")
  public String getHumanReadableEndTime()
  {
    // Same seconds-dropping conversion, applied to the end time.
    String _out = null;
    if ( endTime != null )
    {
      try
      {
        Date _date = new SimpleDateFormat( "HH:mm:ss" ).parse( endTime );
        _out = new SimpleDateFormat( "HH:mm" ).format( _date );
      }
      catch ( ParseException e )
      {
      }
    }
    return _out;
  }

  public String toString()
  {
    // Debug text only; teaser and locationTitle are left out.
    return String.format(
        "(id=%s, title=%s, description=%s, image= %s, startDate=%s, startTime=%s, endDate=%s,  endTime=%s, location=%s)",
        id,
        title,
        description,
        image,
        startDate,
        startTime,
        endDate,
        endTime,
        location
    );
  }

  public static final Creator CREATOR = new Creator()
  {
    @Override
    public CTEvent createFromParcel( Parcel in )
    {
      return new CTEvent( in );
    }

    @Override
    public CTEvent[] newArray( int size )
    {
      return new CTEvent[size];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel( final Parcel dest, int flags )
  {
    // Both branches write the id, which is zero in the fallback anyway; the order of every write
    // here must match readFromParcel exactly.
    if ( this.id != 0 )
    {
      dest.writeInt( this.id );
    }
    else  // Fallback
    {
      dest.writeInt( 0 );
    }

    if ( this.title != null )
    {
      dest.writeString( this.title );
    }
    else  // Fallback
    {
      // A null field is written as the text null and readFromParcel turns that text back into
      // null, so a title whose real text is null also comes back as a null title.
      dest.writeString( "null" );
    }

    if ( this.teaser != null )
    {
      dest.writeString( this.teaser );
    }
    else  // Fallback
    {
      dest.writeString( "null" );
    }

    if ( this.description != null )
    {
      dest.writeString( this.description );
    }
    else  // Fallback
    {
      dest.writeString( "null" );
    }

    if ( this.image != null )
    {
      dest.writeString( this.image );
    }
    else  // Fallback
    {
      dest.writeString( "null" );
    }

    if ( this.startDate != null )
    {
      dest.writeString( this.startDate );
    }
    else  // Fallback
    {
      dest.writeString( "null" );
    }

    if ( this.startTime != null )
    {
      dest.writeString( this.startTime );
    }
    else  // Fallback
    {
      dest.writeString( "null" );
    }

    if ( this.endDate != null )
    {
      dest.writeString( this.endDate );
    }
    else  // Fallback
    {
      dest.writeString( "null" );
    }

    if ( this.endTime != null )
    {
      dest.writeString( this.endTime );
    }
    else  // fallback
    {
      dest.writeString( "null" );
    }

    // location is written between endTime and locationTitle, the same slot readFromParcel reads it
    // from.
    if ( this.location != 0 )
    {
      dest.writeInt( this.location );
    }
    else  // Fallback
    {
      dest.writeInt( 0 );
    }

    if ( this.locationTitle != null )
    {
      dest.writeString( this.locationTitle );
    }
    else  // fallback
    {
      dest.writeString( "null" );
    }
  }

  /**
   * Reads in exactly the order writeToParcel writes: id, eight strings, location, then
   * locationTitle. rawJSON is not parcelled; calendar is built again from the start date and time.
   */
  public void readFromParcel( final Parcel source )
  {
    this.id = source.readInt();

    this.title = source.readString();
    if ( this.title.contentEquals( "null" ) )
    {
      this.title = null;
    }

    this.teaser = source.readString();
    if ( this.teaser.contentEquals( "null" ) )
    {
      this.teaser = null;
    }

    this.description = source.readString();
    if ( this.description.contentEquals( "null" ) )
    {
      this.description = null;
    }

    this.image = source.readString();
    if ( this.image.contentEquals( "null" ) )
    {
      this.image = null;
    }

    this.startDate = source.readString();
    if ( this.startDate.contentEquals( "null" ) )
    {
      this.startDate = null;
    }

    this.startTime = source.readString();
    if ( this.startTime.contentEquals( "null" ) )
    {
      this.startTime = null;
    }

    this.endDate = source.readString();
    if ( this.endDate.contentEquals( "null" ) )
    {
      this.endDate = null;
    }

    this.endTime = source.readString();
    if ( this.endTime.contentEquals( "null" ) )
    {
      this.endTime = null;
    }

    this.location = source.readInt();
    // Called only after startDate and startTime are read, because the calendar is derived from
    // them; calling it earlier would leave the calendar unset.
    initCalendar();

    this.locationTitle = source.readString();
    if ( this.locationTitle.contentEquals( "null" ) )
    {
      this.locationTitle = null;
    }
  }

  public void setId( int id )
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setTitle( String title )
  {
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }

  public void setLocationTitle( String locationTitle )
  {
    this.locationTitle = locationTitle;
  }

  public String getLocationTitle()
  {
    return locationTitle;
  }

  public void setTeaser( String teaser )
  {
    this.teaser = teaser;
  }

  public String getTeaser()
  {
    return this.teaser;
  }

  public String getStartTime()
  {
    return startTime;
  }

  public void setStartTime( String startTime )
  {
    this.startTime = startTime;
  }

  public String getEndTime()
  {
    return endTime;
  }

  public void setEndTime( String endTime )
  {
    this.endTime = endTime;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public String getImage()
  {
    return image;
  }

  public void setImage( String image )
  {
    this.image = image;
  }

  public int getLocation()
  {
    return location;
  }

  public void setLocation( int location )
  {
    this.location = location;
  }

  public void setStartDate( String startDate )
  {
    this.startDate = startDate;
  }

  public String getStartDate()
  {
    return startDate;
  }

  /**
   * Joins startDate and startTime with a space and parses the result as yyyy-MM-dd HH:mm:ss; with
   * no start time only the date is parsed, giving midnight in the device's time zone. Returns null
   * when there is no start date or the text fails to parse.
   */
  @SuppressLint("SimpleDateFormat")
  public Date getStartDateTime()
  {
    Date out = null;
    if ( startDate == null )
    {
      AQUtility.debug( "getStartDateTime startDate" );
    }
    else   // startDate != null
    {
      String startValue = startDate;
      DateFormat df = null;
      if ( startTime != null )
      {
        startValue = startValue.concat( " " ).concat( startTime );
        df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
      }
      else
      {
        df = new SimpleDateFormat( "yyyy-MM-dd" );
      }
      try
      {
        out = df.parse( startValue );
      }
      catch ( ParseException e )
      {
        AQUtility.debug( "ParseException", e.getMessage() );
      }
    }
    return out;
  }

  /**
   * Reports whether timestamp falls between start and end with both ends included: an event from
   * 10:00:00 to 12:00:00 on one date is on air at exactly 12:00:00 but not a second later. All of
   * startDate, startTime, endDate and endTime must be set; if any is missing or either value fails
   * to parse, the answer is false.
   */
  @SuppressLint("SimpleDateFormat")
  public boolean isEventOnAir( Date timestamp )
  {
    boolean out = false;
    DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    String startValue = startDate;
    String endValue = endDate;

    if ( startValue == null )
    {
      AQUtility.debug( "startValue NULL" );
    }
    else if ( endValue == null )
    {
      AQUtility.debug( "endValue NULL" );
    }
    else
    if ( startTime == null )
    {
      AQUtility.debug( "startTime NULL" );
    }
    else if ( endTime == null )
    {
      AQUtility.debug( "endTime NULL" );
    }
    else
    {
      startValue = startValue.concat( " " ).concat( startTime );
      endValue = endValue.concat( " " ).concat( endTime );

      Date startDateTime = null;
      Date endDateTime = null;

      try
      {
        startDateTime = df.parse( startValue );
        endDateTime = df.parse( endValue );
      }
      catch ( ParseException e )
      {
        AQUtility.debug( "ParseException", e.getMessage() );
        // Returning here keeps the comparisons below from running on a null date.
        return out;
      }

      if ( startDateTime.after( timestamp ) )
      {
        AQUtility.debug( "startDateTime.after(now)" );
      }
      else if ( endDateTime.before( timestamp ) )
      {
        AQUtility.debug( "endDateTime.before(now)" );
      }
      else
      if ( startDateTime.compareTo( timestamp ) <= 0 && endDateTime.compareTo( timestamp ) >= 0 )
      {
        out = true;
      }
      else
      {
        AQUtility.debug( "!(startDateTime.after(now) && endDateTime.before(now))" );
        AQUtility.debug( "Start", startDateTime.toString() );
        AQUtility.debug( "End", endDateTime.toString() );
        AQUtility.debug( "Now", timestamp.toString() );
      }
    }
    return out;
  }

  public void setEndDate( String endDate )
  {
    this.endDate = endDate;
  }

  public String getEndDate()
  {
    return endDate;
  }

  private void createProperties( final JSONObject jsonObj )
  {
    this.rawJSON = jsonObj.toString();
    if ( jsonObj == null )
    {
      this.id = 0;
      this.title = null;
      this.teaser = null;
      this.description = null;
      this.image = null;
      this.startDate = null;
      this.startTime = null;
      this.endDate = null;
      this.endTime = null;
      this.location = 0;
      this.locationTitle = null;
      this.calendar = null;
    }
    else
    {
      // optInt yields zero for a missing or unusable id, the same value used as the no-id marker.
      this.id = jsonObj.optInt( "id", 0 );

      // A JSON null comes back from optString as the text null, so that text is mapped to a real
      // null here and for each string field below.
      this.title = jsonObj.optString( "title", null );
      if ( this.title != null && this.title.contentEquals( "null" ) )
      {
        this.title = null;
      }

      this.teaser = jsonObj.optString( "teaser", null );
      if ( this.teaser != null && this.teaser.contentEquals( "null" ) )
      {
        this.teaser = null;
      }

      this.description = jsonObj.optString( "description", null );
      if ( this.description != null && this.description.contentEquals( "null" ) )
      {
        this.description = null;
      }

      this.image = jsonObj.optString( "image", null );
      if ( this.image != null && this.image.contentEquals( "null" ) )
      {
        this.image = null;
      }

      this.startDate = jsonObj.optString( "startDate", null );
      if ( this.startDate != null && this.startDate.contentEquals( "null" ) )
      {
        this.startDate = null;
      }

      this.startTime = jsonObj.optString( "startTime", null );
      if ( this.startTime != null && this.startTime.contentEquals( "null" ) )
      {
        this.startTime = null;
      }

      this.endDate = jsonObj.optString( "endDate", null );
      if ( this.endDate != null && this.endDate.contentEquals( "null" ) )
      {
        this.endDate = null;
      }

      this.endTime = jsonObj.optString( "endTime", null );
      if ( this.endTime != null && this.endTime.contentEquals( "null" ) )
      {
        this.endTime = null;
      }

      // optInt falls back to zero when the location key is absent.
      this.location = jsonObj.optInt( "location", 0 );

      this.locationTitle = jsonObj.optString( "locationTitle", null );
      if ( this.locationTitle != null && this.locationTitle.contentEquals( "null" ) )
      {
        this.locationTitle = null;
      }
      // Runs after startDate and startTime are set, since initCalendar parses them.
      initCalendar();
    }
  }

  public JSONObject getRawJSON()
  {
    // Parses the stored text on each call, so every caller gets its own object; a parse failure
    // yields null.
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

  /**
   * Leaves the calendar as it was when the start cannot be parsed, so a new event keeps a null
   * calendar.
   */
  private void initCalendar()
  {
    Date startDateTime = this.getStartDateTime();
    if ( startDateTime != null )
    {
      calendar = Calendar.getInstance();
      calendar.setTime( startDateTime );
    }
  }

  public Calendar getCalendar()
  {
    return calendar;
  }

  /**
   * Sets the sort key directly; the calendar is not parcelled and is rebuilt from the start fields
   * on unparcelling.
   */
  public void setCalendar( Calendar calendar )
  {
    this.calendar = calendar;
  }
}
