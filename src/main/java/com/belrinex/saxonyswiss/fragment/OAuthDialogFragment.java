package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class OAuthDialogFragment extends SherlockDialogFragment {
	private WebView webViewOauth;
	private ProgressBar progressBar;
	OAuthDialogDismissFragmentListener mListener;

	public static final String FragmentTag = "OAuthDialogFragment";

	public static OAuthDialogFragment newInstance() {
		OAuthDialogFragment f = new OAuthDialogFragment();

		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AQUtility.debug("onCreateView");
		View v = inflater.inflate(R.layout.fragment_oauth_dialog, container, false);
		webViewOauth = (WebView) v.findViewById(R.id.web_oauth);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// The WebView stays hidden behind the progress bar until a request token has been fetched.
		webViewOauth.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		getDialog().setTitle("Twitter Login");
		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starting the sign-in here means each resume begins a new one with a new client and
		// request token.
		askOAuth();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException that names the activity.
			mListener = (OAuthDialogDismissFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OAuthDialogDismissFragmentListener");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, whether the user closes the dialog or GetAccessData dismisses
		// it.
		mListener.onOAuthDialogDismiss(this);
	}

	/**
	 * These are static, so they outlive the fragment instance and are shared by the two tasks. A
	 * newer sign-in overwrites them.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;

	private void askOAuth() {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(Const.CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(Const.CONSUMER_SECRET);
		Configuration configuration = configurationBuilder.build();
		twitter = new TwitterFactory(configuration).getInstance();
		new PrepareData().execute();
	}

	private class PrepareData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			AQUtility.debug("PrepareData", "doInBackground");
			try {
				// MyWebViewClient watches for this same callback URL. On failure the stack trace
				// is printed and requestToken keeps its previous value.
				requestToken = twitter.getOAuthRequestToken("oauth://saxonyswiss");
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("SetJavaScriptEnabled")
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// With no request token, the progress bar stays up and the authentication page is
			// never shown.
			if (requestToken != null) {
				webViewOauth.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				webViewOauth.loadUrl(requestToken.getAuthenticationURL());
				webViewOauth.setWebViewClient(new MyWebViewClient());
				webViewOauth.getSettings().setJavaScriptEnabled(true);
			}
		}
	}

	private class GetAccessData extends AsyncTask<String, Void, Void> {
		AccessToken accessToken;
		// Taken when the exchange starts, so the token is stored even if the dialog is gone by then.
		final Context context = getSherlockActivity().getApplicationContext();

		@Override
		protected Void doInBackground(String... params) {
			AQUtility.debug("GetAccessData", "doInBackground");
			try {

				// The verifier from the callback is paired with the static request token. Any
				// exception is logged and leaves accessToken null.
				accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
			} catch (Exception e) {
				AQUtility.debug("Exception", e);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			String token = null;
			String secret = null;
			// On failure both stored keys are removed, so a failed exchange leaves no earlier
			// credentials behind. commit writes the change synchronously.
			SharedPreferences.Editor e = context.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
			if (accessToken != null) {
				AQUtility.debug("GetAccessData", "onPostExecute");
				token = accessToken.getToken();
				secret = accessToken.getTokenSecret();
				e.putString("oauth_token", token);
				e.putString("oauth_token_secret", secret);
			} else {
				e.remove("oauth_token");
				e.remove("oauth_token_secret");
			}
			e.commit();
			
			// Dismissing triggers onDismiss, which tells the host activity; a detached dialog is
			// already gone.
			if (isAdded()) {
				dismiss();
			}
			
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Uri uri = Uri.parse(url);
			AQUtility.debug("shouldOverrideUrlLoading", url);
			// the callback URL carries the OAuth verifier
			if (uri != null && uri.toString().startsWith("oauth://saxonyswiss")) {
				String verifier = uri.getQueryParameter("oauth_verifier");
				AQUtility.debug("verifier", verifier);
				webViewOauth.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				new GetAccessData().execute(verifier);
				// Returning true stops the WebView from loading the custom-scheme callback URL.
				// Any other URL returns false and loads normally.
				return true;
			}

			return false;
		}

	}

	/*
	 * Notifies the activity when the login dialog is dismissed
	 */
	public interface OAuthDialogDismissFragmentListener {
		public void onOAuthDialogDismiss(DialogFragment dialog);
	}

}
