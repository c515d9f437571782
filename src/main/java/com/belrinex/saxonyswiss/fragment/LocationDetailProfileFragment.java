/*
 * Builds the profile screen of one location: address, phone and e-mail with dial and mail actions,
 * title, image, an open-now label, description, rating and a weekly opening-times table. onAttach
 * creates the FavoriteManager before onCreateView uses it. onCreateView binds an AQuery to the
 * inflated layout, sets up the favorite star and hands the view to renderProfileView, which fills
 * each block from the CTLocation and ends with createTimetable. setFavStart uses the same aq
 * instance, so it only works after the view exists. Opening times are read twice, as raw JSON for
 * the open-now check and through CTLocationOpeningTimes for the table.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocationOpeningTimeframe;
import com.belrinex.saxonyswiss.model.CTLocationOpeningTimes;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDetailProfileFragment extends SherlockFragment {

	public static String FragmentTag = "LocationDetailProfileFragment";
	CTLocation location;
	FavoriteManager favoriteManager;

	// AQuery
	AQuery aq;

	/**
	 * Create an instance of this fragment for the given location
	 * 
	 * 
	 * @return
	 */
	public static LocationDetailProfileFragment newInstance(CTLocation location) {
		LocationDetailProfileFragment self = new LocationDetailProfileFragment();
		
		self.location = location;

		Bundle args = new Bundle();
		args.putParcelable("location", location);
		args.putString("FragmentTitle", "Profil");
		args.putString("FragmentTag", FragmentTag);
		self.setArguments(args);

		return self;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Taken from the arguments, which survive recreation; the final local lets the click
		// listeners below reach it.
		final CTLocation item = getArguments().getParcelable("location");
		location = item;
		View view = inflater.inflate(R.layout.fragment_location_profile,
				container, false);

		// Views in layout mit AQuery verknuepfen
		aq = new AQuery(getSherlockActivity(), view);

		// Click-Listener fuer Sternchen bei Favoriten registrieren
		aq.id(R.id.favstar).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The star is visible only while the location is a favorite, so a tap removes it;
				// visibility is then set from a fresh isFavorite check rather than assumed.
				if (v.getId() == R.id.favstar) {

					favoriteManager.removeFavorite(location);

					// Menu aktualisieren (wegen "add / remove favorite")
					boolean isFav = favoriteManager.isFavorite(location);
					if (isFav)
						v.setVisibility(View.VISIBLE);
					else
						v.setVisibility(View.GONE);

					getSherlockActivity().invalidateOptionsMenu();

				}
			}
		});

		// Sternchen sichtbar machen, wenn diese Location ein Favorite ist
		boolean isFav = favoriteManager.isFavorite(location);
		if (isFav)
			aq.id(R.id.favstar).visible();
		else
			aq.id(R.id.favstar).gone();
		
		// The analytics tag joins the fragment tag and the title with no separator between them.
		CommonUtils.hitAnalytics(((MyApplication)getSherlockActivity().getApplication()), FragmentTag.concat(item.getTitle()));

		return renderProfileView(view, item);
	}

	/**
	 * Runs before onCreateView, so favoriteManager is ready when the star state is read there.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// init localstorage
		favoriteManager = FavoriteManager.newInstance(activity);
	}

	/**
	 * Shows or hides favorite start icon. Also calls invalidate to update the
	 * menu.
	 */
	public void setFavStart(boolean isFavorite) {

		// Depends on aq from onCreateView, so calling this before the view is created fails.
		if (isFavorite)
			aq.id(R.id.favstar).visible();
		else
			aq.id(R.id.favstar).gone();

		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Render View of Profile Fragment
	 * 
	 * @param view
	 * @param item
	 * @return
	 */
	private View renderProfileView(View view, final CTLocation item) {
		// renderAddressblock returns null when neither a street nor both zip and city are known,
		// and the block is then hidden.
		String addr = this.renderAddressblock(item);

		if (addr != null)
			aq.id(R.id.addressBlock).text(addr);
		else
			aq.id(R.id.addressBlock).gone();

		// Empty strings count as missing, so a location without phone or e-mail hides that line;
		// the click listeners below are still attached to the hidden views.
		if (item.getPhone() != null && !item.getPhone().isEmpty())
			aq.id(R.id.contactBlockPhone).text(item.getPhone()).visible();
		else
			aq.id(R.id.contactBlockPhone).text("").gone();

		if (item.getEmail() != null && !item.getEmail().isEmpty())
			aq.id(R.id.contactBlockEmail).text(item.getEmail()).visible();
		else
			aq.id(R.id.contactBlockEmail).text("").gone();

		// Klickbindung bei Telefonnummern und Email Adressen registrieren
		aq.id(R.id.contactBlockEmail).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_SEND with EXTRA_EMAIL pre-fills the single recipient, and the chooser
				// lets the user pick an app that accepts the type.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { item.getEmail() });
				startActivity(Intent.createChooser(emailIntent,
						"E-Mail senden mit"));
			}
		});

		aq.id(R.id.contactBlockPhone).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slashes, dashes, plus signs and spaces are stripped before dialing, so +49
				// 351/123-45 becomes tel:4935112345, dropping the leading plus as well.
				String toDialFor = "tel:"
						+ item.getPhone().trim().replace("/", "")
								.replace("-", "").replace("+", "")
								.replace(" ", "");
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(toDialFor));
				startActivity(intent);
			}
		});

		// Title Block
		String title = item.getFullTitle();
		if (title != null)
			aq.id(R.id.locationTitle).text(title);
		else
			aq.id(R.id.locationTitle).gone();

		// Image Block
		final String imageurl = item.getImage();
		// The remote image is requested only when online or already cached, with memory and file
		// caching on, no target width and the default location icon as fallback; otherwise the
		// default icon is set straight away.
		if ((imageurl != null && !imageurl.isEmpty())
				&& (CommonUtils.isOnline(getActivity()
						.getApplicationContext()) || aq
						.getCachedImage(imageurl) != null))
			aq.id(R.id.locationImage).image(imageurl, true, true, 0,
					R.drawable.ic_location_default);
		else
			aq.id(R.id.locationImage).image(
					aq.getCachedImage(R.drawable.ic_location_default));

		// Opening Times
		JSONArray times = null;
		if (item.getOpeningTimes() != null) {

			Calendar cal = Calendar.getInstance();
			byte day_output = 0;

			// Calendar beginnt mit Sonntag, die Oeffnungszeiten mit Montag
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			// Sunday (1) maps to index 6 and Monday (2) to 0, so Wednesday (4) reads index 2 of
			// the week array.
			case 1:
				day_output = 6;
				break;
			case 2:
				day_output = 0;
				break;
			case 3:
				day_output = 1;
				break;
			case 4:
				day_output = 2;
				break;
			case 5:
				day_output = 3;
				break;
			case 6:
				day_output = 4;
				break;
			case 7:
				day_output = 5;
				break;
			}

			times = item.getOpeningTimes();
			boolean isOpen = false;
			try {

				// Jetzige Uhrzeit
				JSONArray daily = (JSONArray) times.get(day_output);
				// Each day holds a list of ranges with begin and end as HH:MM; the first range
				// that contains the current time sets isOpen and ends the loop.
				for (byte i = 0; i < daily.length(); i++) {

					JSONObject range = (JSONObject) daily.get(i);

					// Hours 0 to 23 and minutes 0 to 59 fit in a byte.
					byte nowHours = (byte) cal.get(Calendar.HOUR_OF_DAY);
					byte nowMinutes = (byte) cal.get(Calendar.MINUTE);
					String from = range.getString("begin");
					String to = range.getString("end");

					// Both ends are inclusive to the minute: with begin 09:30, end 18:00 and now
					// 09:30 the begin test passes on equal hours and 30 <= 30, the end test on 18
					// > 9, so it counts as open; at 18:01 the end test fails.
					if ((Byte.parseByte(from.split(":")[0]) < nowHours)
							|| ((Byte.parseByte(from.split(":")[0]) == nowHours)
									&& (Byte.parseByte(from.split(":")[1]) <= nowMinutes))) {
						if ((Byte.parseByte(to.split(":")[0]) > nowHours)
								|| ((Byte.parseByte(to.split(":")[0]) == nowHours)
										&& (Byte.parseByte(to.split(":")[1]) >= nowMinutes))) {
							isOpen = true;
							break;
						}
					}

				}

				// Open is shown in green and closed in red; a day with no matching range reads
				// closed.
				if (isOpen) {
					aq.id(R.id.locationOpening).text(R.string.label_open_yes);
					aq.id(R.id.locationOpening).getTextView().setTextColor(Color.GREEN);
				} else {
					aq.id(R.id.locationOpening).text(R.string.label_open_no);
					aq.id(R.id.locationOpening).getTextView().setTextColor(Color.RED);
				}

			} catch (JSONException e) {
				// A missing day entry or a range without begin or end lands here and leaves the
				// label as the layout defines it.
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		} else {
			// Without opening times the open-now label is hidden entirely.
			aq.id(R.id.locationOpening).visibility(View.GONE);
		}


		// Beschreibung (View ist im Layout optional)
		if (aq.id(R.id.locationDescription).isExist()) {
			// Only a null description hides the view; an empty one is shown as empty text.
			String descr = item.getDescription();
			if (descr != null)
				aq.id(R.id.locationDescription).text(descr);
			else
				aq.id(R.id.locationDescription).gone();
		}

		// Ratingbar
		aq.id(R.id.ratingBar).rating(
				(float) item.getRatingAverage());

		// Ladenzeiten-Tabelle Rendern
		this.createTimetable(item);

		return view;
	}

	/**
	 * Generate Address-Data
	 * 
	 * @param item
	 * @return
	 */
	private String renderAddressblock(CTLocation item) {
		// Street comes first, the house number follows only after a street and unless it is "0",
		// and zip and city go on their own line or stand alone. For street Markt, number 5, zip
		// 01067 and city Dresden the result is "Markt 5\n01067 Dresden"; with no street it is
		// "01067 Dresden", and with no zip or city just "Markt 5".
		String output = null;

		if (item.getAddressStreet() != null) {
			output = "";

			output = output.concat(item.getAddressStreet());
		}

		// "0" steht fuer keine Hausnummer
		if (output != null && item.getAddressStreetNumber() != null
				&& !item.getAddressStreetNumber().equalsIgnoreCase("0"))
			output = output
					.concat(new StringBuilder(" ").append(
							item.getAddressStreetNumber()).toString());

		if (item.getAddressZip() != null && item.getAddressCity() != null)
			output = (output == null ? "" : output.concat("\n")).concat(new StringBuilder().append(
					item.getAddressZip()).append(" ").append(
					item.getAddressCity()).toString());

		return output;
	}

	/**
	 * Rendert eine Zeiten Tabelle
	 */
	private void createTimetable(CTLocation item) {

		CTLocationOpeningTimes times = null;

		// A location without opening times still gets a CTLocationOpeningTimes built from null;
		// the table is drawn only when isEmpty reports data.
		if (item.getOpeningTimes() != null) {
			times = new CTLocationOpeningTimes(item.getOpeningTimes());
		} else {
			times = new CTLocationOpeningTimes(null);
		}

		if (!times.isEmpty()){

			// A ViewStub is replaced by its layout on inflate, so a second call on the same view
			// finds no stub and the null check skips the table.
			ViewStub openingTimeTable = (ViewStub) aq.id(R.id.stub_openingTimeTable)
				.getView();
	
			if (openingTimeTable != null) {
	
				View root = openingTimeTable.inflate();
				root.setVisibility(View.VISIBLE);
				// Each weekday row gets either one closed label or one label per timeframe; rows
				// are looked up by id inside the inflated table.
				if (!times.isMondayOpen()) {
					LinearLayout monday = (LinearLayout) root
							.findViewById(R.id.timetable_monday);
					this.appendClosedTimeToRow(monday);
				} else {
					LinearLayout monday = (LinearLayout) root
							.findViewById(R.id.timetable_monday);
					this.appendTimeDataToRow(monday, times.monday);
				}
	
				if (!times.isThuesdayOpen()) {
					LinearLayout thuesday = (LinearLayout) root
							.findViewById(R.id.timetable_thuesday);
					this.appendClosedTimeToRow(thuesday);
				} else {
					LinearLayout thuesday = (LinearLayout) root
							.findViewById(R.id.timetable_thuesday);
					this.appendTimeDataToRow(thuesday, times.thuesday);
				}
	
				if (!times.isWednesdayOpen()) {
					LinearLayout wednesday = (LinearLayout) root
							.findViewById(R.id.timetable_wednesday);
					this.appendClosedTimeToRow(wednesday);
				} else {
					LinearLayout wednesday = (LinearLayout) root
							.findViewById(R.id.timetable_wednesday);
					this.appendTimeDataToRow(wednesday, times.wednesday);
				}
	
				if (!times.isThursdayOpen()) {
					LinearLayout thursday = (LinearLayout) root
							.findViewById(R.id.timetable_thursday);
					this.appendClosedTimeToRow(thursday);
				} else {
					LinearLayout thursday = (LinearLayout) root
							.findViewById(R.id.timetable_thursday);
					this.appendTimeDataToRow(thursday, times.thursday);
				}
	
				if (!times.isFridayOpen()) {
					LinearLayout friday = (LinearLayout) root
							.findViewById(R.id.timetable_friday);
					this.appendClosedTimeToRow(friday);
				} else {
					LinearLayout friday = (LinearLayout) root
							.findViewById(R.id.timetable_friday);
					this.appendTimeDataToRow(friday, times.friday);
				}
	
				if (!times.isSaturdayOpen()) {
					LinearLayout saturday = (LinearLayout) root
							.findViewById(R.id.timetable_saturday);
					this.appendClosedTimeToRow(saturday);
				} else {
					LinearLayout saturday = (LinearLayout) root
							.findViewById(R.id.timetable_saturday);
					this.appendTimeDataToRow(saturday, times.saturday);
				}
	
				if (!times.isSundayOpen()) {
					LinearLayout sunday = (LinearLayout) root
							.findViewById(R.id.timetable_sunday);
					this.appendClosedTimeToRow(sunday);
				} else {
					LinearLayout sunday = (LinearLayout) root
							.findViewById(R.id.timetable_sunday);
					this.appendTimeDataToRow(sunday, times.sunday);
				}
			}
		}
	}

	/**
	 * Append a TextView to a table row to display closed
	 */
	private void appendClosedTimeToRow(LinearLayout tr) {
		// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the LinearLayout row
		// accepts it.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);

		TextView rowValueLabel = new TextView(getSherlockActivity());
		rowValueLabel.setLayoutParams(params);
		// Padding is given in pixels, not density-independent units.
		rowValueLabel.setPadding(3, 3, 3, 3);
		rowValueLabel.setTextAppearance(getSherlockActivity(),
				android.R.style.TextAppearance_Medium);
		rowValueLabel.setText("geschlossen");
		tr.addView(rowValueLabel);
	}

	/**
	 * Append a timeframe start and end date to a table row
	 */
	private void appendTimeDataToRow(LinearLayout tr,
			ArrayList<CTLocationOpeningTimeframe> times) {

		// One label is added per timeframe, in list order; an empty list adds nothing to the row.
		ListIterator<CTLocationOpeningTimeframe> iter = times.listIterator();

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);

		while (iter.hasNext()) {

			TextView rowValueLabel = new TextView(getSherlockActivity());
			rowValueLabel.setLayoutParams(params);
			rowValueLabel.setPadding(3, 3, 3, 3);
			rowValueLabel.setTextAppearance(getSherlockActivity(),
					android.R.style.TextAppearance_Medium);
			CTLocationOpeningTimeframe frame = iter.next();

			// Missing ends print as empty text, so a frame from 10:00 with no end shows "10:00 -
			// ".
			String from;
			if (frame.from != null)
				from = frame.from;
			else
				from = "";

			String to;
			if (frame.to != null)
				to = frame.to;
			else
				to = "";

			rowValueLabel.setText(new StringBuilder(from).append(" - ").append(
					to).toString());

			tr.addView(rowValueLabel);
		}
	}
}
