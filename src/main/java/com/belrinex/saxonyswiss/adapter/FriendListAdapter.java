/*
 * A list adapter that shows one row per CTUser with the user's name and picture. Rows reuse their
 * inflated views through a ViewHolder kept in the view's tag. Pictures are loaded by AQuery from
 * the user's image URL when the device is online or the image is already cached. In every other
 * case, and while AQuery delays loading, the row shows the default blog icon.
 */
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
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class FriendListAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list in the constructor and is replaced, never copied, by setFriends.
	 */
	private ArrayList<CTUser> friends = null;
	private Context context;
	private AQuery globalAq;
	
	public FriendListAdapter(Context c) {
		this.context = c;
		this.globalAq = new AQuery(context);
		this.friends = new ArrayList<CTUser>();
	}
	 
	@Override
	public int getCount() {
		return friends != null ? friends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return friends != null && !friends.isEmpty()? friends.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 when the list is empty or the entry at this position is null.
		return friends != null && !friends.isEmpty() && friends.get(position) != null ? friends.get(position).getId() : 0;
	}
	
	public CTUser getFriend(long id) {
		for (CTUser element : friends)
			if (element.getId() == id)
				return element;      
		return null;
	}
	
	/**
	 * A null argument is ignored. clear() runs on the list currently held before it is replaced,
	 * so passing that same list, for example one taken from getFriends, empties it.
	 */
	public void setFriends(ArrayList<CTUser> friends){
		if (friends != null) {			
			this.friends.clear();
			this.friends = friends;
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<CTUser> getFriends(){
		return friends;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		
		CTUser item = (CTUser) getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflate the layout according to the view type
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_friend, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_usericon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// recycle rebinds the shared AQuery to this row's view, so its id lookups find this row's
		// children.
		AQuery aq = this.globalAq.recycle(convertView);
		aq.id(viewHolder.name).text(item.getName());
		// image
		String imageurl =  item.getImage();

		// A picture is requested only when the URL is non-empty and either the device is online or
		// AQuery already has the image cached.
		if (imageurl != null && !imageurl.isEmpty() && (CommonUtils.isOnline(context) || aq.getCachedImage(imageurl) != null)) {
			// While the list is scrolling fast, AQuery asks to delay uncached images, and the
			// default icon is shown in the meantime.
			if (!aq.shouldDelay(position, convertView, parent, imageurl)) {
				// Both the memory cache and the file cache are enabled for this load.
				aq.id(viewHolder.image).image(imageurl, true, true);
			} else {
				aq.id(viewHolder.image).image(aq.getCachedImage(R.drawable.ic_blog_default));

			}
		} else {
			// The same default icon covers a missing URL and the case of being offline with
			// nothing cached.
			aq.id(viewHolder.image).image(aq.getCachedImage(R.drawable.ic_blog_default));

		}
		return convertView;
	}

	// ViewHolder haelt die Views eines Listeneintrags
	private static class ViewHolder{		
		TextView name;
		ImageView image;
	}
}
