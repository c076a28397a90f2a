/*
 * Stores each widget's WidgetConfig as Gson JSON under "config" followed by its id, and a single
 * MainConfig under "mainConfig", all in the default SharedPreferences. The lookups across widgets
 * ask AppWidgetManager for the ids placed for a provider class and then load each id's config
 * through load. Because the keys are plain strings, the same id can hold different entries here
 * and in the clock and calendar helpers.
 */
package it.calsalix.weatherwidget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.MainConfig;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.provider.Provider4x2;

import java.util.List;
import java.util.Vector;

public class ConfigUtil
{
	private static final String TAG = "ConfigUtil";

	public static void remove(Context ctx, int widgetId)
	{
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove("config"+widgetId);
		prefsEditor.commit();
	}

	public static void save(Context ctx, WidgetConfig widgetConfig)
	{
		WLog.i(TAG, "Saving config with widgetId=" + widgetConfig.widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String configJSON = gson.toJson(widgetConfig);
		prefsEditor.putString("config"+widgetConfig.widgetId, configJSON);
		prefsEditor.commit();
	}

	public static WidgetConfig load(Context ctx, int widgetId) {
		WLog.i(TAG, "Load config with widgetId=" + widgetId);
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Gson gson = new Gson();
		String configJSON = appSharedPrefs.getString("config"+widgetId, "");
		return configJSON.equals("") ? null : gson.fromJson(configJSON, WidgetConfig.class);
	}

	/**
	 * Scans only Provider4x2 widgets and returns the first config whose forecastWidgetId equals
	 * the given id, or null when none matches.
	 */
	public static WidgetConfig loadFromForecast(Context ctx, int widgetId) {
		WLog.i(TAG, "load from forecast " + widgetId);
		
		int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
				new ComponentName(ctx, Provider4x2.class));
		WidgetConfig widgetConfig = null;
		for (int id : ids) {
			WLog.i(TAG, "Processing " + id);
			WidgetConfig config = ConfigUtil.load(ctx, id);
			if (config != null && config.forecastWidgetId == widgetId) {
				WLog.i(TAG, "Found " + id);
				widgetConfig = config;
				break;
			}
		}
		return widgetConfig;
	}

	public static List<WidgetConfig> loadConfigs(Context ctx, Class<?> cls) {

		List<WidgetConfig> lista = new Vector<WidgetConfig>();
		int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
				new ComponentName(ctx, cls));
		for (int id : ids) {
			WLog.i(TAG, "Processing " + id);
			WidgetConfig c = ConfigUtil.load(ctx, id);
			// In effect, a config is kept when it exists and its city is non-null and not blank
			// after trimming, whatever its positioning.
			if(c != null && ((c.city != null && c.positioning != c.MANUAL && !c.city.trim().equals("") ) || 
					(c.city != null && !c.city.trim().equals("" ))))
				lista.add(c);
				
		}
		return lista;
	}

	/**
	 * The ids follow the order of loadConfigs and skip widgets without a usable city. If three
	 * widgets are placed and one has a blank city, the array has length 2.
	 */
	public static int[] getWidgetIds(Context ctx, Class<?> cls) {

		List<WidgetConfig> widgetList4x2 = ConfigUtil.loadConfigs(ctx, cls);
		int[] widgets =  new int[widgetList4x2.size()];
		int i = 0;
    	 for (WidgetConfig widgetConfig : widgetList4x2) {
    		 widgets[i++] = widgetConfig.widgetId;
    	 }
    	 return widgets;
	}
	
	/**
	 * Returns a new MainConfig when nothing has been stored, so a first run gets defaults instead
	 * of null.
	 */
	public static MainConfig load(Context ctx) {
		
		WLog.i(TAG, "Load main config");
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Gson gson = new Gson();
		String configJSON = appSharedPrefs.getString("mainConfig", "");
		return configJSON.equals("") ? new MainConfig() : gson.fromJson(configJSON, MainConfig.class);
	}

	/**
	 * Overwrites the single "mainConfig" entry and commits it before returning.
	 */
	public static void save(Context ctx, MainConfig mainConfig)
	{
		WLog.i(TAG, "Saving main config");
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String configJSON = gson.toJson(mainConfig);
		prefsEditor.putString("mainConfig", configJSON);
		prefsEditor.commit();
	}
	
}
