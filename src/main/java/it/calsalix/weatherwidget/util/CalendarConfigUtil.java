/*
 * Keeps one CalendarConfig for each widget as Gson JSON in the default SharedPreferences, under
 * the key "calendarconfig" followed by the widget id. save and remove use commit, so the change is
 * written before they return.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.CalendarConfig;

public class CalendarConfigUtil
{
	private static final String TAG = "CalendarConfigUtil";

	public static void remove(Context ctx, int widgetId)
	{
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove("calendarconfig"+widgetId);
		prefsEditor.commit();
	}

	public static void save(Context ctx, CalendarConfig widgetConfig)
	{
		WLog.i(TAG, "Saving config with widgetId=" + widgetConfig.widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String configJSON = gson.toJson(widgetConfig);
		prefsEditor.putString("calendarconfig"+widgetConfig.widgetId, configJSON);
		prefsEditor.commit();
	}

	public static CalendarConfig load(Context ctx, int widgetId) {
		WLog.i(TAG, "Load config with widgetId=" + widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Gson gson = new Gson();
		String configJSON = appSharedPrefs.getString("calendarconfig"+widgetId, "");
		// An absent key yields the default "", which returns null. For widget 7, the key
		// "calendarconfig7" holding JSON gives a parsed CalendarConfig.
		return configJSON.equals("") ? null : gson.fromJson(configJSON, CalendarConfig.class);
	}

}
