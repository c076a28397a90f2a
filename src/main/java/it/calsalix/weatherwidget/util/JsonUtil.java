/*
 * Reads values out of parsed JSON: parseWeather walks a fixed chain of nested objects down to a
 * condition object and returns its temp and code, in that order, as a two-element int array.
 */
package it.calsalix.weatherwidget.util;

import com.eclipsesource.json.JsonObject;

public class JsonUtil {
	public static int[] parseWeather(JsonObject obj) {
		JsonObject condition = obj.get("query").asObject().get("results").asObject().get("channel").asObject().get("item").asObject().get("condition").asObject();
		
		// Both values are stored as JSON strings and parsed; non-numeric text throws
		// NumberFormatException.
		int temp = Integer.parseInt(condition.get("temp").asString());
		int code = Integer.parseInt(condition.get("code").asString());
		
		return new int[] {temp, code};
	}
	
	private static String getAsString(JsonObject json, String property) {
		return getAsString(json, property, "");
	}
	
	/**
	 * Returns def when the property is absent or JSON null; a non-string value gives its JSON
	 * text, so the number 12 gives "12".
	 */
	private static String getAsString(JsonObject json, String property, String def) {
		if (json.get(property) != null && !json.get(property).isNull()) {
			if (json.get(property).isString()) {
				def = json.get(property).asString();
			} else {
				def = json.get(property).toString();
			}
		}
		return def;
	}
}
