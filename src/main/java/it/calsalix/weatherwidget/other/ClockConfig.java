/*
 * Settings for one clock widget: 12/24-hour mode, theme, whether weather is shown, location and
 * image strings, a refresh choice and a temperature unit code matching CELSIUS or FAREHNEIT.
 */
package it.calsalix.weatherwidget.other;

public class ClockConfig
{
	public final int CELSIUS = 0;
	public final int FAREHNEIT = 1;
	
	public final int[] refreshTimes = new int[] { 30, 60, 120, 240, 480 };

	public int widgetId;
	public boolean use24 = true;
	public int tema = 0;
	public long lastUpdate = 0;
	public boolean showWeather = true;
	public String location = "";
	public String image = "";
	public int refreshTime = 0;
	public int temperature = 0;
	public String[] temperatures = new String[] { "C", "F" };
	
	public ClockConfig()
	{
		
	}
	
	public ClockConfig(int wId)
	{
		widgetId = wId;
	}
	
	/**
	 * Copies use24, tema and showWeather, while widgetId becomes -1 and lastUpdate 0, so the copy
	 * looks never refreshed; location, image, refreshTime and temperature stay at their defaults.
	 */
	@Override
	public ClockConfig clone()
	{		
		ClockConfig w = new ClockConfig();
		
		w.widgetId = -1;
		w.use24 = use24;
		w.tema = tema;
		w.lastUpdate = 0;
		w.showWeather = showWeather;
		
		return w;
	}
}
