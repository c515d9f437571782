/*
 * Uploads the recorded track in one pass. onStartCommand streams the track file through gzip into
 * memory and base64-encodes it. It adds the title and, when the stored session is valid, an auth
 * value, then posts the form asynchronously. The callback turns the JSON answer into a Response,
 * toasts success or the refusal with the server's message, and stops the service. When the file
 * cannot be read, it toasts and stops at once.
 */
package com.belrinex.saxonyswiss.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.Response;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Sends the recorded track ("track.txt") with its title: gzipped and base64 encoded as form field
 * "data", with "title" and the session's "auth"; toasts the server's answer and stops.
 */
public class PostDataService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The title may be null; it goes into the form as given.
		String title = intent.getStringExtra("tracktitle");
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			GZIPOutputStream zos = new GZIPOutputStream(compressed);
			// A track file that was never written throws here, which is reported as no track
			// recorded.
			InputStream in = openFileInput(GeoTrackerService.TRACKFILE);
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				zos.write(buffer, 0, n);
			}
			in.close();
			// Closing the gzip stream writes its trailer, so it must come before toByteArray or
			// the archive is incomplete.
			zos.close();
			params.put("data", Base64.encodeToString(compressed.toByteArray(), Base64.DEFAULT));
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Es wurde noch kein Track aufgezeichnet.", Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		params.put("title", title);
		CTSession ctSession = CommonUtils.restoreCTSession(getApplicationContext());
		if (CommonUtils.isSessionValid(ctSession)) {
			// Without a valid session no auth field is sent, and the server's answer alone decides
			// the outcome.
			params.put("auth", CommonUtils.md5("AUTHENTICATE") + "_" + ctSession.getId());
		}

		new AQuery(getApplicationContext()).ajax("http://upload.example/post.php", params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						// the server answers 200 also when it refuses the track; its answer tells
						Response response = new Response(json);
						// A null json makes Response report failure with a null message, so a lost
						// connection gets the plain failure toast.
						String outcome = response.isSuccess() ? "Der Track wurde gesendet." : "Der Track konnte nicht gesendet werden.";
						if (!response.isSuccess() && response.getMessage() != null) {
							outcome += " " + response.getMessage();
						}
						Toast.makeText(getApplicationContext(), outcome, Toast.LENGTH_LONG).show();
						stopSelf();
					}
				});
		// The service lives until the callback calls stopSelf and is not restarted if it is
		// killed.
		return START_NOT_STICKY;
	}
}
