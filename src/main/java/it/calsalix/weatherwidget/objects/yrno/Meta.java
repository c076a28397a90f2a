/*
 * Wraps a single Model so that it can sit in WeatherData's meta list.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Meta
{
	public Model model;
	
	@Override
	public String toString()
	{
		return "Meta [model=" + this.model + "]";
	}
}
