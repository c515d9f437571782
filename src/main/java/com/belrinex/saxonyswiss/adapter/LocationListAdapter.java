/*
 * Shows locations as rows with title, category names, thumbnail, rating and an open or closed
 * label worked out from today's opening times, and filters them. Two lists are kept:
 * locationsHolder holds the full set passed to setLocations, and locations holds what the list
 * currently shows. Both filters read from locationsHolder and, on the UI thread, replace locations
 * with their result and call notifyDataSetChanged, so one filter never narrows the other's output.
 * CategoryFilter takes a category mask as its constraint; TextFilter takes a search term and reads
 * the mask from shared preferences.
 */
package com.belrinex.saxonyswiss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private AQuery globalAq;
	private ArrayList<CTLocation> locations = null;
	private ArrayList<CTLocation> locationsHolder = null;

	public LocationListAdapter(Context ctx) {
		context = ctx;
		globalAq = new AQuery(ctx);

		locations = new ArrayList<CTLocation>();
		locationsHolder = new ArrayList<CTLocation>();
	}

	@Override
	public int getCount() {
		return locations != null ? locations.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Only an empty list yields null; a non-empty list is indexed directly, so position must
		// be within getCount.
		return locations != null && !locations.isEmpty() ? locations.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return locations != null && !locations.isEmpty() && locations.get(position) != null ? locations.get(position).getId() : 0;
	}

	public void setLocations(ArrayList<CTLocation> ctlocations) {
		// The shown list is emptied before its reference is replaced, then both fields point at
		// the caller's list without copying, which drops any active filter.
		if (locations != null) {
			locations.clear();

			locations = ctlocations;
			locationsHolder = ctlocations; // keeps the unfiltered list for the
											// filters
		}
	}

	public ArrayList<CTLocation> getLocations() {
		return locations;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CTLocation ctLocation = (CTLocation) getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_location, null);

			holder = new ViewHolder();

			holder.categories = (TextView) convertView.findViewById(R.id.tv_categories);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.isOpen = (TextView) convertView.findViewById(R.id.tv_open);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// load image
		String imageurl = ctLocation.getImage();

		// Binds the shared AQuery to this row so id(R.id.tv_open) below resolves inside this row.
		AQuery aq = globalAq.recycle(convertView);

		aq.id(holder.ratingBar).rating((float) ctLocation.getRatingAverage());

		aq.id(holder.title).text(ctLocation.getTitle());
		// Both branches set a color, so a recycled row never keeps the previous location's title
		// color.
		if (ctLocation.isManagedAccount()) {
			aq.id(holder.title).textColor(aq.getContext().getResources().getColor(R.color.managed_location));

		} else {
			aq.id(holder.title).textColor(aq.getContext().getResources().getColor(R.color.unmanaged_location));
		}

		// set the categories
		String categoryLabel = ctLocation.getNamesOfCategories();
		// A null label hides the view but keeps its space, and blanks its text so a recycled row
		// shows no old label.
		if (categoryLabel != null) {
			aq.id(holder.categories).text(categoryLabel).visible();
		} else {
			aq.id(holder.categories).text("").invisible();
		}

		// set the image and loading indicator with aquery
		if (imageurl != null && !imageurl.isEmpty() && (CommonUtils.isOnline(context) || aq.getCachedImage(imageurl) != null)) {
			// Reached only for a non-empty URL when online or cached; if AQuery advises delaying,
			// the default drawable shows, otherwise the URL loads with memory and file caching.
			if (!aq.shouldDelay(position, convertView, parent, imageurl)) {
				aq.id(holder.thumbnail).progress(holder.progressBar).image(imageurl, true, true);
			} else {
				aq.id(holder.thumbnail).progress(holder.progressBar).image(aq.getCachedImage(R.drawable.ic_location_default));
			}
		} else {
			// No load runs in this branch, so nothing else would hide the progress bar.
			holder.progressBar.setVisibility(View.INVISIBLE);
			aq.id(holder.thumbnail).image(aq.getCachedImage(R.drawable.ic_location_default));
		}
		// set Open/Closed text
		if (ctLocation.getOpeningHoursKnown() && ctLocation.getOpeningTimes() != null) {

			Calendar cal = Calendar.getInstance();
			// opening times are indexed from Monday (0) to Sunday (6)
			byte today = 0;
			// Maps Calendar's day constants onto the opening-times index where Monday is 0 and
			// Sunday is 6; Calendar.WEDNESDAY gives 2.
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				today = 0;
				break;
			case Calendar.TUESDAY:
				today = 1;
				break;
			case Calendar.WEDNESDAY:
				today = 2;
				break;
			case Calendar.THURSDAY:
				today = 3;
				break;
			case Calendar.FRIDAY:
				today = 4;
				break;
			case Calendar.SATURDAY:
				today = 5;
				break;
			case Calendar.SUNDAY:
				today = 6;
				break;
			}
			JSONArray times = ctLocation.getOpeningTimes();
			try {
				// Each day entry is an array of intervals, each an object whose "begin" and "end"
				// strings are split on ":" into hour and minute.
				JSONArray timesToday = (JSONArray) times.get(today);
				boolean isOpen = false;
				// An interval matches when now is at or after begin and at or before end, both
				// bounds inclusive, and the first match ends the loop. At 09:45 with "09:30" to
				// "18:00": 9 equals 9 and 30 <= 45, and 18 > 9, so open; at 18:01, 18 equals 18
				// but 0 < 1, so closed.
				for (byte i = 0; i < timesToday.length(); i++) {
					JSONObject startAndEnd = (JSONObject) timesToday.get(i);
					byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
					byte minutes = (byte) cal.get(Calendar.MINUTE);

					String start = startAndEnd.getString("begin");
					String end = startAndEnd.getString("end");

					if (Byte.parseByte(start.split(":")[0]) < hour || (Byte.parseByte(start.split(":")[0]) == hour && Byte.parseByte(start.split(":")[1]) <= minutes)) {
						if (Byte.parseByte(end.split(":")[0]) > hour || (Byte.parseByte(end.split(":")[0]) == hour && Byte.parseByte(end.split(":")[1]) >= minutes)) {
							isOpen = true;
							break;
						}
					}
				}

				// An empty day array or no matching interval gives the red closed text.
				if (isOpen) {
					aq.id(R.id.tv_open).text(R.string.now_open);
					aq.id(R.id.tv_open).getTextView().setTextColor(Color.GREEN);
				} else {
					aq.id(R.id.tv_open).text(R.string.now_closed);
					aq.id(R.id.tv_open).getTextView().setTextColor(Color.RED);
				}
			} catch (JSONException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				aq.id(holder.isOpen).text("");
			}
		} else {
			// Blanked so a recycled row does not keep an older open or closed label.
			aq.id(holder.isOpen).text("");
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// A new filter on every call; its constraint must be a String holding a decimal integer.
		return new CategoryFilter();
	}

	public Filter getTextFilter() {
		return new TextFilter();
	}

	private class CategoryFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Any result replaces the shown list, including an empty one.
			locations = (ArrayList<CTLocation>) results.values; // has the
																// filtered
																// values
			notifyDataSetChanged(); // notifies the data with new filtered
									// values
		}

		@Override
		protected FilterResults performFiltering(CharSequence bitmask) { // perform
																			// filtering
																			// according
																			// to
																			// bitmask

			FilterResults results = new FilterResults(); // Holds the results of
															// filtering process

			ArrayList<CTLocation> FilteredLocations = new ArrayList<CTLocation>();

			FilteredLocations.clear();
			// Example: "5" parses to 5, so a location whose bit list contains 4 passes (5 & 4 =
			// 4), while one holding only 2 does not (5 & 2 = 0).
			final int mask = Integer.valueOf((String) bitmask);
			Iterator<CTLocation> iterator = locationsHolder.iterator(); // values
																		// from
																		// unfiltered
																		// array
																		// list

			while (iterator.hasNext()) { // loop for iteration

				CTLocation ctlocation = iterator.next(); // assign
																		// each
																		// value
				// to data object

				int locationCategoriesBitmask = ctlocation.getCategory();

				ArrayList<Integer> bitsAsList = CommonUtils.getCategoryBits(locationCategoriesBitmask);

				// The break adds a location once even when several bits match; a location with no
				// bits never passes.
				if (!bitsAsList.isEmpty()) {
					for (int bit : bitsAsList) {
						if ((mask & bit) != 0) {

							FilteredLocations.add(ctlocation);
							break;
						}
					}
				}
			}

			results.count = FilteredLocations.size(); // Set size
			results.values = FilteredLocations; // Set filtered values

			return results; // Return filtered list
		}
	}

	private class TextFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Only a non-empty result replaces the shown list; with no matches the current list
			// stays and a short toast appears.
			if (results.count > 0) {
				locations = (ArrayList<CTLocation>) results.values; // has
																	// the
																	// filtered
																	// values
				notifyDataSetChanged(); // notifies the data with new
										// filtered
										// values
			} else {
				Toast.makeText(context, "Keine passenden Suchergebnisse gefunden", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// When the preference was never stored, the mask from getBitMaskFullEnabledCategories
			// is used.
			SharedPreferences settings = context.getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
			int enabledCategoriesMask = settings.getInt("enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());

			final String search_term = (String) constraint;

			FilterResults results = new FilterResults(); // Holds the results of
															// filtering process
			ArrayList<CTLocation> FilteredLocations = new ArrayList<CTLocation>();

			FilteredLocations.clear();

			Iterator<CTLocation> iterator = locationsHolder.iterator();

			final int mask = enabledCategoriesMask;

			while (iterator.hasNext()) {
				CTLocation ctlocation = iterator.next();

				int locationCategoriesBitmask = ctlocation.getCategory();

				ArrayList<Integer> bitsAsList = CommonUtils.getCategoryBits(locationCategoriesBitmask);

				boolean is_in_title = false;
				// Case-insensitive substring match in the default locale; null fields never match,
				// and an empty term matches any non-null field because every string contains "".
				if (ctlocation.getTitle() != null && ctlocation.getTitle().toLowerCase(Locale.getDefault()).contains(search_term.toLowerCase(Locale.getDefault()))) {
					is_in_title = true;
				}

				boolean is_in_title_extension = false;
				if (ctlocation.getTitleExtension() != null && ctlocation.getTitleExtension().toLowerCase(Locale.getDefault()).contains(search_term.toLowerCase(Locale.getDefault()))) {
					is_in_title_extension = true;
				}

				boolean is_in_description = false;
				if (ctlocation.getDescription() != null && ctlocation.getDescription().toLowerCase(Locale.getDefault()).contains(search_term.toLowerCase(Locale.getDefault()))) {
					is_in_description = true;
				}

				// A text match also needs at least one category bit inside the enabled mask,
				// tested as in CategoryFilter.
				if ((is_in_title || is_in_title_extension || is_in_description) && !bitsAsList.isEmpty()) {
					for (int bit : bitsAsList) {
						if ((mask & bit) != 0) {

							FilteredLocations.add(ctlocation);
							break;
						}
					}
				}
			}

			results.count = FilteredLocations.size(); // Set size
			results.values = FilteredLocations; // Set filtered values

			return results; // Return filtered list
		}
	}

	/**
	 * Kept in the row tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {

		TextView title;
		TextView isOpen;
		TextView categories;
		ImageView thumbnail;
		ProgressBar progressBar;
		RatingBar ratingBar;
	}
}
