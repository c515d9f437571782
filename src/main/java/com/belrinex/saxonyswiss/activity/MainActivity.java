/*
 * Runs the app's main screen: one content frame whose fragment is swapped in and out, a set of
 * dialog fragments, and the listener callbacks those fragments report back to. Content changes go
 * through switchContent, which tags each fragment and puts it on the back stack. Callbacks later
 * find the live fragments again by those tags and forward results to them. Network work (login,
 * adding locations, sending and deleting messages, friend requests, nearby locations) goes to one
 * JSON web service through AQuery, with an auth value built from the session that CommonUtils
 * stores. The location client is created and connected only when the near-locations fragment calls
 * onStartLocationListener. Each better fix then triggers a nearby-locations request.
 */
package com.belrinex.saxonyswiss.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapsInitializer;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.fragment.AddBlogMessageFragment;
import com.belrinex.saxonyswiss.fragment.AddLocationDialogFragment;
import com.belrinex.saxonyswiss.fragment.AddUserMessageFragment;
import com.belrinex.saxonyswiss.fragment.BlogMessageDialogFragment;
import com.belrinex.saxonyswiss.fragment.CTLoginDialogFragment;
import com.belrinex.saxonyswiss.fragment.CommunityFragment;
import com.belrinex.saxonyswiss.fragment.ConfirmDialogFragment;
import com.belrinex.saxonyswiss.fragment.FilterDialogFragment;
import com.belrinex.saxonyswiss.fragment.LocationsListFragment;
import com.belrinex.saxonyswiss.fragment.LocationsMapFragment;
import com.belrinex.saxonyswiss.fragment.NearLocationsListFragment;
import com.belrinex.saxonyswiss.fragment.NearLocationsMapFragment;
import com.belrinex.saxonyswiss.fragment.NearUsersMapFragment;
import com.belrinex.saxonyswiss.fragment.OAuthDialogFragment;
import com.belrinex.saxonyswiss.fragment.SelectFriendsDialogFragment;
import com.belrinex.saxonyswiss.fragment.SessionUpdaterFragment;
import com.belrinex.saxonyswiss.fragment.StaticWebFragment;
import com.belrinex.saxonyswiss.fragment.UserMessageDetailDialogFragment;
import com.belrinex.saxonyswiss.fragment.UserMessagesListFragment;
import com.belrinex.saxonyswiss.fragment.YesNoFriendshipQuestionDialogFragment;
import com.belrinex.saxonyswiss.interfaces.SendMyContactDataListener;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.model.CTPanorama;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.model.CTUserMessage;
import com.belrinex.saxonyswiss.model.Response;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.services.ServiceGetMajorEvent;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener interface is implemented here, so each fragment and dialog can treat the activity
 * as its callback target and needs no reference to the others.
 */
public class MainActivity extends BaseActivity implements FilterDialogFragment.FilterDialogFragmentListener,
		ConfirmDialogFragment.ConfirmDialogFragmentListener, CTLoginDialogFragment.CTLoginDialogFragmentListener,
		OAuthDialogFragment.OAuthDialogDismissFragmentListener, AddLocationDialogFragment.OnAddLocationToServiceListener,
		UserMessageDetailDialogFragment.OnUserMessageReadListener, AddUserMessageFragment.OnPrepeareUserMessageReplyListener,
		NearLocationsListFragment.OnMyLocationChangeListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, SelectFriendsDialogFragment.OnFriendsSelectedListener,
		YesNoFriendshipQuestionDialogFragment.OnFriendshipQuestionListener, SendMyContactDataListener {

	/**
	 * Intent action that onNewIntent checks to open the user message list instead of the current
	 * content.
	 */
	public static final String FLAG_ACTION_SHOW_MESSAGES = "showMessages";
	/**
	 * Fragment most recently placed in the content frame by switchContent; onKeyDown reads it to
	 * decide how the back key is handled.
	 */
	private Fragment mContent;

	/**
	 * Held statically so the static stopSpinner can dismiss the dialog without a reference to an
	 * activity.
	 */
	private static ProgressDialog spinner;
	static Menu menu;

	/**
	 * Created lazily by setUpLocationClientIfNeeded; stays null until the first
	 * onStartLocationListener call.
	 */
	private LocationClient mLocationClient;
	/**
	 * Best fix accepted so far by onLocationChanged; it is the position used for every
	 * nearby-locations request.
	 */
	private Location currentBestLocation;

	/**
	 * When false, nearby requests add filter=1; toggleUnmanagedLocations flips it and reloads.
	 */
	private boolean showUnmanaged = false;

	/**
	 * Set in the constructor, so it points to the most recently constructed MainActivity.
	 */
	private static MainActivity instance;

	public static MainActivity getInstance() {
		return instance;
	}

	public MainActivity() {
		super(R.string.app_name);
		MainActivity.instance = this;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Logs free, total and maximum heap in bytes, separated by slashes, when the system
		// reports low memory.
		Log.w("HEAP", Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() + "/"
				+ Runtime.getRuntime().maxMemory());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println(Runtime.getRuntime().maxMemory() + " Bytes");

		// The progress dialog opens before the service starts; it stays up until something calls
		// stopSpinner.
		this.startSpinner();
		startService(new Intent(MainActivity.this, ServiceGetMajorEvent.class));

		// Any result other than SUCCESS shows a matching toast and finishes the activity, because
		// the map fragments depend on maps being initialised.
		int result = MapsInitializer.initialize(this.getApplicationContext());

		switch (result) {
		case ConnectionResult.SUCCESS:
			break;
		case ConnectionResult.SERVICE_MISSING:
			Toast.makeText(this.getBaseContext(), R.string.play_missing, Toast.LENGTH_LONG).show();
			finish();
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			Toast.makeText(this.getBaseContext(), R.string.play_outdated, Toast.LENGTH_LONG).show();
			finish();
			break;
		default:
			Toast.makeText(this.getBaseContext(), R.string.playlib, Toast.LENGTH_LONG).show();
			Log.d("Google Maps Error:", String.valueOf(result));
			finish();
			break;
		}

		// Brings back the content fragment saved under the key mContent when the activity is
		// recreated.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}

		setContentView(R.layout.content_frame);

		FragmentManager fm = getSupportFragmentManager();
		// Added without a container view under the tag SessionUpdateFragment, so it takes part in
		// the lifecycle without showing anything.
		fm.beginTransaction().add(SessionUpdaterFragment.newInstance(), "SessionUpdateFragment").commit();

		if (mContent != null) {
			fm.beginTransaction().replace(R.id.content_frame, mContent).commit();
		}

		// disable touch sliding of the menu above the content
		getSlidingMenu().setTouchModeAbove(2);
		// Loads the stored session from preferences early; the later calls restore it again
		// themselves.
		CommonUtils.restoreCTSession(MainActivity.this.getApplicationContext());

		// The start info page is always pushed on top, even when a restored fragment was put back
		// above.
		switchContent(StaticWebFragment.newInstance(StaticWebFragment.WEB_STARTINFO));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an intent whose action equals FLAG_ACTION_SHOW_MESSAGES changes the content; other
		// actions are ignored.
		if (intent.getAction().contentEquals(FLAG_ACTION_SHOW_MESSAGES)) {
			UserMessagesListFragment f = UserMessagesListFragment.newInstance();
			switchContent(f);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back inside a web page that has history goes back one page and consumes the key.
		// Otherwise the default handling pops the back stack.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mContent instanceof StaticWebFragment)) {
			StaticWebFragment fragment = (StaticWebFragment) mContent;
			if (fragment.canGoBack()) {
				fragment.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends any Facebook login when the activity is destroyed, so the session does not outlive
		// the screen.
		if (CommunityFragment.isLoggedIntoFB()) {
			LoginManager.getInstance().logOut();
		}
	}

	/**
	 * Replaces the content frame with slide animations and records the transaction on the back
	 * stack, so back restores the previous fragment.
	 */
	public void switchContent(Fragment fragment) {
		// The fragment must carry arguments. Its "FragmentTag" value becomes the tag that
		// callbacks use with findFragmentByTag; a missing key gives a null tag, and later lookups
		// will not find the fragment.
		String fragmentTag = fragment.getArguments().getString("FragmentTag");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left,
				android.R.anim.slide_out_right).replace(R.id.content_frame, fragment, fragmentTag).addToBackStack(null).commit();
		// Recorded right after commit, even though the commit itself runs asynchronously.
		mContent = fragment;
		// Closes the sliding menu so the new content is visible.
		getSlidingMenu().showContent();
	}

	/**
	 * Returns to the previous content by popping the newest back stack entry, then closes the
	 * sliding menu.
	 */
	public void popContent(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		getSlidingMenu().showContent();
	}

	/**
	 * Each show method first removes any fragment tagged "dialog" before showing its own dialog
	 * under a different, specific tag.
	 */
	public void showFilterDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
		FilterDialogFragment filterDialog = FilterDialogFragment.newInstance();
		filterDialog.show(ft, "filter_dialog");
	}

	public void showUserMessageDialog(CTUserMessage message) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
		UserMessageDetailDialogFragment.newInstance(message).show(ft, "UserMessageDetailFragment");
	}

	public void showLocationBlogMessageDetailDialog(CTLocationMessage message) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
		BlogMessageDialogFragment.newInstance(message).show(ft, "BlogMessageDialogFragment");

	}

	/**
	 * Flips the managed-only filter and reloads immediately. For example, false becomes true and
	 * the next request is sent without filter=1.
	 */
	public void toggleUnmanagedLocations() {
		showUnmanaged = !showUnmanaged;
		getLocationsByCoord(currentBestLocation, showUnmanaged);
	}

	public boolean getShowUnmanaged() {
		return showUnmanaged;
	}

	public void showFriendSelectionDialog(ArrayList<CTUser> friends) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
		SelectFriendsDialogFragment.newInstance(friends).show(ft, "SelectFriendsDialogFragment");
	}

	/**
	 * Composes a new user message; passing an existing message lets the compose fragment answer
	 * it.
	 */
	public void showAddUserMessageFragment(CTUserMessage oldmessage) {
		Fragment newContent = AddUserMessageFragment.newInstance(oldmessage);
		switchContent(newContent);
	}

	public void showAddLocationDialog(Address address) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
		AddLocationDialogFragment.newInstance(address).show(ft, "AddLocationFragment");
	}

	/**
	 * A null panorama does nothing; otherwise the panorama is handed to the detail activity as the
	 * extra ctpanorama.
	 */
	public void showPanoramaDetailActivity(CTPanorama panorama) {
		if (panorama != null) {
			Intent intent = new Intent(this, PanoramaDetailActivity.class);
			intent.putExtra("ctpanorama", panorama);
			startActivity(intent);
		}
	}

	// ##################################################################################################################################
	// # Callbacks
	// ##################################################################################################################################

	// FilterDialogFragmentListener
	public void onApplyFilter(int bitmask) {
		AQUtility.debug("Fragment - onApplyFilter", mContent);
		// Any of the four location fragments may be absent; instanceof is false for null, so only
		// the fragments that exist get the filter.
		Fragment locationsMapFragment = getSupportFragmentManager().findFragmentByTag(LocationsMapFragment.FragmentTag);
		Fragment locationsListFragment = getSupportFragmentManager().findFragmentByTag(LocationsListFragment.FragmentTag);
		Fragment nearLocationsMapFragment = getSupportFragmentManager().findFragmentByTag(NearLocationsMapFragment.FragmentTag);
		Fragment nearLocationsListFragment = getSupportFragmentManager().findFragmentByTag(NearLocationsListFragment.FragmentTag);

		if (locationsMapFragment instanceof LocationsMapFragment) {
			((LocationsMapFragment) locationsMapFragment).applyFilter(bitmask);
		}

		if (locationsListFragment instanceof LocationsListFragment) {
			((LocationsListFragment) locationsListFragment).applyFilter(bitmask);
		}

		// The near-locations map variant is called without the bitmask, unlike the other three.
		if (nearLocationsMapFragment instanceof NearLocationsMapFragment) {
			((NearLocationsMapFragment) nearLocationsMapFragment).applyFilter();
		}

		if (nearLocationsListFragment instanceof NearLocationsListFragment) {
			((NearLocationsListFragment) nearLocationsListFragment).applyFilter(bitmask);
		}
	}

	// OAuthDialogDismissFragmentListener
	@Override
	public void onOAuthDialogDismiss(DialogFragment dialog) {
		// Looked up by tag, so this has an effect only while the community fragment is attached
		// under that tag.
		CommunityFragment communityFragment = (CommunityFragment) getSupportFragmentManager().findFragmentByTag("CommunityFragment");
		if (communityFragment != null) {
			communityFragment.setTwitterConnectionState();
		}
	}

	// ConfirmDialogFragmentListener
	public void onConfirmDialogPositiveClick(DialogFragment dialog, int whichCommunity) {
		// The dialog's callingFragment argument decides which fragment receives the follow-up
		// action; any other value leaves both references null.
		String callingFragmentName = dialog.getArguments().getString("callingFragment");
		AddBlogMessageFragment addBlogMessageFragment = null;
		CommunityFragment communityFragment = null;
		if ("AddBlogMessageFragment".equals(callingFragmentName)) {
			addBlogMessageFragment = (AddBlogMessageFragment) getSupportFragmentManager().findFragmentByTag(callingFragmentName);
		} else if ("CommunityFragment".equals(callingFragmentName)) {
			communityFragment = (CommunityFragment) getSupportFragmentManager().findFragmentByTag(callingFragmentName);
		}

		// Dismisses the confirm dialog found by tag as well as the dialog passed in, in case they
		// are different instances.
		DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
		if (dialogFragment != null)
			dialogFragment.dismiss();

		// TW opens the OAuth dialog only from the blog fragment, and only while it is not
		// connected yet. CT opens the login dialog on whichever of the two fragments was found.
		if (whichCommunity == ConfirmDialogFragment.TW) {
			if (addBlogMessageFragment != null && !addBlogMessageFragment.isTwitterConnected()) {
				addBlogMessageFragment.showTwitterOAuthDialog();
			}
		} else if (whichCommunity == ConfirmDialogFragment.CT) {
			if (addBlogMessageFragment != null) {
				addBlogMessageFragment.showCTLoginDialog();
			}
			if (communityFragment != null) {
				communityFragment.showCTLoginDialog();
			}
		}
		dialog.dismiss();
	}

	public void onConfirmDialogNegativeClick(DialogFragment dialog, int wichCommunity) {
		dialog.dismiss();
	}

	// CTLoginDialogFragmentListener
	@Override
	public void onCTDialogLoginClick(DialogFragment dialog) {

	}

	@Override
	public void onCTDialogCancelClick(DialogFragment dialog) {
		// Cancelling the login dialog is reported to the user as a failed login.
		Toast.makeText(getApplicationContext(), "Anmeldung ist leider fehlgeschlagen.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Marks both fragments that show login state as logged in, if they are attached, then confirms
	 * to the user.
	 */
	public void onCTLoginSuccess() {
		AddBlogMessageFragment addBlogMessageFragment;
		if (getSupportFragmentManager().findFragmentByTag("AddBlogMessageFragment") != null) {
			addBlogMessageFragment = (AddBlogMessageFragment) getSupportFragmentManager().findFragmentByTag("AddBlogMessageFragment");
			addBlogMessageFragment.setCTLogin(true);
		}
		CommunityFragment communityFragment;
		if (getSupportFragmentManager().findFragmentByTag("CommunityFragment") != null) {
			communityFragment = (CommunityFragment) getSupportFragmentManager().findFragmentByTag("CommunityFragment");
			communityFragment.setCTLogin(true);
		}
		Toast.makeText(getApplicationContext(), "Du bist jetzt bei CITYPORTAL angemeldet", Toast.LENGTH_LONG).show();
	}

	/**
	 * Mirror of onCTLoginSuccess: sets both fragments to logged out and shows a failure toast.
	 */
	public void onCTLoginFail() {
		AddBlogMessageFragment addBlogMessageFragment;
		if (getSupportFragmentManager().findFragmentByTag("AddBlogMessageFragment") != null) {
			addBlogMessageFragment = (AddBlogMessageFragment) getSupportFragmentManager().findFragmentByTag("AddBlogMessageFragment");
			addBlogMessageFragment.setCTLogin(false);
		}
		CommunityFragment communityFragment;
		if (getSupportFragmentManager().findFragmentByTag("CommunityFragment") != null) {
			communityFragment = (CommunityFragment) getSupportFragmentManager().findFragmentByTag("CommunityFragment");
			communityFragment.setCTLogin(false);
		}
		Toast.makeText(getApplicationContext(), "Anmeldung bei CITYPORTAL ist leider fehlgeschlagen", Toast.LENGTH_LONG).show();
	}

	// OnAddLocationToServiceListener
	public void onAddLocationToService(Address address) {

		// Three outcomes: a null address is a failure, an empty feature name asks for a name, and
		// anything else is sent to the service.
		if (address == null) {
			Toast.makeText(getApplicationContext(), getText(R.string.add_location_failure).toString(), Toast.LENGTH_LONG).show();
		} else if (address.getFeatureName().isEmpty()) {
			Toast.makeText(getApplicationContext(), "Bitte gib einen Namen f\u00fcr die Location an", Toast.LENGTH_LONG).show();
		} else {
			// Restores the stored session for the user name and session id.
			CTSession ctSession = CommonUtils.restoreCTSession(getApplicationContext());
			String url = "http://www.service-host.example/service/service.php";
			Map<String, Object> params = new HashMap<String, Object>();
			JSONObject json = new JSONObject();

			// The auth value is the MD5 hex of a fixed word, an underscore, then the session id,
			// for example "<hash>_42".
			String auth = CommonUtils.md5("AUTHENTICATE") + "_" + ctSession.getId();
			params.put("cmd", "addItem");
			params.put("auth", auth);
			try {
				json.put("itemType", "location");
				json.put("userName", ctSession.getUser());
				json.put("lat", address.getLatitude());
				json.put("lon", address.getLongitude());
				json.put("title", address.getFeatureName());
				json.put("street", address.getThoroughfare());
				json.put("streetNumber", address.getSubThoroughfare());
				json.put("zip", address.getPostalCode());
				json.put("city", address.getLocality());

				params.put("itemData", json.toString());
			} catch (JSONException e) {
				// A JSON error drops the whole parameter map, so itemData is never sent
				// half-built.
				params = null;
			}

			AQuery aq = new AQuery(this);
			// Sent as a POST because a params map is supplied; the callback runs on the main
			// thread, so it can show toasts directly.
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					AQUtility.debug("StatusCode", String.valueOf(status.getCode()));
					AQUtility.debug("ErrorCode", String.valueOf(status.getError()));
					AQUtility.debug("Message", String.valueOf(status.getMessage()));
					AQUtility.debug("JSON", String.valueOf(json));
					if (status != null) {
						// Needs HTTP 200 and a status message of "OK" in any case. Then the body's
						// own success flag picks between the success string and the server's
						// message.
						if (status.getCode() == 200 && status.getMessage().equalsIgnoreCase("OK")) {
							ResponseResultArray response = new ResponseResultArray(json);
							if (response.isSuccess()) {
								Toast.makeText(getApplicationContext(), getText(R.string.add_location_success).toString(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), response.getMessage(), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getText(R.string.add_location_failure).toString(),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getText(R.string.add_location_failure).toString(), Toast.LENGTH_LONG)
								.show();
					}
				}
			});
		}
	}

	/**
	 * Logs in with a GET request: the user name is URL-encoded, and the password travels only as
	 * its MD5 hash.
	 */
	public void onCTLoginProcess(String username, String password) {

		String url = "https://www.service-host.example/service/service.php?cmd=login&username=" + Uri.encode(username) + "&password="
				+ CommonUtils.md5(password) + "&authExt=" + CommonUtils.md5("AUTHENTICATE");

		AQuery aq = new AQuery(this);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				AQUtility.debug(status.getCode());
				AQUtility.debug(status.getError());
				AQUtility.debug(status.getMessage());
				// Any HTTP failure clears the stored login data before reporting failure, so stale
				// credentials are not reused.
				if (!status.getMessage().contains("OK") || status.getCode() != 200) {
					CommonUtils.clearCTLoginDatas(getApplicationContext());
					onCTLoginFail();
				} else {
					ResponseResultArray response = new ResponseResultArray(json);
					AQUtility.debug(response.isSuccess());
					if (response.isSuccess()) {
						// The session is built from the first element of the result array. A null
						// id counts as failure, but the stored login data is kept in that case.
						CTSession ctSession = new CTSession(response.getArray().optJSONObject(0));
						if (ctSession.getId() != null) {
							CommonUtils.saveCTSession(getApplicationContext(), ctSession);
							onCTLoginSuccess();
						} else {
							onCTLoginFail();
						}
					} else {
						CommonUtils.clearCTLoginDatas(getApplicationContext());
						onCTLoginFail();
					}
				}
			}
		});
	}

	@Override
	public void onUserMessageRead() {
	}

	/**
	 * Starts a reply or new message by opening the compose fragment with the given message.
	 */
	public void onNewUserMessage(CTUserMessage oldmessage) {
		showAddUserMessageFragment(oldmessage);
	}

	// OnPrepeareUserMessageReplyListener
	public void onPrepeareUserMessageReply(CTUserMessage message) {

		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		JSONObject json = new JSONObject();
		CTSession ctSession = CommonUtils.restoreCTSession(getApplicationContext());
		params.put("cmd", "addItem");
		// The auth parameter is added only for a valid session; otherwise the request goes out
		// without it.
		if (CommonUtils.isSessionValid(ctSession)) {
			String auth = CommonUtils.md5("AUTHENTICATE") + "_" + ctSession.getId();
			params.put("auth", auth);
		}
		try {
			json.put("itemType", "usermessage");
			json.put("messageSubject", message.getMessageSubject());
			json.put("messageText", message.getMessageText());
			json.put("refId", message.getRefId());
			json.put("senderId", message.getSender());
			json.put("receiverId", message.getReceiver());
			params.put("itemData", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The toast depends only on the HTTP status and message; the response body is not checked.
		aq.ajax("http://www.service-host.example/service/service.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200 && status.getMessage().equalsIgnoreCase("OK")) {
					Toast.makeText(getApplicationContext(), R.string.send_message_ok, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.send_message_failure, Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Asks for balanced-power fixes every 60000 ms (one minute), and no faster than that.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(60000) // 1 minute
			.setFastestInterval(60000) // 1 minute
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

	// OnMyLocationChangeListener
	@Override
	public void onStartLocationListener() {
		// Creates the client on first use, then connects; onConnected starts the updates once the
		// connection is up.
		setUpLocationClientIfNeeded();
		if (mLocationClient != null) {
			mLocationClient.connect();
		}
	}

	@Override
	public void onStopLocationListener() {
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// CommonUtils.isBetterLocation decides whether to accept the fix. Only accepted fixes
		// replace the stored one and trigger a nearby-locations reload.
		boolean isBetter = CommonUtils.isBetterLocation(location, currentBestLocation);
		if (isBetter) {
			currentBestLocation = location;
			getLocationsByCoord(currentBestLocation, showUnmanaged);

		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AQUtility.debug("onLocationChanged", connectionResult.toString());
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates can be requested only once the client is connected, which is why this is here
		// and not in onStartLocationListener.
		mLocationClient.requestLocationUpdates(REQUEST, this); // LocationListener
		AQUtility.debug("onConnected", mLocationClient.getLastLocation());
	}

	@Override
	public void onDisconnected() {
		AQUtility.debug("onDisconnected");
	}

	/**
	 * The activity is passed as both the connection callback and the failure listener.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	/**
	 * Loads up to 200 locations around a position, starting at offset 0. With showUnmanaged false,
	 * filter=1 is appended.
	 */
	private void getLocationsByCoord(Location location, boolean showUnmanaged) {
		AQuery aq = new AQuery(this);
		String url;

		// Without a fix, no request is made and the user is told that no locations are available.
		if (location != null) {
			if (showUnmanaged) {
				url = "http://www.service-host.example/service/service.php?cmd=getLocationsByCoord&output=json&lat="
						+ String.valueOf(location.getLatitude()) + "&lon=" + String.valueOf(location.getLongitude())
						+ "&limit=200&offset=0";
			} else {
				url = "http://www.service-host.example/service/service.php?cmd=getLocationsByCoord&output=json&lat="
						+ String.valueOf(location.getLatitude()) + "&lon=" + String.valueOf(location.getLongitude())
						+ "&limit=200&offset=0&filter=1";
			}

			CTSession ctSession = CommonUtils.restoreCTSession(this.getApplicationContext());

			// The session auth is appended only when a valid session exists; anonymous requests
			// still go out.
			if (ctSession != null && CommonUtils.isSessionValid(ctSession)) {
				url = CommonUtils.appendAuth(url, ctSession);
			}

			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					// The title-bar progress indicator is cleared for every response, before the
					// status is checked.
					getSherlock().setProgressBarIndeterminateVisibility(false);
					if (status.getCode() == 200) {
						// A missing success field reads as 0 and so counts as failure. Its
						// message, which may be null, is shown as a toast.
						int success = json.optInt("success", 0);
						String message = json.optString("message", null);
						JSONArray result = json.optJSONArray("result");
						if (success != 1) {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						} else {
							ArrayList<CTLocation> locations = CommonUtils.createLocationListFromJSON(result);
							NearLocationsListFragment fragment = (NearLocationsListFragment) getSupportFragmentManager().findFragmentByTag(
									NearLocationsListFragment.FragmentTag);

							if (fragment != null) {
								// The category mask comes from preferences; if none is saved, the
								// mask with all categories enabled is used.
								SharedPreferences settings = getSharedPreferences("Citymap:Categories", Context.MODE_PRIVATE);
								int enabledCategoriesMask = settings.getInt("enabledCategoriesMask",
										CommonUtils.getBitMaskFullEnabledCategories());
								fragment.updateList(locations, enabledCategoriesMask);
								// Also hands the fix that was current when the response arrived to
								// the list fragment.
								fragment.updatePosition(currentBestLocation);
							}
						}
					}
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), "No Locations available", Toast.LENGTH_LONG).show();
		}
	}

	public void startSpinner() {
		System.out.println("startSpinner");
		// Indeterminate dialog with an empty title; it stays up until stopSpinner is called.
		spinner = ProgressDialog.show(this, "", this.getString(R.string.waitForMajorEvent), true);

	}

	public static void stopSpinner() {

		System.out.println("stopSpinner()");

		// After dismissing, the field is cleared so the dialog is not kept after it is closed.
		spinner.dismiss();
		spinner = null;

	}

	@Override
	public void onFriendsSelected(CTUser friend) {
		// Builds an empty message with the chosen friend as sender. The compose fragment receives
		// it in the slot used for a message being answered.
		CTUserMessage usermessage = new CTUserMessage();
		usermessage.setSender(friend.getId());
		usermessage.setSenderName(friend.getName());
		showAddUserMessageFragment(usermessage);
	}

	public void onStartFriendQuestion(CTUser friend) {
	}

	@Override
	public void onUserMessageDelete(CTUserMessage message) {
		AQuery aq = new AQuery(this);
		// A null message does nothing; otherwise the delete request names the message id with
		// itemType usermessage.
		if (message != null) {
			String url = "http://www.service-host.example/service/service.php?cmd=deleteItem&output=json&itemId="
					+ String.valueOf(message.getId()) + "&itemType=usermessage";
			CTSession ctSession = CommonUtils.restoreCTSession(this.getApplicationContext());

			if (ctSession != null && CommonUtils.isSessionValid(ctSession)) {
				url = CommonUtils.appendAuth(url, ctSession);
			}

			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (status.getCode() == 200) {
						Response response = new Response(json);
						Toast.makeText(getApplicationContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
						// The server's message is shown either way; only a successful delete
						// reloads the message list.
						if (response.isSuccess()) {
							// aktuelle Message Liste aktualisieren ...
							updateUserMessages();
						}
					}
				}
			});
		}
	}

	/**
	 * Asks the message list fragment, if it is attached under its tag, to fetch the messages
	 * again.
	 */
	private void updateUserMessages() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(UserMessagesListFragment.FragmentTag);
		if (fragment instanceof UserMessagesListFragment) {
			((UserMessagesListFragment) fragment).getUserMessages();
		}
	}

	@Override
	public void onFriendshipQuestionYes(CTUser user) {
		Toast.makeText(getApplicationContext(), R.string.sendFriendRequets, Toast.LENGTH_SHORT).show();
		AQuery aq = new AQuery(this);
		// The confirmation toast appears before the request is sent; the server's reply is shown
		// later as a second toast.
		String url = "http://www.service-host.example/service/service.php?cmd=sendfriendrequest&output=json&user="
				+ String.valueOf(user.getId());
		CTSession ctSession = CommonUtils.restoreCTSession(this.getApplicationContext());

		if (ctSession != null && CommonUtils.isSessionValid(ctSession)) {
			url = CommonUtils.appendAuth(url, ctSession);
		}

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				AQUtility.debug(json);
				if (status.getCode() == 200) {
					Response response = new Response(json);
					Toast.makeText(getApplicationContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onSendContactDataNo() {
		// Forwards the decision to the near-users map fragment when it is attached; otherwise the
		// answer has no effect.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(NearUsersMapFragment.FragmentTag);
		if (fragment instanceof NearUsersMapFragment) {
			((NearUsersMapFragment) fragment).disableSendContactData();
		}
	}

	@Override
	public void onSendContactDataYes() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(NearUsersMapFragment.FragmentTag);
		if (fragment instanceof NearUsersMapFragment) {
			((NearUsersMapFragment) fragment).sendContactData();
		}
	}

}
