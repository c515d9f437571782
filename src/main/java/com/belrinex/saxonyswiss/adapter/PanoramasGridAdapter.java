/*
 * Feeds the gallery grid with panoramas. setItems copies a list into the adapter's own list, and
 * getView inflates a grid item or reuses one, sets the label and loads the icon through AQuery, or
 * shows a default drawable when the icon cannot be loaded.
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
import com.belrinex.saxonyswiss.model.CTPanorama;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Grid adapter for panoramas, showing each panorama's label and preview image in the gallery grid
 * item.
 */
public class PanoramasGridAdapter extends BaseAdapter {

	private Context context;
	private AQuery globalAq;
	private ArrayList<CTPanorama> items = null;

	public PanoramasGridAdapter(Context context) {
		this.context = context;
		globalAq = new AQuery(context);

		this.items = new ArrayList<CTPanorama>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list gives null instead of throwing.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// panoramas have no id of their own
		return position;
	}

	/**
	 * Copies into the adapter's own list, so later changes to the caller's list are not seen here;
	 * a null list throws, and the method does not notify the grid to redraw.
	 */
	public void setItems(ArrayList<CTPanorama> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	/**
	 * Returns the adapter's live list, not a copy.
	 */
	public ArrayList<CTPanorama> getItems() {
		return this.items;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A view is inflated only when no recycled one is passed in; its child views are looked up
		// once and kept in the ViewHolder tag, so reused views skip the lookups.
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

		// Rebinds the one shared AQuery to this row's view instead of creating a new AQuery for
		// each row.
		AQuery aq = globalAq.recycle(convertView);

		CTPanorama panorama = items.get(position);

		aq.id(holder.text).text(panorama.getLabel());

		String imageurl = panorama.getIcon();
		// The icon loads only if there is a URL and the device is online or the image is already
		// cached; otherwise the default gallery drawable is shown. The two true flags use AQuery's
		// memory and file caches, and the progress bar shows while loading.
		if (imageurl != null && !imageurl.isEmpty() && (CommonUtils.isOnline(context) || aq.getCachedImage(imageurl) != null)) {
			aq.id(holder.image).progress(holder.progress).image(imageurl, true, true);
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
