/*
 * Shows the signed-in user's messages in a list and lets the user open one or start a new message.
 * Attaching the fragment creates the list adapter and the AQuery helper, then sends the message
 * request. Its callback turns the JSON array into CTUserMessage objects, keeps them in the
 * usermessages field and hands them to the adapter. A tap marks a message read, requests its full
 * data and asks MainActivity to show it; the add-message menu item fetches the friend list and
 * passes it to MainActivity for choosing a recipient. Each request adds session credentials only
 * when the stored session is valid.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.adapter.UserMessageListAdapter;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.model.CTUserMessage;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessagesListFragment extends SherlockListFragment {

	/**
	 * Static, so it can be read without an instance; newInstance also stores it in the arguments
	 * under the key FragmentTag.
	 */
	public static String FragmentTag = "UserMessagesListFragment";
	private UserMessageListAdapter adapter;
	AQuery aq;

	/**
	 * Written by cbUserMessages and read by onCreate; it stays null until a message response has
	 * been parsed.
	 */
	private ArrayList<CTUserMessage> usermessages;

	public static UserMessagesListFragment newInstance() {
		UserMessagesListFragment f = new UserMessagesListFragment();
		Bundle b = new Bundle();
		b.putString("FragmentTag", FragmentTag);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// onAttach runs before onCreate, so the adapter already exists here and the list is bound
		// to it.
		setListAdapter(adapter);

		if (adapter != null) {
			adapter.setUserMessages(usermessages);
		}

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		adapter = new UserMessageListAdapter(activity);
		aq = new AQuery(activity);

		// Sends the request as soon as aq exists; the reply can arrive after the view is built or
		// after detaching, which cbUserMessages checks for.
		getUserMessages();

	}

	@Override
	public void onResume() {
		super.onResume();

		// The session is read again on every resume, so logging in or out elsewhere takes effect
		// when the user comes back to this screen.
		CTSession ctsession = CommonUtils.restoreCTSession(getSherlockActivity()
				.getApplicationContext());
		boolean session_valid = CommonUtils.isSessionValid(ctsession);

		// Without a valid session the menu is hidden and any loaded messages are cleared, leaving
		// only the not-logged-in notice.
		if (session_valid == false) {
			setMenuVisibility(false);
			adapter.setUserMessages(new ArrayList<CTUserMessage>());

			aq.id(R.id.tv_usermessages).text(R.string.not_logged_in_user_messages);
		} else {
			setMenuVisibility(true);
			// The empty-list notice is set only when the adapter holds no items at the moment of
			// resuming.
			if (adapter.getCount() == 0) {
				aq.id(R.id.tv_usermessages).text(
						getResources().getString(R.string.no_usermessages_in_list));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Sets the action bar title and subtitle each time the view is built; the layout is
		// inflated without attaching, as the fragment manager adds it to the container.
		String title = (String) getText(R.string.label_navi_usermessages);
		String subtitle = (String) getText(R.string.app_name);

		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

		return inflater.inflate(R.layout.fragment_usermessagelist, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The item is looked up by row id; it is marked read locally and the adapter refreshed so
		// the row redraws at once, before the full message is requested and the dialog shown.
		CTUserMessage usermessage = adapter.getUserMessageItem(id);
		usermessage.setRead(true);
		adapter.notifyDataSetChanged();

		getUserMessage(usermessage.getId(), usermessage.getSender());
		showUserMessageDialog(usermessage);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.user_message, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AQUtility.debug("Menu", item);

		// Only menu_add_message starts any work, yet true is returned for every item, so each
		// selection counts as handled.
		switch (item.getItemId()) {
			case R.id.menu_add_message:

				getUserFriends();
				break;
		}

		return true;
	}

	private void showUserMessageDialog(CTUserMessage usermessage) {

		// The dialog is shown by MainActivity; when the fragment is detached or hosted by another
		// activity, nothing appears.
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showUserMessageDialog(usermessage);
		}

	}

	/**
	 * Requests with limit 200 and offset 0; appendAuth is applied only for a valid session,
	 * otherwise the request is sent without credentials.
	 */
	public void getUserMessages() {
		String url = "https://www.service-host.example/service/service.php"
				+ "?cmd=getUserMessages&output=json&deviceType=android&limit=200&offset=0";

		CTSession ctsession = CommonUtils.restoreCTSession(getSherlockActivity());
		if (CommonUtils.isSessionValid(ctsession)) {
			url = CommonUtils.appendAuth(url, ctsession);
		}

		aq.ajax(url, JSONObject.class, cbUserMessages);

	}

	public void getUserFriends() {
		String url = "https://www.service-host.example/service/service.php"
				+ "?cmd=getUserFriendlist&output=json&deviceType=android&limit=200&offset=0";

		CTSession ctsession = CommonUtils.restoreCTSession(getSherlockActivity());
		if (CommonUtils.isSessionValid(ctsession)) {
			url = CommonUtils.appendAuth(url, ctsession);
		}

		aq.ajax(url, JSONObject.class, cbUserFriends);

	}

	/**
	 * Requests the full data for one message by its id, with the reply going to cbUserMessage.
	 */
	public void getUserMessage(int messageId, int userId) {

		String url = "https://www.service-host.example/service/service.php" + "?cmd=getItemData&output=json&itemId="
				+ String.valueOf(messageId) + "&itemType=usermessage&dataComplexity=full";

		CTSession ctsession = CommonUtils.restoreCTSession(getSherlockActivity());
		if (CommonUtils.isSessionValid(ctsession)) {
			url = CommonUtils.appendAuth(url, ctsession);
		}

		aq.ajax(url, JSONObject.class, cbUserMessage);

	}

	private final AjaxCallback<JSONObject> cbUserFriends = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// The request can finish after the fragment has left its activity; returning early
			// keeps the toasts below from using a null activity.
			if (getActivity() == null) {
				return;
			}

			// Checks run in order and each failure shows one toast and stops: network error, any
			// HTTP code other than 200, an AQuery error, no JSON, then a success field other than
			// 1. For example, a reply with success 0 and a message field shows that message.
			if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
				String message = "Bitte überprüfe die Netzwerkverbindung";
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();
				return;
			} else if (status.getCode() != 200) {
				String message = "Serverfehler. Möglicherweise ein Netzwerkproblem?";

				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();
				return;
			} else if (status.getError() != null) {
				String message = status.getMessage();
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();

				return;
			} else if (json == null) {
				String message = "Keine Daten empfangen";
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();

				return;
			} else if (!(json instanceof JSONObject)) {
				String message = "Keine gültigen Daten empfangen";
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();

				return;
			} else if (!(json.optInt("success", 0) == 1)) {
				// The key messsage is tried first, then message, then a fixed fallback text.
				String message = json.optString("messsage",
						json.optString("message", "Es ist ein Fehler aufgetreten."));
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();

				return;
			}

			JSONArray array;
			// Success is checked again through ResponseResultArray before its array is read.
			ResponseResultArray response = new ResponseResultArray(json);
			if (!response.isSuccess()) {
				String message = json.optString("messsage", "Daten können nicht gelesen werden");
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT).show();
				return;
			} else {
				array = response.getArray();
			}

			ArrayList<CTUser> userfriends = null;

			System.out.println("json:" + json.toString());

			if (array != null) {
				userfriends = CommonUtils.createCTUserFriendListFromJSON(array);
				AQUtility.debug("userfriend", userfriends);
			}


			// userfriends is null when the response carried no array or when the parser returned
			// null; in both cases no selection dialog opens.
			if (userfriends == null) {
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"Du hast noch keine Freunde. Du kannst keine Nachrichten schreiben.",
						Toast.LENGTH_SHORT).show();
				return;
			}

			showFriendSelectionDialog(userfriends);
			return;
		}
	};

	private final AjaxCallback<JSONObject> cbUserMessage = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
		}
	};

	private final AjaxCallback<JSONObject> cbUserMessages = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// Only a non-null JSON reply is handled; a failure without JSON shows nothing, and an
			// unsuccessful response shows its message as a toast.
			if (getActivity() == null) {
				return;
			}

			if (json != null) {
				ResponseResultArray response = new ResponseResultArray(json);
				if (response.isSuccess()) {
					JSONArray jsonmessages = response.getArray();
					if (jsonmessages != null) {
						// The parsed list is also kept in the field, so onCreate can pass it to
						// the adapter as well.
						usermessages = CommonUtils.createCTUserMessagesListFromJSON(jsonmessages);

						if (adapter != null) {
							adapter.setUserMessages(usermessages);
						}

					}
				} else {

					Toast.makeText(getSherlockActivity().getApplicationContext(),
							response.getMessage(), Toast.LENGTH_SHORT).show();

				}
			}

		}
	};

	private void showFriendSelectionDialog(ArrayList<CTUser> friends) {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity mainactivity = (MainActivity) getActivity();
			mainactivity.showFriendSelectionDialog(friends);
		}

	}
}
