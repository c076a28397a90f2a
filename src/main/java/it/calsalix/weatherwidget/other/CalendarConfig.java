/*
 * Settings for one calendar widget: its id, whether weeks start on Monday, and a theme number;
 * clone produces a copy not bound to any widget.
 */
package it.calsalix.weatherwidget.other;

public class CalendarConfig
{
	
	public int widgetId;
	public boolean mondayAsFirst = true;

	public int tema = 0;

	public CalendarConfig()
	{

	}

	public CalendarConfig(int wId)
	{
		widgetId = wId;
	}
	
	/**
	 * Overrides Object.clone without calling super.clone, so Cloneable is not needed; the copy's
	 * widgetId is -1 so it is not tied to a widget.
	 */
	@Override
    public CalendarConfig clone()
    {
    	CalendarConfig w = new CalendarConfig();
    	
    	w.widgetId = -1;
    	w.mondayAsFirst = mondayAsFirst;
    	w.tema = tema;
    	
    	return w;
    }
}
