package com.belrinex.saxonyswiss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

/**
 * List adapter for CTTour trails. Each row shows the title and a thumbnail, or the default trail
 * drawable when the thumbnail cannot be shown.
 */
public class TrailListAdapter extends BaseAdapter {
		
	private Context context;
	private AQuery globalAq;
	private ArrayList<CTTour> trails = null;
	
	/**
	 * Parameterized constructor
	 * 
	 * @param ctx
	 */
	public TrailListAdapter(Context ctx) {		
		
		this.context = ctx;
		this.globalAq = new AQuery(ctx);
		this.trails = new ArrayList<CTTour>();
	}

	@Override
	public int getCount() {
		
		return (trails != null) ? trails.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		// Only a null or empty list is guarded. Any other position must be within range, or get
		// throws.
		return (trails == null || trails.isEmpty()) ? null : trails.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// An empty list or a null trail gives ID 0.
		return (trails == null || trails.isEmpty()) ? 0L : (trails.get(position) != null) ? trails.get(position).getId() : 0L;						
	}

	
	/**
	 * The contents are replaced in place without notifyDataSetChanged, so callers must trigger the
	 * refresh.
	 */
	public void setTrails(ArrayList<CTTour> cttours) {
		
		if (trails != null) {
			this.trails.clear();
			this.trails.addAll(cttours);
		}
	}
	
	/**
	 * This returns the live internal list. Changes to it alter the adapter's data without
	 * notifying the view.
	 */
	public ArrayList<CTTour> getTrails() {
		
		return this.trails;
	}
	
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// trail item
		CTTour ctt = (CTTour) getItem(position); 
		
		// check if the view already exists
        // if so, no need to inflate and findViewById again!
        if (convertView == null) {

	        // Inflate the custom row layout from your XML.
	        convertView = LayoutInflater.from(context).inflate(R.layout.listitem_trail, null);
	 
	        // create a new "Holder" with subviews
	        holder = new ViewHolder();
	        holder.title = (TextView) convertView.findViewById(R.id.tv_title);
	        holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
	        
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
				
		// preload default trail image 
		aq.getCachedImage(R.drawable.ic_trail_default);
		
		aq.id(holder.title).text(ctt.getTitle());

		// The row's position must be valid, since ctt is used without a null check.
		String imageurl = ctt.getImage();

		// no thumbnail available, or application is offline and thumbnail not cached
		if (imageurl == null || imageurl.isEmpty() || (!CommonUtils.isOnline(context) && aq.getCachedImage(imageurl) == null)) {

			aq.id(holder.thumbnail).image(R.drawable.ic_trail_default);
		}
		else {

			// While the list is flinging, AQuery may ask to delay the download. The cached default
			// drawable is shown meanwhile.
			boolean delayed = aq.shouldDelay(position, convertView, parent, imageurl);

			// if it should not be delayed stream image
			if (!delayed) {

				// load and display picture from its url
				aq.id(holder.thumbnail).image(imageurl, true, true);
			}
			else {

				//load chosen image from drawables directory
				aq.id(holder.thumbnail).image(aq.getCachedImage(R.drawable.ic_trail_default));
			}
		}	
        
    	return convertView;
	}
	

	/**
     * View holder class to recycle views
     * 
     *
     */
	private static class ViewHolder {

		TextView title;		
		ImageView thumbnail;
    }		

}
