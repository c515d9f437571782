/*
 * Ties together the prompt about sending contacts, the upload of the phone contacts and the map
 * markers. onCreate asks only while the stored flag is true or absent, and passes the answer to
 * the host activity through SendMyContactDataListener; the flag itself changes only in
 * disableSendContactData and sendContactData. The callback from sendContactData passes the
 * returned users to showContacts, which replaces the contacts list that onInfoWindowClick
 * searches.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.interfaces.SendMyContactDataListener;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.CTTelContact;
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map of the user's phone contacts that are community users. On opening it asks whether to send the
 * contacts, unless a no is kept in the preferences. With the user's yes the contacts are sent to the
 * service, and those it knows are shown as markers whose info window opens the user's profile.
 */
public class NearUsersMapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener {

	/**
	 * Also stored by newInstance in the arguments under the key FragmentTag.
	 */
	public static String FragmentTag = "NearUsersMapFragment";

	// preference that records the user's answer to sending the contacts
	public static final String PREF_SEND_CONTACT_DATA = "sendContactData";

	/**
	 * Contacts now on the map with their markers; it starts empty, so an info window click before
	 * the first reply finds nothing.
	 */
	private ArrayList<CTTelContact> contacts = new ArrayList<CTTelContact>();

	public static NearUsersMapFragment newInstance() {
		NearUsersMapFragment fragment = new NearUsersMapFragment();
		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key counts as true, so the question appears on every opening until false is
		// stored. The cast throws ClassCastException if the host activity does not implement the
		// listener.
		if (getPreferences().getBoolean(PREF_SEND_CONTACT_DATA, true)) {
			final SendMyContactDataListener listener = (SendMyContactDataListener) getActivity();
			new AlertDialog.Builder(getActivity()).setMessage(R.string.send_contact_data_question)
					.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							listener.onSendContactDataYes();
						}
					}).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							listener.onSendContactDataNo();
						}
					}).show();
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Finds the contact whose marker equals the clicked one and opens a profile built from
		// that contact's raw JSON.
		for (CTTelContact contact : contacts) {
			if (marker.equals(contact.getMarker())) {
				UserProfileDialogFragment.newInstance(new CTUser(contact.getRawJSON())).show(getFragmentManager(),
						UserProfileDialogFragment.FragmentTag);
				break;
			}
		}
	}

	public void disableSendContactData() {
		getPreferences().edit().putBoolean(PREF_SEND_CONTACT_DATA, false).commit();
	}

	public void sendContactData() {
		// Removing the key, rather than storing true, returns the flag to its default of true, so
		// the question is still asked on later openings.
		getPreferences().edit().remove(PREF_SEND_CONTACT_DATA).commit();

		// This local list holds the phone's contacts only for the upload; the field is replaced
		// later with the server's reply.
		ArrayList<CTTelContact> contacts = CommonUtils.collectPhoneContacts(getActivity());
		JSONObject json = new JSONObject();
		JSONArray jsonContacts = new JSONArray();
		Map<String, Object> params = new HashMap<String, Object>();
		// On a JSONException the stack trace is printed and the request is still sent with
		// whatever json holds by then.
		try {
			for (CTTelContact contact : contacts) {
				jsonContacts.put(new JSONObject().put("name", contact.getName()).put("phoneNumber", contact.getPhonenumber()));
			}
			json.put("itemType", "telcontacts");
			json.put("contacts", jsonContacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("cmd", "addItem");
		params.put("itemData", json.toString());
		CTSession ctSession = CommonUtils.restoreCTSession(getActivity().getApplicationContext());
		// The auth parameter is added only for a valid session; otherwise the request is sent
		// without it.
		if (CommonUtils.isSessionValid(ctSession)) {
			params.put("auth", CommonUtils.md5("AUTHENTICATE") + "_" + ctSession.getId());
		}

		new AQuery(getActivity()).ajax("http://www.service-host.example/service/service.php", params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						// The fragment may be detached when the reply arrives, and the
						// getActivity() calls below would then fail.
						if (getActivity() == null) {
							return;
						}
						// A non-200 code or an unparsable body gives a generic server error toast;
						// a reply that is not a success shows the server's own message.
						if (status.getCode() != 200 || json == null) {
							Toast.makeText(getActivity().getApplicationContext(), "Serverfehler. M\u00f6glicherweise ein Netzwerkproblem?",
									Toast.LENGTH_SHORT).show();
							return;
						}
						ResponseResultArray response = new ResponseResultArray(json);
						if (!response.isSuccess()) {
							Toast.makeText(getActivity().getApplicationContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						showContacts(CommonUtils.createTelContactListFromJSON(response.getArray()));
					}
				});
	}

	private void showContacts(ArrayList<CTTelContact> contacts) {
		// With no map ready, nothing is drawn and the previous contacts list stays in place.
		GoogleMap map = getMap();
		if (map == null) {
			return;
		}
		// Clearing first keeps repeated sends from stacking markers; contacts whose marker options
		// are null stay in the list but get no marker.
		map.clear();
		map.setOnInfoWindowClickListener(this);
		this.contacts = contacts;
		for (CTTelContact contact : contacts) {
			if (contact.getMarkerOptions() != null) {
				contact.setMarker(map.addMarker(contact.getMarkerOptions()));
			}
		}
	}

	private SharedPreferences getPreferences() {
		// Needs an attached activity; it uses the app-wide preference file.
		return getActivity().getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
