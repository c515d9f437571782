/*
 * Supplies grid cells showing each gallery's title and picture from the items list. The
 * list-taking constructor copies the caller's entries, while setItems refills the same list in
 * place, so getItems returns the list the grid reads. getView reuses cells through a ViewHolder
 * kept in the view tag and loads pictures through a shared AQuery, falling back to a bundled
 * default drawable.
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
import com.belrinex.saxonyswiss.model.CTGallery;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class GalleriesGridAdapter extends BaseAdapter {

	private Context context;
	private AQuery globalAq;
	private ArrayList<CTGallery> items = null;

	public GalleriesGridAdapter(Context context) {
		this.context = context;
		globalAq = new AQuery(context);

		this.items = new ArrayList<CTGallery>();
	}

	public GalleriesGridAdapter(Context context, ArrayList<CTGallery> ctgalleries) {
		this(context);
		// A null list leaves items null, so getCount reports 0; otherwise entries are copied one
		// by one, so later changes to the caller's list do not reach the grid.
		if (ctgalleries != null) {

			this.items = new ArrayList<CTGallery>();

			Iterator<CTGallery> iterator = ctgalleries.iterator();
			while (iterator.hasNext()) {
				CTGallery ctGallery = iterator.next();
				this.items.add(ctGallery);
			}
		} else {
			this.items = null;
		}
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null here, and getItemId gives 0 for them or for a null
		// entry.
		return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return items != null && position >= 0 && position < items.size() && items.get(position) != null ? items.get(position).getId() : 0;
	}

	public void setItems(ArrayList<CTGallery> items) {
		// Refills in place rather than swapping the reference, so a list obtained earlier from
		// getItems sees the new content.
		this.items.clear();
		this.items.addAll(items);
	}

	public ArrayList<CTGallery> getItems() {
		return this.items;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.griditem_gallery, null);

			holder = new ViewHolder();

			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binds the shared AQuery to this cell so the id(...) calls below resolve inside it.
		AQuery aq = globalAq.recycle(convertView);

		CTGallery gallery = items.get(position);

		aq.id(holder.text).text(gallery.getImageTitle());

		String imageurl = gallery.getImage();
		// A picture is requested only for a non-empty URL when online or already cached; otherwise
		// the default drawable shows with no progress indicator.
		if (imageurl != null && !imageurl.isEmpty() && (CommonUtils.isOnline(context) || aq.getCachedImage(imageurl) != null)) {
			// When AQuery advises delaying this position, the default drawable shows now;
			// otherwise the URL loads with memory and file caching while the progress bar is
			// shown.
			if (!aq.shouldDelay(position, convertView, parent, imageurl)) {
				aq.id(holder.image).progress(holder.progress).image(imageurl, true, true);
			} else {
				aq.id(holder.image).progress(holder.progress).image(aq.getCachedImage(R.drawable.ic_gallery_default));
			}
		} else {
			aq.id(holder.image).image(aq.getCachedImage(R.drawable.ic_gallery_default));
		}

		return convertView;
	}

	private class ViewHolder {

		TextView text;
		ImageView image;
		ProgressBar progress;
	}
}
