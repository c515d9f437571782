/*
 * Static helpers that turn server JSON into lists of model objects. They also keep login data, a
 * session and a major-event string in private shared preferences, and turn a stored session into
 * an auth query parameter. The category helpers treat Const.cat as a table from single-bit keys to
 * names, and Const.bits as the ordered list of those bits. createCategoriesFromJSON fills both, so
 * the bitmask helpers only see categories already put there. Other helpers format and parse dates,
 * pick the better of two location fixes, scale and JPEG-encode bitmaps, decode Base64 images, read
 * phone contacts and send an analytics screen hit.
 */
package com.belrinex.saxonyswiss.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;

import com.androidquery.util.AQUtility;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTCoord;
import com.belrinex.saxonyswiss.model.CTEvent;
import com.belrinex.saxonyswiss.model.CTGallery;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.model.CTLocatonConfig;
import com.belrinex.saxonyswiss.model.CTMajorEvent;
import com.belrinex.saxonyswiss.model.CTPanorama;
import com.belrinex.saxonyswiss.model.CTPicture;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.CTTelContact;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.model.CTUserMessage;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
	/**
	 * Two minutes in milliseconds: the age gap past which isBetterLocation decides on time alone,
	 * before accuracy is weighed.
	 */
	private static final int TWO_MINUTES = 120000;

	/**
	 * Builds yyyy-MM-dd by hand in the default time zone, zero-padding day and month; e.g. 5 March
	 * 2021 gives day 5 -> "05", MONTH 2 -> 2+1 -> "03", so "2021-03-05".
	 */
	public static String getDateAsString(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		String _day;
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			_day = "0" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		} else {
			_day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		}
		String _month;
		// Calendar months count from 0, so the test is against 9 (October) and one is added before
		// printing.
		if (cal.get(Calendar.MONTH) < 9) {
			_month = "0" + String.valueOf((cal.get(Calendar.MONTH) + 1));
		} else {
			_month = String.valueOf((cal.get(Calendar.MONTH) + 1));
		}
		String _year = String.valueOf(cal.get(Calendar.YEAR));

		return _year + "-" + _month + "-" + _day;
	}

	/**
	 * The week number follows the default locale's first-day-of-week and first-week rules, so the
	 * same date can give different numbers on differently configured devices.
	 */
	public static String getDateAsWeekNumber(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
	}

	/**
	 * True only when there is an active network and it reports connected; getActiveNetworkInfo
	 * returns null when no network is up, which counts as offline.
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static String optString(JSONObject object, String key) {
		// optString turns a JSON null into the text "null"; that and a missing key both end as a
		// Java null.
		String value = object.optString(key, null);
		if (value != null && value.contentEquals("null")) {
			value = null;
		}
		return value;
	}

	/**
	 * Reads from its own preferences file, separate from the settings file used below; an empty
	 * string means no hash has been written.
	 */
	public static String readHash(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("hash",
				Context.MODE_PRIVATE);
		return settings.getString("val", "");
	}

	/**
	 * commit writes synchronously, and its return value tells whether the value reached storage.
	 */
	public static boolean writeHash(String hash, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("hash",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("val", hash);
		return prefEdit.commit();
	}

	/**
	 * Each list builder below returns an empty list for a null array, and otherwise one model per
	 * element, in array order. optJSONObject yields null for an element that is not an object, and
	 * that null is passed straight to the model constructor.
	 */
	public static ArrayList<CTTour> createTourListFromJSON(JSONArray json) {
		ArrayList<CTTour> list = new ArrayList<CTTour>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTTour tour = new CTTour(json.optJSONObject(i));
			list.add(tour);
		}

		return list;
	}

	public static ArrayList<CTCoord> createCoordsListFromJSON(JSONArray json) {
		ArrayList<CTCoord> list = new ArrayList<CTCoord>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTCoord coord = new CTCoord(json.optJSONObject(i));
			list.add(coord);
		}

		return list;
	}

	public static ArrayList<CTUserMessage> createCTUserMessagesListFromJSON(
			JSONArray json) {
		ArrayList<CTUserMessage> list = new ArrayList<CTUserMessage>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTUserMessage message = new CTUserMessage(json.optJSONObject(i));
			list.add(message);
		}

		return list;
	}

	/**
	 * Returns null when the array is null or the index holds no object (out of range or not an
	 * object); otherwise returns the config built from that element.
	 */
	public static CTLocatonConfig createLocationConfigFromArray(JSONArray json,
			int index) {
		if (json == null) {
			return null;
		}
		JSONObject obj = json.optJSONObject(index);
		if (obj == null) {
			return null;
		}

		return new CTLocatonConfig(obj);
	}

	public static ArrayList<CTLocation> createLocationListFromJSON(
			JSONArray json) {
		ArrayList<CTLocation> list = new ArrayList<CTLocation>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTLocation location = new CTLocation(json.optJSONObject(i));
			list.add(location);
		}

		return list;
	}

	public static ArrayList<CTEvent> createEventListFromJSON(JSONArray json) {
		ArrayList<CTEvent> list = new ArrayList<CTEvent>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTEvent event = new CTEvent(json.optJSONObject(i));
			list.add(event);
		}

		return list;
	}

	public static ArrayList<CTUser> createUserListFromJSON(JSONArray json) {
		ArrayList<CTUser> list = new ArrayList<CTUser>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTUser user = new CTUser(json.optJSONObject(i));
			list.add(user);
		}

		return list;
	}

	public static ArrayList<CTTelContact> createTelContactListFromJSON(
			JSONArray json) {
		ArrayList<CTTelContact> list = new ArrayList<CTTelContact>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTTelContact contact = new CTTelContact(json.optJSONObject(i));
			list.add(contact);
		}

		return list;
	}

	/**
	 * Unlike createUserListFromJSON, keeps only users whose isWriteToMe is true, so the list can
	 * be shorter than the array.
	 */
	public static ArrayList<CTUser> createCTUserFriendListFromJSON(
			JSONArray json) {
		ArrayList<CTUser> list = new ArrayList<CTUser>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTUser user = new CTUser(json.optJSONObject(i));
			if (user.isWriteToMe()) {
				list.add(user);
			}
		}

		return list;
	}

	/**
	 * Gives null both for a null object and for a parsed event whose id is not positive, so
	 * callers never receive an event without an id.
	 */
	public static CTMajorEvent createMajorEventFromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		CTMajorEvent mj = new CTMajorEvent(json);
		if (mj.getId() > 0) {
			return mj;
		} else {
			return null;
		}
	}

	public static ArrayList<CTGallery> createGalleriesFromArray(JSONArray json) {
		ArrayList<CTGallery> list = new ArrayList<CTGallery>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTGallery gallery = new CTGallery(json.optJSONObject(i));
			list.add(gallery);
		}
		return list;
	}

	public static ArrayList<CTPicture> createPicturesFromArray(JSONArray json) {
		ArrayList<CTPicture> list = new ArrayList<CTPicture>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTPicture picture = new CTPicture(json.optJSONObject(i));
			list.add(picture);
		}
		return list;
	}

	/**
	 * Same null rules as createLocationConfigFromArray: a null array or a non-object at index
	 * gives null.
	 */
	public static CTGallery createGalleryFromArray(JSONArray jsonArray,
			int index) {
		if (jsonArray == null) {
			return null;
		}
		JSONObject obj = jsonArray.optJSONObject(index);
		if (obj == null) {
			return null;
		}

		return new CTGallery(obj);
	}

	public static ArrayList<CTPanorama> createPanoramasFromArray(JSONArray json) {
		ArrayList<CTPanorama> list = new ArrayList<CTPanorama>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTPanorama panorama = new CTPanorama(json.optJSONObject(i));
			list.add(panorama);
		}
		return list;
	}

	/**
	 * Builds the same list as createTourListFromJSON.
	 */
	public static ArrayList<CTTour> createToursFromArray(JSONArray json) {
		ArrayList<CTTour> list = new ArrayList<CTTour>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTTour tour = new CTTour(json.optJSONObject(i));
			list.add(tour);
		}

		return list;
	}

	public static ArrayList<CTLocationMessage> createLocationMessageListFromJSON(
			JSONArray json) {
		ArrayList<CTLocationMessage> list = new ArrayList<CTLocationMessage>();
		if (json == null) {
			return list;
		}
		for (int i = 0; i < json.length(); i++) {
			CTLocationMessage locationmessage = new CTLocationMessage(
					json.optJSONObject(i));
			list.add(locationmessage);
		}
		return list;
	}

	public static String getNameOfYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return String.valueOf(cal.get(Calendar.YEAR));
	}

	/**
	 * German month name plus the year; e.g. MONTH 2 of 2021 gives "März 2021". A month outside
	 * 0..11 leaves the name empty, so the result then starts with a space.
	 */
	public static String getNameOfMonth(Calendar cal) {
		String monat = "";
		String year = String.valueOf(cal.get(Calendar.YEAR));
		switch (cal.get(Calendar.MONTH)) {
		case 0:
			monat = "Januar";
			break;
		case 1:
			monat = "Februar";
			break;
		case 2:
			monat = "M\u00e4rz";
			break;
		case 3:
			monat = "April";
			break;
		case 4:
			monat = "Mai";
			break;
		case 5:
			monat = "Juni";
			break;
		case 6:
			monat = "Juli";
			break;
		case 7:
			monat = "August";
			break;
		case 8:
			monat = "September";
			break;
		case 9:
			monat = "Oktober";
			break;
		case 10:
			monat = "November";
			break;
		case 11:
			monat = "Dezember";
			break;
		default:
			break;
		}
		return monat + " " + year;
	}

	/**
	 * ORs every key of Const.cat; with keys 1, 2 and 4 present the mask is 7. An empty table gives
	 * 0.
	 */
	public static int getBitMaskFullEnabledCategories() {
		int allCatBits = 0;
		for (int i = 0; i < Const.cat.size(); i++)
			allCatBits |= Const.cat.keyAt(i);
		return allCatBits;
	}

	/**
	 * Looks up the bit for a name ignoring case, taking the first match; an unknown name yields
	 * false whatever the mask holds.
	 */
	public static boolean isCategorieEnabled(String categoriename, int bitmask) {
		int cat = -1;
		for (int i = 0; i < Const.cat.size(); i++) {
			if (Const.cat.valueAt(i).equalsIgnoreCase(categoriename)) {
				cat = Const.cat.keyAt(i);
				break;
			}
		}
		if (cat < 0) {
			return false;
		}
		return (bitmask & cat) != 0;
	}

	/**
	 * Returns -1 for an unknown name instead of the unchanged mask, so callers have to check
	 * before storing the result; -1 has every bit set.
	 */
	public static int enableCategorie(String categoriename, int bitmask) {
		int cat = -1;
		for (int i = 0; i < Const.cat.size(); i++) {
			if (Const.cat.valueAt(i).equalsIgnoreCase(categoriename)) {
				cat = Const.cat.keyAt(i);
				break;
			}
		}
		if (cat < 0) {
			return -1;
		}
		return bitmask | cat;
	}

	/**
	 * Clears the named bit; e.g. mask 7 with bit 2 gives 7 & ~2 = 5. An unknown name returns -1,
	 * as in enableCategorie.
	 */
	public static int disableCategorie(String categoriename, int bitmask) {
		int cat = -1;
		for (int i = 0; i < Const.cat.size(); i++) {
			if (Const.cat.valueAt(i).equalsIgnoreCase(categoriename)) {
				cat = Const.cat.keyAt(i);
				break;
			}
		}
		if (cat < 0) {
			return -1;
		}
		return bitmask & (~cat);
	}

	/**
	 * Walks Const.bits in order and keeps the bits that are set in the mask; e.g. bits {1, 2, 4}
	 * with mask 5 give [1, 4]. Slots holding 0 never match.
	 */
	public static ArrayList<Integer> getCategoryBits(int bitmask) {
		ArrayList<Integer> enabledCats = new ArrayList<Integer>();
		int b;
		for (int i = 0; i < Const.bits.length; i++) {
			b = Const.bits[i];
			if ((bitmask & b) != 0) {
				enabledCats.add(b);
			}
		}
		return enabledCats;
	}

	/**
	 * Maps a single category bit to its map marker drawable; any other value, including a combined
	 * mask or a bit above 2048, gets the managed marker.
	 */
	public static int getMarkerForCategorie(int value) {
		switch (value) {
		case 1:
			return R.drawable.ic_marker_sport;
		case 2:
			return R.drawable.ic_marker_food;
		case 4:
			return R.drawable.ic_marker_hobby;
		case 8:
			return R.drawable.ic_marker_sience;
		case 16:
			return R.drawable.ic_marker_events;
		case 32:
			return R.drawable.ic_marker_health;
		case 64:
			return R.drawable.ic_marker_holiday;
		case 128:
			return R.drawable.ic_marker_nightlife;
		case 256:
			return R.drawable.ic_marker_service;
		case 512:
			return R.drawable.ic_marker_shopping;
		case 1024:
			return R.drawable.ic_marker_transport;
		case 2048:
			return R.drawable.ic_marker_other_stuff;
		default:
			return R.drawable.ic_marker_managed;
		}
	}

	/**
	 * The logged number is the stored length times two, with an empty string used for the log when
	 * nothing is stored; the return is null in that case.
	 */
	public static String readMajorEventData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);
		System.out.println("majoreventlength:"
				+ (settings.getString("majorevent", "").length()) * 2);
		return settings.getString("majorevent", null);
	}

	/**
	 * Uses the same preferences file as the login and session data; commit is synchronous and its
	 * result is dropped.
	 */
	public static void writeMajorEventData(Context context, String obj) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("majorevent", obj);
		prefEdit.commit();
	}

	public static void saveCTLoginDatas(Context context, String username,
			String password) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("cyberticker_username", username);
		prefEdit.putString("cyberticker_password", password);
		prefEdit.commit();
	}

	/**
	 * Putting null for a key removes it from the preferences, so restoreCTSession afterwards finds
	 * no session.
	 */
	public static void clearCTSession(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("cyberticker_session", null);
		prefEdit.commit();
	}

	/**
	 * Stores the session as its raw JSON text so that restoreCTSession can rebuild it with new
	 * JSONObject; ctSession must not be null.
	 */
	public static void saveCTSession(Context context, CTSession ctSession) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("cyberticker_session", ctSession.getRawJSON());
		prefEdit.commit();
	}

	/**
	 * Returns a session only when the stored text parses as JSON and yields a non-null id; a null
	 * context gives null.
	 */
	public static CTSession restoreCTSession(Context context) {
		if (context == null) {
			return null;
		}
		CTSession ctSession = null;
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);

		String _sessionplain = settings
				.getString("cyberticker_session", null);
		if (_sessionplain != null) {
			try {
				ctSession = new CTSession(new JSONObject(_sessionplain));
			} catch (JSONException e) {

				// Unparsable text is removed so later calls do not try it again.
				SharedPreferences.Editor prefEdit = settings.edit();
				prefEdit.putString("cyberticker_session", null);
				prefEdit.commit();
				ctSession = null;
			}
		} else {
			return null;

		}
		if (ctSession == null) {
			return null;
		}

		if (ctSession.getId() == null) {
			return null;
		}
		return ctSession;
	}

	/**
	 * Appends "&auth=", the MD5 hex of the fixed text "AUTHENTICATE", an underscore and the
	 * session id. The leading '&' assumes url already carries a query string. Without a valid
	 * session the url is returned unchanged.
	 */
	public static String appendAuth(String url, CTSession ctSession) {
		if (isSessionValid(ctSession)) {
			String auth = CommonUtils.md5("AUTHENTICATE") + "_"
					+ ctSession.getId();
			url += "&auth=" + auth;
		}
		return url;
	}

	public static void clearCTLoginDatas(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings-saxony-switzerland", Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putString("cyberticker_username", null);
		prefEdit.putString("cyberticker_password", null);
		prefEdit.commit();
	}

	/**
	 * A session counts as valid when it is non-null and has a non-null id.
	 */
	public static boolean isSessionValid(CTSession ctSession) {
		if (ctSession == null) {
			return false;
		}
		return ctSession.getId() != null;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. Null or empty input, or any
	 * exception while hashing, gives null.
	 */
	public static final String md5(final String msg) {
		String result = null;

		if (msg != null && msg.length() != 0) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] msgBytes = msg.getBytes("utf-8");
				digest.update(msgBytes, 0, msgBytes.length);
				result = convertToHex(digest.digest());
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first; e.g. byte 0xA3 gives "a3". Null
	 * or empty input gives null rather than "".
	 */
	public static final String convertToHex(byte[] data) {
		if (data == null || data.length == 0)
			return null;

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// A negative byte is sign-extended before >>>, so the mask with 0x0F is what keeps
			// only the high nibble; for 0xA3 (-93) it yields 10.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// Runs exactly twice: two_halfs is tested as 0 and then 1. The first pass prints the
			// high nibble, and the low nibble set at the end of that pass is printed second.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));

				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}

		return buf.toString();
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			AQUtility.debug("currentBestLocation is null");
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// timeDelta is in milliseconds; e.g. a new fix 150000 ms after the old one is
		// significantly newer and wins before accuracy is compared.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			AQUtility.debug("Location is isSignificantlyNewer");
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			AQUtility.debug("Location is isSignificantlyOlder");
			return false;
		}

		// Check whether the new location fix is more or less accurate
		AQUtility.debug("Location is Accu" + location.getAccuracy());
		AQUtility.debug("currentBestLocation is Accu"
				+ currentBestLocation.getAccuracy());
		// Accuracy is a radius in meters, so smaller is better. The difference is truncated to
		// int, so a gain under one meter becomes 0 and counts as less accurate.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		AQUtility.debug("accuracyDelta is" + accuracyDelta);
		// Equal accuracy counts as less accurate, so with equal radii a newer fix wins only
		// through the same-provider branch.
		boolean isLessAccurate = accuracyDelta >= 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A newer fix from the same provider may be up to 200 meters worse and still win.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			// A more accurate fix wins even when it is up to two minutes older than the current
			// one.
			AQUtility.debug("Location is isMoreAccurate");
			return true;
		} else if (isNewer && !isLessAccurate) {
			AQUtility.debug("Location is isNewer && !isLessAccurate");
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			AQUtility
					.debug("Location is isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same; a null and a non-null provider do not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone, e.g. "2021-03-05 14:30:00". Null or
	 * unparsable text gives null. A new formatter per call means no SimpleDateFormat, which is not
	 * thread-safe, is shared.
	 */
	@SuppressLint("SimpleDateFormat")
	public static final Date StringToDate(final String strDate) {
		if (strDate == null) {
			return null;
		}
		Date date = null;
		DateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = d.parse(strDate);
		} catch (ParseException e) {
			return date;
		}
		return date;

	}

	/**
	 * Scales so that the longer side is 300 pixels.
	 */
	public static ByteArrayOutputStream CompressBitmap(Bitmap b) {
		return _compressBitmap(b, 300.0f);
	}

	public static ByteArrayOutputStream CompressBitmap(Bitmap b, float size) {
		return _compressBitmap(b, size);
	}

	/**
	 * Scales so that the longer side equals size, keeping the aspect ratio, then JPEG-encodes at
	 * quality 85. E.g. 1200x800 with size 300 gives ratio 0.25 and 300x200. Images smaller than
	 * size are scaled up, and a size below 1 falls back to 300. Returns null when compression
	 * fails.
	 */
	private static ByteArrayOutputStream _compressBitmap(Bitmap b, float size) {
		ByteArrayOutputStream s = null;
		if (size < 1) {
			return _compressBitmap(b, 300.0f);
		}

		int width = b.getWidth();
		int height = b.getHeight();

		float ratio_bitmap = 1;
		// Square images take the height branch, which gives the same ratio.
		if (width > height) {
			ratio_bitmap = size / width;
		} else {
			ratio_bitmap = size / height;
		}

		int bounding_height = Math.round(height * ratio_bitmap);
		int bounding_width = Math.round(width * ratio_bitmap);

		Bitmap resized_bitmap = Bitmap.createScaledBitmap(b, bounding_width,
				bounding_height, true);
		// The input is recycled whenever a new bitmap was made, so callers must not draw or reuse
		// it afterwards; if createScaledBitmap returns the same object, it is kept.
		if (resized_bitmap != b) {
			b.recycle();
		}
		s = new ByteArrayOutputStream();
		if (resized_bitmap.compress(Bitmap.CompressFormat.JPEG, 85, s)) {
			return s;
		} else {
			return null;
		}
	}

	/**
	 * Decodes Base64 text into a Bitmap. Null input, invalid Base64 or bytes BitmapFactory cannot
	 * read all give null.
	 */
	public static Bitmap RestoreCapturedImage(String base64image) {
		Bitmap out = null;
		byte[] imagesdata = null;
		if (base64image != null) {
			try {
				imagesdata = android.util.Base64.decode(base64image,
						android.util.Base64.DEFAULT);
			} catch (IllegalArgumentException ieg) {
				imagesdata = null;
			}
			if (imagesdata != null) {
				out = BitmapFactory.decodeByteArray(imagesdata, 0,
						imagesdata.length);
			}
		}
		return out;
	}

	/**
	 * Sets the screen name on the app tracker before sending, so the view hit is recorded under
	 * that screen.
	 */
	public static void hitAnalytics(MyApplication application, String screen) {
		Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName(screen);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Yields one CTTelContact per phone number, so a contact with two numbers gives two entries
	 * sharing its display name. Querying the contacts provider needs the contacts read permission.
	 */
	public static ArrayList<CTTelContact> collectPhoneContacts(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
		ArrayList<CTTelContact> phones = new ArrayList<CTTelContact>();
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// HAS_PHONE_NUMBER is read as text and parsed; contacts with 0 are skipped without
				// the second query.
				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					// Runs a second cursor over phone rows for this contact, passing the id as a
					// selection argument.
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { id }, null);
					while (pCur.moveToNext()) {
						String phoneNo = pCur
								.getString(pCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phones.add(new CTTelContact(name, phoneNo));
					}
					pCur.close();
				}
			}
			cur.close();
			return phones;
		} else {
			cur.close();
			return phones;
		}
	}

	/**
	 * Reads only the keys "1", "2", "4" … up to 2^(n-1), where n is the object's key count. A
	 * missing key leaves its slot in Const.bits at 0. Names get spaces around '&', e.g.
	 * "Food&Drink" becomes "Food & Drink". Const.bits is replaced, while Const.cat is only added
	 * to.
	 */
	public static void createCategoriesFromJSON(JSONObject jsonObject) {
		int bitmask = 1;
		int[] bits = new int[jsonObject.length()];
		for (int i = 1; i <= jsonObject.length(); i++) {
			if (jsonObject.optString(String.valueOf(bitmask), null) != null) {
				bits[i - 1] = bitmask;
				Const.cat.put(bitmask, jsonObject.optString(
						String.valueOf(bitmask)).replace("&", " & "));
			}
			// Doubles the key each pass: 1, 2, 4, 8 …
			bitmask <<= 1;
		}
		Const.bits = bits;
		System.out.println("cats:" + jsonObject.length());
	}
}
