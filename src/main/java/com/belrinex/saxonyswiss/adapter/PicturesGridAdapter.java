package com.belrinex.saxonyswiss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTPicture;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Grid adapter for CTPicture items. Each cell shows the picture from its image path, or the
 * default gallery drawable when there is no path, when the device is offline and the image is not
 * cached, or while loading is delayed.
 */
public class PicturesGridAdapter extends BaseAdapter {

	private Context context;
	private AQuery globalAq;
	private ArrayList<CTPicture> items = null;	
	
		
	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public PicturesGridAdapter(Context context) {
		
		this.context = context;
		this.globalAq = new AQuery(context);
		this.items = new ArrayList<CTPicture>();
	}
	
	/**
	 * Parameterized constructor
	 * 
	 * @param context
	 * @param items
	 */
	public PicturesGridAdapter(Context context, ArrayList<CTPicture> items) {
		this(context);
				
		// A new list is built from the given one, so later changes to the caller's list do not
		// reach this adapter. A null argument leaves items null, which getCount reports as zero.
		if (items != null) {
			
			this.items = new ArrayList<CTPicture>();
			
			Iterator<CTPicture> iterator = items.iterator();
			
			while (iterator.hasNext()) {
				CTPicture item = iterator.next();
				this.items.add(item);
			}
		}
		else {
			this.items = null;
		}
	}
	
	
	/**
	 * Get number of available items
	 */
	@Override
	public int getCount() {

		return (items != null) ? items.size() : 0;
	}

	/**
	 * Get data object at certain position
	 */
	@Override
	public Object getItem(int position) {
		
		// A null list or an out-of-range position yields null instead of throwing.
		if (items == null || (position < 0) || (position >=items.size())) {
			return null;
		}		
		
        return items.get(position);
	}

	/**
	 * Get ID of item at certain position
	 */
	@Override
	public long getItemId(int position) {
		
		if (items == null || (position < 0) || (position >=items.size())) {
			return 0L;
		}
		
		// A null element gets ID 0, the same as an invalid position, so 0 does not identify a
		// unique item.
		if (items.get(position) == null) {
			return 0L;
		}
		
		return items.get(position).getId();
	}

	
	/**
	 * Set updated data to internal collection
	 * 
	 * @param items
	 */
	public void setItems(ArrayList<CTPicture> items) {
		// The contents are replaced in place, so the same list instance is kept.
		this.items.clear();
		this.items.addAll(items);		
	}
	
	/**
	 * Get content view for item in list
	 */
	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// check if the view already exists
        // if so, no need to inflate and findViewById again!
        if (convertView == null) {

	        // Inflate the custom row layout from your XML.
	        convertView = LayoutInflater.from(context).inflate(R.layout.griditem_pictures, null);
	 
	        // create a new "Holder" with subviews
	        holder = new ViewHolder();
	        holder.image = (ImageView) convertView.findViewById(R.id.image);
	        holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

	        // hang onto this holder for future recycling
	        convertView.setTag(holder);
        }
        else {

        	// skip all the expensive inflation/findViewById
            // and just get the holder you already made
            holder = (ViewHolder) convertView.getTag();
        }
        
        // use the AQuery recycle method
		AQuery aq = globalAq.recycle(convertView);

		// The list is read directly here, so position must be within range.
		CTPicture contentItem = items.get(position);

		// no image available, or offline and image not cached?
		String imagePath = contentItem.getImage();
		// The offline fallback applies only when the image is also missing from the AQuery cache.
		// Cached pictures still show while offline.
		if (imagePath == null || imagePath.isEmpty() || (!CommonUtils.isOnline(context) && aq.getCachedImage(imagePath) == null)) {

			//load chosen image from drawables directory
			aq.id(holder.image).progress(holder.progress).image(aq.getCachedImage(R.drawable.ic_gallery_default));
		}
		else {

			// During fast scrolling AQuery may ask to postpone network loads. The default drawable
			// fills the cell until the row is drawn again.
			boolean delayed = aq.shouldDelay(position, convertView, parent, imagePath);

			// if it should not be delayed stream image
			if (!delayed) {

				// load and display picture from its url
				aq.id(holder.image).progress(holder.progress).image(imagePath, true, true);
			}
			else {

				//load chosen image from drawables directory
				aq.id(holder.image).progress(holder.progress).image(aq.getCachedImage(R.drawable.ic_gallery_default));
			}
		}

		return convertView;
	}
	
	
	/**
     * View holder class to recycle views
     * 
     *
     */
	private class ViewHolder {
		
		ImageView image;
		ProgressBar progress;
    }
}
