/*
 * Models a picture gallery read from a JSON object: id, title, description, a teaser image URL and
 * title, a location number, and a list of CTPicture objects built by CommonUtils from the pictures
 * array. Like CTCoord, it parcels only the JSON text it was built from and rebuilds every field by
 * parsing that text again. Changes made through the setters are therefore not carried through a
 * parcel.
 */
package com.belrinex.saxonyswiss.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTGallery implements Parcelable
{
  private int id;
  private String title;
  private String description;
  private String image;
  private String imageTitle;
  private int location;
  private ArrayList<CTPicture> pictures;

  /**
   * Source JSON text, which is the only thing writeToParcel writes.
   */
  private String rawJSON;

  public CTGallery(Parcel in)
  {
    readFromParcel(in);
  }

  public CTGallery(JSONObject jsonObj)
  {
    rawJSON = jsonObj.toString();
    createProperties(jsonObj);
  }

  public String toString()
  {
    return String.format(
        "(id=%s, title=%s, description=%s, image= %s, imageTitle=%s, pictures=%s, location=%s)",
        id,
        title,
        description,
        image,
        imageTitle,
        pictures,
        location
    );
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, int flags)
  {
    // An empty string stands in for missing text; reading it back fails to parse and
    // createProperties then gets null.
    if (rawJSON != null)
    {
      dest.writeString(rawJSON);
    }
    else  // Fallback
    {
      dest.writeString("");
    }
  }

  public void readFromParcel(final Parcel source)
  {
    this.rawJSON = source.readString();
    JSONObject obj = null;
    try
    {
      obj = new JSONObject(rawJSON);
    }
    catch (JSONException e)
    {
    }
    createProperties(obj);
  }

  public static final Parcelable.Creator<CTGallery> CREATOR = new Parcelable.Creator<CTGallery>()
  {
    @Override
    public CTGallery createFromParcel(Parcel in)
    {
      return new CTGallery(in);
    }

    @Override
    public CTGallery[] newArray(int size)
    {
      return new CTGallery[size];
    }
  };

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getImage()
  {
    return image;
  }

  public void setImage(String image)
  {
    this.image = image;
  }

  public String getImageTitle()
  {
    return imageTitle;
  }

  public void setImageTitle(String imageTitle)
  {
    this.imageTitle = imageTitle;
  }

  public int getLocation()
  {
    return location;
  }

  public void setLocation(int location)
  {
    this.location = location;
  }

  public ArrayList<CTPicture> getPictures()
  {
    return pictures;
  }

  public void setPictures(ArrayList<CTPicture> pictures)
  {
    this.pictures = pictures;
  }

  private void createProperties(final JSONObject jsonObj)
  {
    // A null object comes from a failed parse in readFromParcel; id, title, description, image,
    // pictures and location are cleared.
    if (jsonObj == null)
    {
      this.id = 0;
      this.title = null;
      this.description = null;
      this.image = null;
      this.pictures = null;
      this.location = 0;
    }
    else
    {
      this.id = jsonObj.optInt("id", 0);

      // A JSON null arrives from optString as the text null and is turned into a real null.
      this.title = jsonObj.optString("title", null);
      if (this.title != null && this.title.contentEquals("null"))
      {
        this.title = null;
      }

      this.description = jsonObj.optString("description", null);
      if (this.description != null && this.description.contentEquals("null"))
      {
        this.description = null;
      }

      // The image and its title come from the teaserImageUrl and teaserImageTitle keys, not from a
      // key named image.
      this.image = jsonObj.optString("teaserImageUrl", null);
      if (this.image != null && this.image.contentEquals("null"))
      {
        this.image = null;
      }

      this.imageTitle = jsonObj.optString("teaserImageTitle", null);
      if (this.imageTitle != null && this.imageTitle.contentEquals("null"))
      {
        this.imageTitle = null;
      }

      JSONArray pictures = jsonObj.optJSONArray("pictures");
      // A missing or empty pictures array leaves the list as it was, null on a new gallery,
      // instead of setting an empty list.
      if (pictures != null && pictures.length() > 0)
      {
        this.pictures = CommonUtils.createPicturesFromArray(pictures);
      }

      // optInt falls back to zero when the location key is missing.
      this.location = jsonObj.optInt("location", 0);
    }
  }
}
