package com.belrinex.saxonyswiss.model;

import android.app.Activity;
import android.content.Context;

import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of a singleton pattern to hold the 
 * central MajorEventObject
 */
public class CTMajorEventHolder {

	/**
	 * singleton holder instance
	 */
	private static CTMajorEventHolder instance = new CTMajorEventHolder();
	
	/**
	 * MajorEvent object
	 */
	private static CTMajorEvent ctmajorevent = null;
	
	/**
	 * private Constructor
	 */
	private CTMajorEventHolder() {
		
	}

	/**
	 * return instance
	 * @return CTMajorEventHolder instance
	 */
	public static CTMajorEventHolder getInstance() {
		return instance;
	}
	
	/**
	 * Get Major Event Data (Activity)
	 * @return CTMajorEvent
	 */
	public CTMajorEvent getMajorEvent(Activity activity) {
		// The event is loaded lazily from stored data on first access. A null result is not
		// cached, so each later call reads the stored data again.
		if(ctmajorevent == null) {
			
			AQUtility.debug("GET MAJOR EVENT", "NULL IM HOLDER");
			
			String data = CommonUtils.readMajorEventData(activity.getApplicationContext());
			
			if(data != null) {
				try {
					// Unparsable stored data leaves the holder empty instead of throwing.
					ctmajorevent = CommonUtils.createMajorEventFromJSON(new JSONObject(data));
				} catch (JSONException e) {
					ctmajorevent = null;
				}
			} else {
				ctmajorevent = null;
			}
			
		} else {
			AQUtility.debug("GET MAJOR EVENT", "NOT NULL IM HOLDER");
		}
		return ctmajorevent;
	}
	
	/**
	 * Get Major Event Data (Context)
	 * @return CTMajorEvent
	 */
	public CTMajorEvent getMajorEvent(Context ctx) {
		// Same lazy load as the Activity overload, but using the given context directly.
		if(ctmajorevent == null) {
			
			AQUtility.debug("GET MAJOR EVENT", "NULL IM HOLDER");
			
			String data = CommonUtils.readMajorEventData(ctx);
			
			if(data != null) {
				try {
					ctmajorevent = CommonUtils.createMajorEventFromJSON(new JSONObject(data));
				} catch (JSONException e) {
					ctmajorevent = null;
				}
			} else {
				ctmajorevent = null;
			}
			
		} else {
			AQUtility.debug("GET MAJOR EVENT", "NOT NULL IM HOLDER");
		}
		return ctmajorevent;
	}
	
	/**
	 * Set MajorEvent object
	 * @param majorevent
	 */
	public void setMajorEvent(CTMajorEvent majorevent) {
		// A null event has no effect; otherwise it replaces the held one.
		if(majorevent != null)
			ctmajorevent = majorevent;
	}
}
