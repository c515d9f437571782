/*
 * Provides a feedback form that sends the user's message and email address to a web endpoint and
 * reports the result in toasts. On a button click, the message must be non-empty and the sender
 * must match Android's email pattern. If both pass, the values are URL-encoded into a GET request
 * issued asynchronously through AQuery. The JSON reply decides between an error toast and a
 * success toast followed by going back to the previous screen.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends SherlockFragment implements
		View.OnClickListener {

	public static String FragmentTag = "FeedbackFragment";
	/**
	 * Both fields are overwritten from the text inputs on every click.
	 */
	private String message = "";
	private String sender = "";

	public static FeedbackFragment newInstance() {
		FeedbackFragment fragment = new FeedbackFragment();

		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);

		return fragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, which is why the InflateParams lint warning is suppressed.
		View v = inflater.inflate(R.layout.fragment_feedback, null);

		Button sendEmail = (Button) v.findViewById(R.id.btn_sendEmail);
		sendEmail.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		// The clicked view is the send button, so its root view is searched to find the input
		// fields elsewhere in the layout.
		sender = ((EditText) v.getRootView().findViewById(R.id.et_sender))
				.getText().toString();
		message = ((EditText) v.getRootView().findViewById(R.id.et_mail))
				.getText().toString();

		// The message is checked first, so the sender address is only validated once a message
		// exists.
		if (message.isEmpty()) {
			Toast.makeText(getActivity().getApplicationContext(),
					"Bitte geben Sie eine Nachricht ein.", Toast.LENGTH_SHORT)
					.show();
		} else {
			// The sender is lower-cased with the default locale before matching, and an empty
			// sender is rejected without running the pattern.
			if (sender.isEmpty()
					|| !Patterns.EMAIL_ADDRESS.matcher(
							sender.toLowerCase(Locale.getDefault())).matches()) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Bitte geben Sie eine (gültige) Absender-Mail-Adresse an.",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Sender and message are URL-encoded as UTF-8, and the event id from Const is
					// appended as is.
					String URL = "http://www.feedback.example/api/sendmsg.php?from="
							+ URLEncoder.encode(sender, "UTF-8")
							+ "&id="
							+ Const.MAJOR_EVENT_ID
							+ "&message="
							+ URLEncoder.encode(message, "UTF-8");
					AQuery aq = new AQuery(getActivity());

					// The request runs asynchronously, and the callback fires once the JSON reply
					// or a failure arrives.
					aq.ajax(URL, JSONObject.class,
							new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url,
										JSONObject json, AjaxStatus status) {
									// The fragment may have been removed while the request was
									// pending, in which case getActivity() would no longer give a
									// usable context.
									if (!isAdded()) {
										return;
									}

									// Success requires HTTP 200 and a status message equal to
									// "OK", ignoring case. Everything else goes to the error
									// branch.
									if (status != null
											&& status.getCode() == 200
											&& status.getMessage()
													.equalsIgnoreCase("OK")) {
										try {
											// A positive "error_no" means the server rejected the
											// feedback, and its "error_msg" is shown. A missing
											// key throws JSONException, which is handled below.
											if (json.getInt("error_no") > 0) {
												Toast.makeText(
														getActivity()
																.getApplicationContext(),
														"Fehler: "
																+ json.getString("error_msg"),
														Toast.LENGTH_LONG)
														.show();
											} else {
												Toast.makeText(
														getActivity()
																.getApplicationContext(),
														"Feedback erfolgreich versendet.",
														Toast.LENGTH_SHORT)
														.show();
												// Switch to previous fragment
												getActivity().onBackPressed();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"Fehlerhafte Antwort vom Server!",
													Toast.LENGTH_LONG).show();
										}
									} else {
										// A non-OK status shows its code and message, for example
										// "Fehler: 500 - ..."; a null status gets a generic error
										// text.
										if (status != null) {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"Fehler: "
															+ status.getCode()
															+ " - "
															+ status.getMessage(),
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"Fehler! (AJAX-Status unbekannt)",
													Toast.LENGTH_LONG).show();
										}
									}
								}
							});

				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this branch is not expected to
					// run.
					e.printStackTrace();
				}
			}
		}

	}
}
