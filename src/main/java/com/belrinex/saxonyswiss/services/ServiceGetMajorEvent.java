package com.belrinex.saxonyswiss.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTMajorEvent;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Loads the major event (locations, events, tours, categories) from the service, stores it and
 * hands it to CTMajorEventHolder; then stops MainActivity's spinner and itself. When the fetch
 * fails the data stored by an earlier start stays in use.
 */
public class ServiceGetMajorEvent extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = "http://www.service-host.example/service/service.php?cmd=getItemData&itemType=majorevent&itemId="
				+ Const.MAJOR_EVENT_ID + "&output=json";

		new AQuery(getApplicationContext()).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				JSONObject data = null;
				if (status.getCode() == 200 && json != null) {
					ResponseResultArray response = new ResponseResultArray(json);
					if (response.isSuccess()) {
						data = response.getFirstElement();
					}
				}
				CTMajorEvent majorevent = CommonUtils.createMajorEventFromJSON(data);

				if (majorevent != null) {
					CommonUtils.writeMajorEventData(getApplicationContext(), data.toString());
					CTMajorEventHolder.getInstance().setMajorEvent(majorevent);
				} else {
					Toast.makeText(getApplicationContext(), "Die Daten konnten nicht aktualisiert werden.",
							Toast.LENGTH_LONG).show();
				}
				// loads the stored data when no event is held yet
				CTMajorEventHolder.getInstance().getMajorEvent(getApplicationContext());

				MainActivity.stopSpinner();
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}
}
