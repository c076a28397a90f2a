/*
 * Holds one widget's settings and its cached feed text as public fields, which Weather reads and
 * writes back through ConfigUtil.save. The option codes are per-instance constants whose values
 * line up with the label arrays positionings, widgetTypes and temperatures. getProvider turns the
 * positioning code into a location provider name. clone gives a copy with the same settings that
 * is bound to no widget.
 */
package it.calsalix.weatherwidget.other;

import android.location.LocationManager;

import java.util.Arrays;

public class WidgetConfig {
	public final int MANUAL = 0;
	public final int NET = 1;
	public final int GPS = 2;

	/**
	 * Labels in the order of MANUAL, NET and GPS.
	 */
	public final String positionings[] = { "Manual", "NET", "GPS" };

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
	 * Slot 0 is blank so WIDGET4x2 and WIDGET5x1 match their labels.
	 */
	private String widgetTypes[] = { "", "Widget4x2", "Widget5x1" };

	/**
	 * refreshTimes and ticks are parallel arrays; each tick count is its time divided by 5, e.g.
	 * 120 pairs with 24.
	 */
	public final int refreshTimes[] = { 30, 60, 120, 240, 480 };
	public final int ticks[] = { 6, 12, 24, 48, 96 };
	public final int refreshDists[] = { 1, 2, 3, 5, 10, 25, 50 };
	
	public int tickCounter = 0;

	public int widgetId;
	public int forecastWidgetId = -1;

	public boolean newLocationing = false;

	/**
	 * Last downloaded feed text and last scraped page, reused when Weather parses from cache or a
	 * download fails.
	 */
	public String xml = "";
	public String json5 = "";

	public String woeid = "";

	public String city = "";

	public int positioning = MANUAL;

	public int temperature = CELSIUS;

	public String temperatures[] = { "C", "F" };
	
	public int wind = KMH;
	
	public int pressure = MBAR;

	public boolean showData = true;

	public boolean newLook = true;

	public String maxTempColor = "#dd7777";
	public String minTempColor = "#7777dd";

	public int refreshDistance = 4;
	public int refreshTime = 0;

	public double latitude = 0.0;
	public double longitude = 0.0;

	public String lastUpdate = "";

	public int widgetType = WIDGET4x2;

	public long lastUpdateTime = 0;

	public int tema = 0;

	public boolean forceRefresh = false;

	public WidgetConfig() {
	}

	public WidgetConfig(int wId) {
		widgetId = wId;
	}

	/**
	 * GPS and NET map to the LocationManager providers; MANUAL or any other value gives the
	 * literal manual.
	 */
	public String getProvider() {
		return positioning == GPS ? LocationManager.GPS_PROVIDER
				: positioning == NET ? LocationManager.NETWORK_PROVIDER : "manual";
	}

	@Override
	public WidgetConfig clone() {
		WidgetConfig clone = new WidgetConfig();

		// -1 leaves the copy bound to no widget until the caller sets an id.
		clone.widgetId = -1;

		clone.forecastWidgetId = forecastWidgetId;

		clone.xml = xml;
		clone.json5 = json5;
		clone.woeid = woeid;
		clone.city = city;
		clone.positioning = positioning;
		clone.temperature = temperature;
		clone.wind = wind;
		clone.pressure = pressure;
		clone.showData = showData;
		clone.newLook = newLook;
		clone.maxTempColor = maxTempColor;
		clone.minTempColor = minTempColor;
		clone.refreshDistance = refreshDistance;
		clone.refreshTime = refreshTime;
		clone.latitude = latitude;
		clone.longitude = longitude;
		clone.lastUpdate = lastUpdate;
		clone.widgetType = widgetType;
		clone.lastUpdateTime = lastUpdateTime;
		clone.tema = tema;

		// tickCounter, newLocationing and forceRefresh are not copied, so the copy starts with
		// their defaults.
		return clone;
	}

	@Override
	public String toString() {
		return "WidgetConfig [positionings=" + Arrays.toString(positionings)
				+ ", widgetTypes=" + Arrays.toString(widgetTypes)
				+ ", refreshTimes=" + Arrays.toString(refreshTimes)
				+ ", refreshDists=" + Arrays.toString(refreshDists)
				+ ", widgetId=" + widgetId + ", forecastWidgetId="
				+ forecastWidgetId + ", newLocationing=" + newLocationing
				+ ", woeid=" + woeid + ", city=" + city + ", positioning="
				+ positioning + ", temperature=" + temperature
				+ ", temperatures=" + Arrays.toString(temperatures) + ", wind="
				+ wind + ", pressure=" + pressure + ", showData=" + showData
				+ ", newLook=" + newLook + ", maxTempColor=" + maxTempColor
				+ ", minTempColor=" + minTempColor + ", refreshDistance="
				+ refreshDistance + ", refreshTime=" + refreshTime + ", latitude="
				+ latitude + ", longitude=" + longitude + ", lastUpdate="
				+ lastUpdate + ", widgetType=" + widgetType + ", lastUpdateTime="
				+ lastUpdateTime + ", tema=" + tema + ", forceRefresh="
				+ forceRefresh + "]";
	}
}
