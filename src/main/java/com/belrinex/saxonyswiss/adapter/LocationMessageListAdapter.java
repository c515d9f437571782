/*
 * Shows location messages as rows with time, user name, message text and an optional picture,
 * backed by the items list. The list-taking constructor copies the caller's entries, while
 * setItems refills the same list in place, so getItems returns the list the view reads. getView
 * reuses rows through a ViewHolder kept in the row tag and binds them through a shared AQuery.
 */
package com.belrinex.saxonyswiss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationMessageListAdapter extends BaseAdapter {

	private Context context;
	private AQuery globalAq;
	private ArrayList<CTLocationMessage> items = null;

	public LocationMessageListAdapter(Context context) {
		this.context = context;
		globalAq = new AQuery(context);

		this.items = new ArrayList<CTLocationMessage>();
	}

	public LocationMessageListAdapter(Context context, ArrayList<CTLocationMessage> ctmessages) {
		this(context);
		// A null list leaves items null, making getCount 0; otherwise entries are copied, so later
		// changes to the caller's list do not reach the adapter.
		if (ctmessages != null) {

			this.items = new ArrayList<CTLocationMessage>();

			Iterator<CTLocationMessage> iterator = ctmessages.iterator();
			while (iterator.hasNext()) {
				CTLocationMessage ctmessage = iterator.next();
				this.items.add(ctmessage);
			}
		} else {
			this.items = null;
		}
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null, and getItemId gives 0 for them and for null entries.
		return this.items != null && position >= 0 && position < this.items.size() ? this.items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return this.items != null && position >= 0 && position < this.items.size() && this.items.get(position) != null ? this.items.get(position).getId() : 0;
	}

	public void setItems(ArrayList<CTLocationMessage> items) {
		// Clears and copies instead of swapping the reference, so a list taken earlier from
		// getItems sees the new entries.
		this.items.clear();
		this.items.addAll(items);
	}

	public ArrayList<CTLocationMessage> getItems() {
		return this.items;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem returns null for an out-of-range position, so position must lie within getCount
		// before the fields below are read.
		final CTLocationMessage item = (CTLocationMessage) getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_locationmessage, null);

			holder = new ViewHolder();

			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.message = (TextView) convertView.findViewById(R.id.tv_message);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binds the shared AQuery to this row so the id(...) calls resolve inside it.
		AQuery aq = this.globalAq.recycle(convertView);

		aq.id(holder.time).text(item.getFormattedDate());
		aq.id(holder.username).text(item.getUserName());
		aq.id(holder.message).text(item.getMessage());

		// setImage
		String imageurl = item.getImageUrl();
		// A picture loads only for a non-empty URL when online or already cached; a delayed load
		// or a missing picture shows the default drawable, and only the immediate load uses memory
		// and file caching.
		if (imageurl != null && !imageurl.isEmpty() && (CommonUtils.isOnline(this.context) || aq.getCachedImage(imageurl) != null)) {
			if (!aq.shouldDelay(position, convertView, parent, imageurl)) {
				aq.id(holder.image).progress(holder.progress).image(imageurl, true, true);
			} else {
				aq.id(holder.image).progress(holder.progress).image(aq.getCachedImage(R.drawable.ic_blog_default));
			}
		} else {
			aq.id(holder.image).image(aq.getCachedImage(R.drawable.ic_blog_default));
		}

		return convertView;
	}

	private static class ViewHolder {

		TextView time;
		TextView username;
		TextView message;
		ImageView image;
		ProgressBar progress;
	}
}
