package com.bosch.floorplan.ui.utils;

import com.bosch.floorplan.model.CGPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Identifiers, dates and points as they are kept in the JSON
 * files. Dates are written in UTC with Locale.US, so files read back the same in every app
 * language.
 */
public class JsonUtils {

	private static final String RFC3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * A random UUID; it names folders and image files, so it holds no '/'.
	 */
	public static String createIdentifier() {
		return UUID.randomUUID().toString();
	}

	public static String dateToRfc3339(Date date) {
		if (date == null) {
			return null;
		}
		return createDateFormat().format(date);
	}

	/**
	 * Null for an empty or malformed string.
	 */
	public static Date dateFromRfc3339(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		ParsePosition pos = new ParsePosition(0);
		Date date = createDateFormat().parse(s, pos);
		if (pos.getIndex() != s.length()) {
			return null;
		}
		return date;
	}

	public static String pointToString(CGPoint point) {
		if (point == null) {
			return null;
		}
		return "{" + point.x + ", " + point.y + "}";
	}

	/**
	 * Reads "{x, y}". Anything else gives a new (0, 0).
	 */
	public static CGPoint CGPointFromString(String s) {
		CGPoint point = new CGPoint(0, 0);
		if (s != null) {
			String text = s.trim();
			if (text.startsWith("{") && text.endsWith("}")) {
				String[] parts = text.substring(1, text.length() - 1).split(",");
				if (parts.length == 2) {
					try {
						point.set(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
					} catch (NumberFormatException e) {
						point.set(0, 0);
					}
				}
			}
		}
		return point;
	}

	public static JSONObject pointToJson(CGPoint point) {
		JSONObject json = new JSONObject();
		try {
			json.put("x", (double) point.x);
			json.put("y", (double) point.y);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * A null object gives a new (0, 0).
	 */
	public static CGPoint CGPointFromJson(JSONObject json) {
		if (json == null) {
			return new CGPoint(0, 0);
		}
		return CGPoint.Make(json.optDouble("x", 0), json.optDouble("y", 0));
	}

	/**
	 * Parses a number as typed in the default locale; a ',' is taken as the decimal separator
	 * too. Text that is no number gives 0.
	 */
	public static float getFloat(String s) {
		if (s == null) {
			return 0f;
		}
		String text = s.trim();
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		format.setGroupingUsed(false);
		ParsePosition pos = new ParsePosition(0);
		Number number = format.parse(text, pos);
		if (number != null && text.length() > 0 && pos.getIndex() == text.length()) {
			return number.floatValue();
		}
		try {
			return Float.parseFloat(text.replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	private static SimpleDateFormat createDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(RFC3339_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
