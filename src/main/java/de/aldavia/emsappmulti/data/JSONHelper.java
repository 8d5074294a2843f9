package de.aldavia.emsappmulti.data;

import org.json.JSONObject;

/**
 * Reads optional values from the server's JSON objects.
 */
public class JSONHelper {

	/**
	 * Returns the value as a string, or null when the key is missing or JSON null.
	 */
	public static String getJSONString(JSONObject object, String key) {
		if (object == null || object.isNull(key)) {
			return null;
		}
		return object.optString(key);
	}
}
