package com.belrinex.saxonyswiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTUserMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * List adapter for CTUserMessage rows. Each row shows the sender, the subject, an optional date
 * and time, and a read or unread icon.
 */
public class UserMessageListAdapter extends BaseAdapter {
		
	private Context context;
	private AQuery globalAq;
	private ArrayList<CTUserMessage> usermessages = null;
	
	
	/**
	 * Parameterized constructor
	 * 
	 * @param ctx	Calling context
	 */
	public UserMessageListAdapter(Context ctx) {
		
		this.context = ctx;
		this.globalAq = new AQuery(this.context);
		this.usermessages = new ArrayList<CTUserMessage>();
	}

	/**
	 * Get number of items in underlying list
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		
		return (usermessages != null) ? usermessages.size() : 0;
	}

	/**
	 * Get item at certain position within the list
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		
		// Only a null or empty list is guarded. Any other position must be within range, or get
		// throws.
		return (usermessages == null || usermessages.isEmpty()) ? null : usermessages.get(position);
	}

	/**
	 * Get ID of item
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		
		// An empty list or a null message gives ID 0.
		return (usermessages == null || usermessages.isEmpty()) ? 0L : (usermessages.get(position) != null) ? usermessages.get(position).getId() : 0L;
	}

	
	/**
	 * Linear search by ID that returns the first match or null. Every element must be non-null,
	 * since getId is called on each one.
	 */
	public CTUserMessage getUserMessageItem(long id) {
		
		CTUserMessage item = null;

		Iterator<CTUserMessage> iterator = usermessages.iterator();

		while (iterator.hasNext()) {
			item = iterator.next();

			if (item.getId() == id) {
				return item;
			}
		}

		return null;
	}
	
	/**
	 * A null argument is ignored and the current messages stay as they are. Otherwise a previous
	 * list other than the given one is emptied, which also affects anyone still holding it. The
	 * given list itself then
	 * becomes the adapter's data and is sorted in place by CTUserMessage's natural order, so the
	 * caller's list is reordered too.
	 */
	public void setUserMessages(ArrayList<CTUserMessage> usermessages) {
		
		if (usermessages != null) {
			
			if (this.usermessages != usermessages) {
				this.usermessages.clear();
			}
			this.usermessages = usermessages;
			
			// sort user-messages
			Collections.sort(this.usermessages);
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * This returns the live internal list. Edits to it bypass sorting and notification.
	 */
	public ArrayList<CTUserMessage> getUserMessages() {
		
		return this.usermessages;
	}
	
	
	/**
	 * The item comes from getItem, so the position must be valid and the element non-null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// user message item
		CTUserMessage item = (CTUserMessage) getItem(position); 
		
		// check if the view already exists
        // if so, no need to inflate and findViewById again!
        if (convertView == null) {

	        // Inflate the custom row layout from your XML.
	        convertView = LayoutInflater.from(context).inflate(R.layout.listitem_usermessage, null);
	 
	        // create a new "Holder" with subviews
	        holder = new ViewHolder();
	        holder.username = (TextView) convertView.findViewById(R.id.tv_username);
	        holder.subject = (TextView) convertView.findViewById(R.id.tv_subject);
	        holder.date = (TextView) convertView.findViewById(R.id.tv_date);	
	        holder.time = (TextView) convertView.findViewById(R.id.tv_time);
	        holder.readflag = (ImageView) convertView.findViewById(R.id.iv_readflag);
	        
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
		
		// set sender name
		aq.id(holder.username).text(item.getSenderName());
		
		// set subject
		aq.id(holder.subject).text(item.getMessageSubject());
		
		// set date
		String displaydate = item.getDisplayDate();
			
		// Date and time are each hidden with gone when null and made visible otherwise. Both
		// branches are needed because a recycled row may keep the previous message's visibility,
		// and the same holds for the read flag image below.
		AQUtility.debug("DISPLAY Date", displaydate);
		
		// date has been set
		if (displaydate != null) {
			
			aq.id(holder.date).text(displaydate).visible();
		}
		else {
			
			aq.id(holder.date).gone();
		}
		
		// set time
		String displaytime = item.getDisplayTime();
		
		AQUtility.debug("DISPLAY TIME", displaytime);
		
		// time has been set
		if (displaytime != null) {
			
			aq.id(holder.time).text(displaytime).visible();
		}
		else {
			
			aq.id(holder.time).gone();
		}
		
		// set read flag image
		if (item.isRead()) {
			
			aq.id(holder.readflag).image(R.drawable.ic_stat_notify_message_read);
		}
		else {
			
			aq.id(holder.readflag).image(R.drawable.ic_stat_notify_message_unread);
		}
		
        
		return convertView;
	}
	

	/**
     * View holder class to recycle views
     * 
     *
     */
	private static class ViewHolder {

		TextView username;
		TextView subject;
		TextView date;
		TextView time;
		ImageView readflag;
    }		

}
