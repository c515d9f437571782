/*
 * Lets the user write a message about one location, optionally with a star rating and one camera
 * photo, and post it to any of three channels chosen by checkboxes: the service backend, Facebook
 * and Twitter. The fragment's arguments Bundle holds the draft (location, rating and Base64
 * photo), so the rating listener, onActivityResult, setPhotoViews and the send path all read and
 * write that one Bundle. Each checkbox handler checks the login for its channel when the box is
 * checked and unchecks it if the login is missing, opening a confirm dialog for the service or
 * Twitter. Sending reads the message text once and hands it to each checked channel independently.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.utils.Base64;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class AddBlogMessageFragment extends SherlockFragment {
	/**
	 * This tag is also an argument value, the analytics label prefix, the child-fragment tag
	 * showConfirmDialog looks up, and the value passed to ConfirmDialogFragment and
	 * CTLoginDialogFragment.
	 */
	public static final String FragmentTag = "AddBlogMessageFragment";

	/**
	 * Static and assigned in onCreateView; isTwitterConnected and TwitterTask read it, so both
	 * depend on a view having been created first.
	 */
	private static SharedPreferences mSharedPreferences;

	AQuery aq;
	CTLocation ctlocation;

	/**
	 * Matched in onActivityResult to recognise the camera result.
	 */
	static final int REQUESTCODE_CAPTURE = 1001;
	static final int REQUESTCODE_COMMUNITY = 1002;

	/**
	 * Starts with rating 0 and no "capturedImage" key, so setPhotoViews finds no image and shows
	 * the capture button.
	 */
	public static AddBlogMessageFragment newInstance(CTLocation ctlocation) {
		AddBlogMessageFragment f = new AddBlogMessageFragment();

		// Supply location input as an argument.
		Bundle args = new Bundle();
		args.putParcelable("ctlocation", ctlocation);
		args.putFloat("rating", 0);
		args.putString("FragmentTag", FragmentTag);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_add_blogmessage,
				container, false);
		// Loaded before the checkbox setup below, because isTwitterConnected reads these
		// preferences.
		mSharedPreferences = getSherlockActivity().getSharedPreferences(
				Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
		//read arguments
		ctlocation = getArguments().getParcelable("ctlocation");
		
		// The label is the tag plus the location title, e.g. a title "Festung" gives
		// "AddBlogMessageFragmentFestung".
		CommonUtils.hitAnalytics(((MyApplication) getSherlockActivity().getApplication()), FragmentTag.concat(ctlocation.getTitle()));

		//set up AQuery
		aq = new AQuery(getSherlockActivity(), view);
		CTSession ctsession = CommonUtils
				.restoreCTSession(getSherlockActivity()
						.getApplicationContext());
		// The initial checkbox states follow the current logins: a valid service session, the
		// Facebook login reported by CommunityFragment, and a stored Twitter token.
		boolean isLogin = CommonUtils.isSessionValid(ctsession);
		aq.id(R.id.text).text(ctlocation.getTitle());
		aq.id(R.id.btPhotoCapture).clicked(buttonCaputureImageClickListener);
		aq.id(R.id.btPhotoDelete).clicked(buttonDeleteImageClickListener);
		aq.id(R.id.buttonSendMessage).clicked(buttonSendMessageClickListener);
		aq.id(R.id.checkBoxCT).checked(isLogin)
				.clicked(checkboxClickListenerCT);
		aq.id(R.id.checkBoxFB)
				.checked(CommunityFragment.isLoggedIntoFB())
				.clicked(checkboxClickListenerFB);
		aq.id(R.id.checkBoxTW).checked(isTwitterConnected())
				.clicked(checkboxClickListenerTW);

		RatingBar ratingbar = (RatingBar) view.findViewById(R.id.ratingBar);
		ratingbar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// Writes the rating into the arguments Bundle, where sendToCyberticker
						// reads it under "rating".
						getArguments().putFloat("rating", rating);

					}
				});

		// Run last so the photo views match any image already stored in the arguments, e.g. when
		// the view is rebuilt.
		setPhotoViews();
		return view;
	}

	private final OnClickListener buttonCaputureImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// No output URI is passed, so the camera returns a small thumbnail in the "data"
			// extra, which onActivityResult reads.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, REQUESTCODE_CAPTURE);
		}
	};

	private final OnClickListener buttonDeleteImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The stored image is cleared first, so setPhotoViews finds none and brings back the
			// capture button.
			deleteCapturedImage();
			setPhotoViews();

		}
	};

	private final OnClickListener buttonSendMessageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Looks the checkboxes up from the root view, because the clicked view is the send
			// button.
			AQuery aqpart = new AQuery(v.getRootView());
			// With no channel checked only a hint toast is shown and nothing is sent.
			if (!aqpart.id(R.id.checkBoxCT).isChecked()
					&& !aqpart.id(R.id.checkBoxFB).isChecked()
					&& !aqpart.id(R.id.checkBoxTW).isChecked())
				Toast.makeText(getSherlockActivity(), R.string.noSend,
						Toast.LENGTH_SHORT).show();
			else {
				String message = aqpart.id(R.id.ownmessage).getEditText()
						.getText().toString();

				// Each channel is checked separately, so one message can go to one, two or all
				// three. The service call and the Twitter task run asynchronously, so the toast
				// below appears as soon as they are started.
				if (aqpart.id(R.id.checkBoxCT).isChecked()) {

					sendToCyberticker(message);
				}
				if (aqpart.id(R.id.checkBoxFB).isChecked()) {
					publishToFB(message);
				}
				if (aqpart.id(R.id.checkBoxTW).isChecked()) {
					sendToTwitter(message);
				}
				Toast.makeText(getSherlockActivity(),
						"Deine Nachricht wurde verschickt.", Toast.LENGTH_LONG)
						.show();

			}
		}
	};
	private final OnClickListener checkboxClickListenerCT = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The state read here is the one after the click has toggled the box.
			AQuery aqpart = new AQuery(v);

			// Unchecking always goes through; only checking needs a valid session.
			if (!aqpart.id(R.id.checkBoxCT).isChecked())
				aqpart.id(R.id.checkBoxCT).checked(false);
			else {
				CTSession ctsession = CommonUtils
						.restoreCTSession(getSherlockActivity()
								.getApplicationContext());
				boolean isLogin = CommonUtils.isSessionValid(ctsession);
				AQUtility.debug("CTSession", isLogin);

				AQUtility.debug("CTSession", ctsession);
				// Without a session the box is reset to unchecked and the confirm dialog opens;
				// setCTLogin can check it later.
				if (!isLogin) {
					// flag 3: ask for the service login
					showConfirmDialog(ConfirmDialogFragment.CT);
					aqpart.id(R.id.checkBoxCT).checked(isLogin);
				} else
					aqpart.id(R.id.checkBoxCT).checked(isLogin);

			}
		}
	};
	private final OnClickListener checkboxClickListenerFB = new OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean isLogin = CommunityFragment.isLoggedIntoFB();
			AQuery aqpart = new AQuery(v);

			// Unchecking goes through, and checking is kept only while Facebook reports a login;
			// otherwise a toast asks the user to log in.
			if (!aqpart.id(R.id.checkBoxFB).isChecked())
				aqpart.id(R.id.checkBoxFB).checked(false);
			else {

				if (!isLogin) {
					Toast.makeText(
							getActivity(),
							"Bitte logge dich bei Facebook ein, um etwas zu posten.",
							Toast.LENGTH_LONG).show();
					aqpart.id(R.id.checkBoxFB).checked(isLogin);
				} else {
					aqpart.id(R.id.checkBoxFB).checked(isLogin);

				}
			}

		}
	};
	private final OnClickListener checkboxClickListenerTW = new OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean isLogin = isTwitterConnected();
			AQuery aqpart = new AQuery(v);

			if (!aqpart.id(R.id.checkBoxTW).isChecked())
				aqpart.id(R.id.checkBoxTW).checked(false);
			else {

				// Without a stored token the box is reset and the confirm dialog for Twitter
				// opens.
				if (!isLogin) {

					// flag 2: ask for the Twitter login
					showConfirmDialog(ConfirmDialogFragment.TW);
					aqpart.id(R.id.checkBoxTW).checked(isLogin);
				} else {
					aqpart.id(R.id.checkBoxTW).checked(isLogin);

				}
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On success the thumbnail is compressed, Base64-encoded and stored under "capturedImage"
		// before the views are refreshed.
		if (requestCode == REQUESTCODE_CAPTURE
				&& resultCode == Activity.RESULT_OK) {
			Bitmap bmp = (Bitmap) intent.getExtras().get("data");

			ByteArrayOutputStream baos = CommonUtils.CompressBitmap(bmp);

			if (baos != null)
				saveCapturedImage(Base64.encodeBytes(baos.toByteArray()));
			// The pixels are freed once encoded; setPhotoViews decodes a new bitmap from the
			// stored string.
			if (bmp != null)
				bmp.recycle();
			setPhotoViews();
		}
		// A cancel stores nothing, but the views are refreshed so they still match the arguments.
		if (requestCode == REQUESTCODE_CAPTURE
				&& resultCode == Activity.RESULT_CANCELED) {
			setPhotoViews();

		}
	}

	/**
	 * Posts to Twitter off the main thread, because twitter4j's updateStatus makes a network call.
	 */
	private class TwitterTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			// The access token and secret come from the shared preferences, with an empty string
			// when a key is absent.
			String oauthAccessToken = mSharedPreferences.getString(
					"oauth_token", "");
			String oAuthAccessTokenSecret = mSharedPreferences.getString(
					"oauth_token_secret", "");
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			Configuration conf = confbuilder
					.setOAuthConsumerKey(Const.CONSUMER_KEY)
					.setOAuthConsumerSecret(Const.CONSUMER_SECRET)
					.setOAuthAccessToken(oauthAccessToken)
					.setOAuthAccessTokenSecret(oAuthAccessTokenSecret).build();
			Twitter twitter = new TwitterFactory(conf).getInstance();

			try {
				// The status is the message, a newline, a "via" line with the app name and a link;
				// a TwitterException is caught here and the task returns null either way.
				twitter.updateStatus(params[0] + "\n via '"
						+ getResources().getString(R.string.app_name)
						+ "' http://www.guide-site.example");

			} catch (TwitterException e) {
			}
			return null;
		}

	}

	/**
	 * Counts as connected as soon as an "oauth_token" key is stored, whatever its value.
	 */
	public boolean isTwitterConnected() {
		String oauth_token = mSharedPreferences.getString("oauth_token", null);
		if (oauth_token != null) {
			return true;

		} else
			return false;

	}

	/**
	 * Removes any child fragment tagged with FragmentTag and adds the transaction to the back
	 * stack, so Back closes the dialog; the dialog is shown under "ConfirmDialogFragment", the tag
	 * the two methods below remove.
	 */
	private void showConfirmDialog(int which) {
		FragmentTransaction ft = getChildFragmentManager()
				.beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				FragmentTag);

		if (prev != null)
			ft.remove(prev);

		ft.addToBackStack(null);

		// Create and show the dialog.
		ConfirmDialogFragment.newInstance(which, FragmentTag).show(ft, "ConfirmDialogFragment");
	}

	/**
	 * Swaps an open confirm dialog for the service login dialog and passes this fragment's tag on.
	 */
	public void showCTLoginDialog() {
		FragmentTransaction ft = getChildFragmentManager()
				.beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"ConfirmDialogFragment");
		if (prev != null)
			ft.remove(prev);

		// Create and show the dialog.
		CTLoginDialogFragment.newInstance(FragmentTag).show(ft, "ct_login_dialog");
	}

	/**
	 * Swaps an open confirm dialog for the Twitter OAuth dialog.
	 */
	public void showTwitterOAuthDialog() {
		FragmentTransaction ft = getChildFragmentManager()
				.beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"ConfirmDialogFragment");
		if (prev != null)
			ft.remove(prev);

		// Create and show the dialog.
		OAuthDialogFragment.newInstance().show(ft, "OAuthDialogFragment");
	}

	/**
	 * Uses the AQuery built in onCreateView, so the view must already exist.
	 */
	public void setCTLogin(boolean isLogin) {
		aq.id(R.id.checkBoxCT).checked(isLogin);
	}

	/**
	 * Sends "cmd" addItem, "auth" made of md5 of "AUTHENTICATE", an underscore and the session id,
	 * and "itemData" as a JSON string with the message, item type, location id, rating and, if
	 * present, the image.
	 */
	private void sendToCyberticker(String message) {
		final Context context = getSherlockActivity().getBaseContext();
		final Map<String, Object> params = new HashMap<String, Object>();
		JSONObject json = new JSONObject();
		final CTSession session = CommonUtils
				.restoreCTSession(getSherlockActivity());
		String auth = CommonUtils.md5("AUTHENTICATE") + "_" + session.getId();
		String base64image = getArguments()
				.getString("capturedImage", null);
		CTLocation ctlocation = getArguments().getParcelable(
				"ctlocation");
		// The float rating is sent as text, e.g. 3.5 stars gives "3.5", and an untouched bar gives
		// "0.0".
		float rating = getArguments().getFloat("rating", 0f);
		params.put("cmd", "addItem");
		params.put("auth", auth);
		try {
			json.put("content", message);
			json.put("itemType", "locationmessage");
			json.put("location", ctlocation.getId());
			json.put("rating", String.valueOf(rating));
			// The image key is added only when a photo was captured.
			if (base64image != null)
				json.put("image", base64image);
			params.put("itemData", json.toString());

		} catch (JSONException e) {
		}

		AQuery aq = new AQuery(context);
		aq.ajax("https://www.service-host.example/service/service.php", params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						AQUtility.debug("StatusCode",
								String.valueOf(status.getCode()));
						AQUtility.debug("ErrorCode",
								String.valueOf(status.getError()));
						AQUtility.debug("Message",
								String.valueOf(status.getMessage()));
						AQUtility.debug("JSON", String.valueOf(json));
						// json is null when the request failed
						int success = json != null ? json.optInt("success", 0) : 0;
						String message = json != null ? json.optString("message", null) : null;
						// A non-200 code shows a generic failure, a 200 with success other than 1
						// shows the server's message, and only success 1 shows the confirmation.
						if (status.getCode() != 200)
							Toast.makeText(context, R.string.noSendToCT,
									Toast.LENGTH_SHORT).show();
						else if (success != 1) {
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
									.show();
						} else
							Toast.makeText(context, R.string.isSendToCT,
									Toast.LENGTH_SHORT).show();

					}
				});

	}

	private void sendToTwitter(String message) {

		new TwitterTask().execute(message);
	}

	private void setPhotoViews() {
		// A null bitmap hides the photo and offers capture; otherwise the photo is shown and
		// delete replaces capture, so only one of the two buttons is visible.
		Bitmap bmp = CommonUtils.RestoreCapturedImage(getArguments()
				.getString("capturedImage"));
		if (bmp == null) {
			aq.id(R.id.photo).gone();
			aq.id(R.id.btPhotoCapture).visible();
			aq.id(R.id.btPhotoDelete).gone();

		} else {
			aq.id(R.id.photo).image(bmp).visible();
			aq.id(R.id.btPhotoCapture).gone();
			aq.id(R.id.btPhotoDelete).visible();
		}
	}

	private void saveCapturedImage(String base64image) {
		// Kept in the arguments Bundle so setPhotoViews and sendToCyberticker read the same value.
		getArguments().putString("capturedImage", base64image);
	}

	private void deleteCapturedImage() {
		getArguments().putString("capturedImage", null);

	}

	private void publishToFB(String msg) {
		// The shared link is the location's detail page with its uploaded image, and the user's
		// message comes before the location description, separated by the system line separator.
		ShareLinkContent content = (new ShareLinkContent.Builder())
				.setContentTitle(ctlocation.getFullTitle())
				.setContentDescription(
						msg + System.getProperty("line.separator")
								+ ctlocation.getDescription())
				.setContentUrl(
						Uri.parse("http://www.service-host.example/location_detail/?id="
								+ ctlocation.getId()))
				.setImageUrl(
						Uri.parse("http://www.service-host.example/img/upload/locations/"
								+ ctlocation.getId() + "/location.png")).build();

		// Show Facebook UI
		ShareDialog.show(this, content);
	}
}
