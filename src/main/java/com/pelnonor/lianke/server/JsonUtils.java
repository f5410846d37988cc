/*
 * Reads fields from parsed server JSON without throwing. Each method returns a default when the
 * object is null or the field is absent, and callers such as the push receiver rely on these
 * defaults instead of checking keys.
 */
package com.pelnonor.lianke.server;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Returns null for empty input, and also for text that is not a JSON object, after printing
	 * the parse error.
	 */
	public static JSONObject parseJson(String responseString) {
		if (!TextUtils.isEmpty(responseString)) {
			try {
				return new JSONObject(responseString);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A null object gives -1, but a missing or non-numeric key gives 0 from optInt, so the two
	 * cases can be told apart.
	 */
	public static int getInt(JSONObject response, String name) {
		if (response != null) {
			return response.optInt(name);
		}
		return -1;
	}

	/**
	 * A null object gives null. A missing key or JSON null gives an empty string, and any other
	 * value gives its toString.
	 */
	public static String getString(JSONObject response, String name) {
		String value = null;
		if (response != null) {
			Object raw = response.opt(name);
			if (raw == null || raw == JSONObject.NULL) {
				value = "";
			} else {
				value = raw.toString();
			}
		}
		return value;
	}

	public static boolean getBoolean(JSONObject response, String name) {
		if (response != null) {
			return response.optBoolean(name);
		}
		return false;
	}

	public static float getFloat(JSONObject response, String name) {
		if (response != null) {
			// A missing or non-numeric key gives NaN from optDouble, the same as a null object.
			return (float) response.optDouble(name);
		}
		return Float.NaN;
	}

	public static long getLong(JSONObject response, String name) {
		if (response != null) {
			return response.optLong(name);
		}
		return 0L;
	}

	public static List<JSONObject> getObjectList(JSONObject response,
			String name) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (response != null) {
			JSONArray array = response.optJSONArray(name);
			if (array != null) {
				for (int i = 0; i < array.length(); ++i) {
					// Elements that are not objects are added as null, so the list keeps the
					// array's length and positions.
					list.add(array.optJSONObject(i));
				}
			}
		}
		return list;
	}

	public static JSONObject getObject(JSONObject response, String name) {
		if (response != null) {
			return response.optJSONObject(name);
		}
		return null;
	}

	public static int getResult(JSONObject response) {
		return getInt(response, "result");
	}
}
