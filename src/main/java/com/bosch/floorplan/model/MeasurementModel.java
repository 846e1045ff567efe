/*
 * One distance reading with an identifier, a value and a date. It is built from a device
 * Measurement or from saved JSON, and written back with the date as an RFC 3339 string.
 */
package com.bosch.floorplan.model;

import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.ui.utils.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementModel {
	public static MeasurementModel fromJSON(JSONObject json) {
		MeasurementModel result = null;
		
		try {
			result = new MeasurementModel();
			// A missing identifier gets a fresh one; value is a required key, while the date is
			// read with optString.
			result.identifier = json.optString("identifier", JsonUtils.createIdentifier());
			result.value = (float)json.getDouble("value");
			result.date = JsonUtils.dateFromRfc3339(json.optString("date"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private Date date;
	private String identifier;
	private float value;
	/**
	 * Stores the value unscaled; time is milliseconds since the epoch.
	 */
	public MeasurementModel(float result, long time) {
		super();
		this.value = result;
		this.date = new Date(time);
	}
	
	public MeasurementModel(Measurement measurement) {
		identifier = JsonUtils.createIdentifier();

		Float result = measurement.getResultValue();
		Long time = measurement.getResultTimestamp();

		// The device value is scaled by 1000, e.g. 2.345 becomes 2345. Where the value or the
		// timestamp is null, the value falls back to 0 and the date to the epoch.
		value = result != null ? result * 1000 : 0;
		date = new Date(time != null ? time : 0);
	}
	
	private MeasurementModel() {
		// only use fromJSON to instance me
	}

	public Date getDate() {
		return date;
	}
	
	public float getValue() {
		return value;
	}
	
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		
		try {
			result.put("identifier", identifier);
			result.put("value", value);
			result.put("date", JsonUtils.dateToRfc3339(date));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
