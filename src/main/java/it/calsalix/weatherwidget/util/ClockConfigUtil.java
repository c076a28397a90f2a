/*
 * Keeps one ClockConfig for each widget as Gson JSON in the default SharedPreferences, under the
 * key "clockconfig" followed by the widget id. save and remove commit synchronously before they
 * return.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.ClockConfig;

public class ClockConfigUtil
{
	private static final String TAG = "ClockConfigUtil";

	public static void remove(Context ctx, int widgetId)
	{
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove("clockconfig"+widgetId);
		prefsEditor.commit();
	}

	public static void save(Context ctx, ClockConfig widgetConfig)
	{
		WLog.i(TAG, "Saving config with widgetId=" + widgetConfig.widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String configJSON = gson.toJson(widgetConfig);
		prefsEditor.putString("clockconfig"+widgetConfig.widgetId, configJSON);
		prefsEditor.commit();
	}

	public static ClockConfig load(Context ctx, int widgetId) {
		WLog.i(TAG, "Load config with widgetId=" + widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Gson gson = new Gson();
		String configJSON = appSharedPrefs.getString("clockconfig"+widgetId, "");
		// A missing key gives "", which returns null. For widget 5, the key "clockconfig5" holding
		// JSON gives a parsed ClockConfig.
		return configJSON.equals("") ? null : gson.fromJson(configJSON, ClockConfig.class);
	}

}
