package com.fenvimex.platform.api;

import java.util.List;

import com.fenvimex.platform.NPLog;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for API requests and responses.
 */
public final class JsonUtilities {

	private JsonUtilities() {
	}

	public static JSONObject convertToJson(String jsonStr) throws JSONException {
		return new JSONObject(jsonStr);
	}

	/**
	 * The named value as text. A missing or null value throws when required, else gives null.
	 */
	public static String getStringByName(JSONObject json, String name, boolean required) throws JSONException {
		if (!required && json.isNull(name)) {
			return null;
		}
		return json.getString(name);
	}

	/** The parameters as one JSON object, each value as text. */
	public static String convertToJsonString(List<NameValuePair> params) {
		JSONObject json = new JSONObject();
		if (params != null) {
			for (NameValuePair param : params) {
				try {
					json.put(param.getName(), param.getValue());
				} catch (JSONException e) {
					NPLog.e("Platform", "JsonUtilities: " + e.toString(), e);
				}
			}
		}
		return json.toString();
	}
}
