/*
 * Keeps one Clock4x2Config for each widget as Gson JSON in the default SharedPreferences, under
 * the key "clock4x2config" followed by the widget id. save and remove commit synchronously before
 * they return.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.Clock4x2Config;

public class Clock4x2ConfigUtil
{
	private static final String TAG = "Clock4x2ConfigUtil";

	public static void remove(Context ctx, int widgetId)
	{
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove("clock4x2config"+widgetId);
		prefsEditor.commit();
	}

	public static void save(Context ctx, Clock4x2Config widgetConfig)
	{
		WLog.i(TAG, "Saving config with widgetId=" + widgetConfig.widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String configJSON = gson.toJson(widgetConfig);
		prefsEditor.putString("clock4x2config"+widgetConfig.widgetId, configJSON);
		prefsEditor.commit();
	}

	public static Clock4x2Config load(Context ctx, int widgetId) {
		WLog.i(TAG, "Load config with widgetId=" + widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Gson gson = new Gson();
		String configJSON = appSharedPrefs.getString("clock4x2config"+widgetId, "");
		// A missing key gives "", which returns null. For widget 3, the key "clock4x2config3"
		// holding JSON gives a parsed Clock4x2Config.
		return configJSON.equals("") ? null : gson.fromJson(configJSON, Clock4x2Config.class);
	}

}
