/*
 * Keeps a stored CTSession up to date by polling the service while this fragment exists. onCreate
 * schedules a Runnable on a Handler after a 2-second delay. Each run reschedules itself 30 seconds
 * ahead and starts an UpdateSession AsyncTask, whose checkSession restores the session and, if it
 * is valid, sends an authenticated updateSessionStatus request. The callback saves a returned
 * session that is still valid and posts a notification when it reports unread messages, or clears
 * the stored session on a session error or failure flag. onDestroy removes the pending Runnable,
 * which ends the loop.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SessionUpdaterFragment extends SherlockFragment {

	public final static String FragmentTag = "SessionUpdateFragment";

	/**
	 * Delay in milliseconds before the first check.
	 */
	private static int DELAYSTART = 2000;

	private Handler handler = new Handler();

	// Checks the session every 30 seconds
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Rescheduling comes before the work, so the next check is already queued even if
			// starting this one throws.
			handler.postDelayed(this, 30000L);
			// A new task is created for each run because an AsyncTask instance can be executed
			// only once.
			new UpdateSession().execute();
		}
	};

	AQuery aq;

	public static SessionUpdaterFragment newInstance() {

		SessionUpdaterFragment f = new SessionUpdaterFragment();

		Bundle args = new Bundle();
		args.putString("FragmentTag", FragmentTag);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler.postDelayed(runnable, DELAYSTART);

		// onCreate follows attachment, so the activity is available to build the AQuery.
		aq = new AQuery(getSherlockActivity());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes only queued runs; an UpdateSession that has already started still finishes, and
		// its callback checks getActivity.
		handler.removeCallbacks(runnable);
	}

	private class UpdateSession extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			checkSession();
			return null;
		}

	}

	private void checkSession() {
		// Returns null when no session is stored, and then nothing is sent.
		CTSession ctSession = CommonUtils.restoreCTSession(getActivity());

		if (ctSession == null) {
			AQUtility.debug("SESSION IS NULL SESSION");
		} else {

			String url = "https://www.appservice.example/service/service.php?cmd=updateSessionStatus&output=json&deviceType=android";

			// Only a session that passes the validity check gets its auth parameters appended and
			// a request sent.
			if (CommonUtils.isSessionValid(ctSession)) {
				url = CommonUtils.appendAuth(url, ctSession);
				
				aq.ajax(url, JSONObject.class, cbUpdateSessionStatus);

			}

		}

	}

	private AjaxCallback<JSONObject> cbUpdateSessionStatus = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			if (getActivity() == null) {
				return;
			}
			// Both code 200 and the message "OK" are required; any other response is ignored and
			// the stored session is kept.
			if (status.getCode() == HttpURLConnection.HTTP_OK
					&& status.getMessage().equalsIgnoreCase("OK")) {

		
				ResponseResultArray response = new ResponseResultArray(json);

				AQUtility.debug("SESSION RESPONSE", response.getFirstElement());

				// The updated session is built from the first element of the result array.
				CTSession ctSession = new CTSession(response.getFirstElement());
				
				// session error handling

				if (response.isSessionError() == false
						&& response.isSuccess() == true) {

					// everything seems to be ok
					if (CommonUtils.isSessionValid(ctSession)) {
						// still valid. good. save and refresh
						CommonUtils.saveCTSession(getActivity(), ctSession);
						// For example, a count of 3 gives the title "3 neue Nachrichten".
						if (ctSession.getUnreadUserMessagesCount() > 0) {
							SessionUpdaterFragment.this
									.showNotification(String.valueOf(ctSession
											.getUnreadUserMessagesCount()));
						}

					}

				} else {
					// session not valid, destroy
					CommonUtils
							.clearCTSession(SessionUpdaterFragment.this
									.getSherlockActivity());
				}

			}
		}

	};

	private void showNotification(String messagecount) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getSherlockActivity()).setSmallIcon(
				R.drawable.ic_stat_notify_message).setContentTitle(
				messagecount + " neue Nachrichten").setContentText(
				"jetzt lesen ...");

		// A fixed id, so each new notification replaces the previous one instead of adding
		// another.
		int mNotificationId = 1;

		// Get an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) getSherlockActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = mBuilder.build();

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(getSherlockActivity(),
				MainActivity.class);
		resultIntent.addFlags(0);

		// The action "showMessages" lets MainActivity tell this launch apart from a normal start.
		resultIntent.setAction("showMessages");

		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse the same PendingIntent
		// and update its intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				getSherlockActivity(), 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Attached to the built Notification directly because the builder was given no content
		// intent.
		notification.contentIntent = resultPendingIntent;

		// notification_id allows you to update the notification later on.
		mNotifyMgr.notify(mNotificationId, notification);

	}

}
