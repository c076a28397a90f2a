/*
 * Per-widget settings for a clock-and-weather widget: location source, units, colours, refresh
 * limits, cached feed text and last-update stamps. The public int constants are the codes stored
 * in positioning, temperature, wind and pressure. getProvider turns positioning into a location
 * provider name. toWidgetConfig copies the stored settings into a WidgetConfig. The lookup arrays
 * are instance fields, so each config carries its own copy.
 */
package it.calsalix.weatherwidget.other;

import it.calsalix.weatherwidget.log.WLog;

import java.util.Arrays;

public class Clock4x2Config
{

	private static final String TAG = "Clock4x2Config";

	/**
	 * Codes for positioning; each equals its index in positionings, so positionings[GPS] is "GPS".
	 */
	public final int MANUAL = 0;
	public final int NET = 1;
	public final int GPS = 2;
	public final String[] positionings = new String[] { "Manual", "NET", "GPS" };

	public final int MBAR = 0;
	public final int INCH = 1;

	public final int CELSIUS = 0;
	public final int FAREHNEIT = 1;

	public final int KMH = 0;
	public final int MS = 1;
	public final int MPH = 2;

	public final int WIDGET4x2 = 1;
	public final int WIDGET5x1 = 2;
	
	/**
	 * Slot 0 is empty so that WIDGET4x2 (1) and WIDGET5x1 (2) index their names directly.
	 */
	private String[] widgetTypes = new String[] { "", "Widget4x2", "Widget5x1" };

	/**
	 * Each ticks entry is the refreshTimes entry at the same index divided by five, e.g. 120 / 5 =
	 * 24.
	 */
	public final int[] refreshTimes = new int[] { 30, 60, 120, 240, 480 };
	public final int[] ticks = new int[] { 6, 12, 24, 48, 96 };
	public final int[] refreshDists = new int[] { 1, 2, 3, 5, 10, 25, 50 };
	/**
	 * Not copied by toWidgetConfig and not shown by toString.
	 */
	public int tickCounter = 0;

	public int widgetId;
	public boolean newLocationing = false;
	public String xml = "";
	public String json5 = "";
	public String woeid = "";
	public String city = "";
	public int positioning = 0;
	public int temperature = 0;
	/**
	 * Labels line up with CELSIUS (0) and FAREHNEIT (1).
	 */
	public String[] temperatures = new String[] { "C", "F" };
	public int wind = 0;
	public int pressure = 0;
	public boolean showData = true;
	public boolean newLook = true;
	public String maxTempColor = "#dd7777";
	public String minTempColor = "#7777dd";
	public int refreshDistance = 4;
	public int refreshTime = 0;
	/**
	 * Defaults to 0, 0 until a position is stored.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public String lastUpdate = "";
	public boolean use24 = true;
	/**
	 * Starts at 0, meaning no update has been recorded.
	 */
	public long lastUpdateTime = 0;
	public int tema = 0;
	
	/**
	 * Like newLocationing and use24, this flag is not copied by toWidgetConfig.
	 */
	public boolean forceRefresh = false;


	public Clock4x2Config()
	{

	}

	public Clock4x2Config(int wId)
	{
		widgetId = wId;
	}

	/**
	 * Any value other than GPS or NET falls back to "manual"; "gps" and "network" match Android
	 * LocationManager provider names.
	 */
	public String getProvider()
	{
		return positioning == GPS ? "gps" : positioning == NET ? "network" : "manual";
	}
	
	/**
	 * Copies every stored setting into a fresh WidgetConfig except newLocationing, use24,
	 * forceRefresh and tickCounter, which keep WidgetConfig's own defaults; widgetId is kept,
	 * unlike the clone methods elsewhere.
	 */
	public WidgetConfig toWidgetConfig()
	{
		WLog.i(TAG,"Cloning.....");
		WidgetConfig w = new WidgetConfig();
		
		w.widgetId = widgetId;
		w.xml = xml;
		w.json5 = json5;
		w.woeid = woeid;
		w.city = city;
		w.positioning = positioning;
		w.temperature = temperature;
		w.wind = wind;
		w.pressure = pressure;
		w.showData = showData;
		w.newLook = newLook;
		w.maxTempColor = maxTempColor;
		w.minTempColor = minTempColor;
		w.refreshDistance = refreshDistance;
		w.refreshTime = refreshTime;
		w.latitude = latitude;
		w.longitude = longitude;
		w.lastUpdate = lastUpdate;
		w.lastUpdateTime = lastUpdateTime;
		w.tema = tema;
		
		return w;
	}

	@Override
	public String toString()
	{
		return "WidgetConfig [positionings=" + Arrays.toString(positionings) + ", widgetTypes=" + Arrays.toString(widgetTypes) + ", refreshTimes=" + Arrays.toString(refreshTimes) + ", refreshDists=" + Arrays.toString(refreshDists) + ", widgetId=" + widgetId
				+ ", newLocationing=" + newLocationing + ", woeid=" + woeid + ", city=" + city + ", positioning=" + positioning + ", temperature=" + temperature + ", temperatures=" + Arrays.toString(temperatures) + ", wind=" + wind +", pressure="
				+ pressure + ", showData=" + showData + ", newLook=" + newLook + ", maxTempColor=" + maxTempColor + ", minTempColor=" + minTempColor + ", refreshDistance=" + refreshDistance + ", refreshTime=" + refreshTime + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", lastUpdate=" + lastUpdate + ", use24=" + use24 + ", lastUpdateTime=" + lastUpdateTime + ", tema=" + tema + ", forceRefresh=" + forceRefresh + "]";
	}


}
