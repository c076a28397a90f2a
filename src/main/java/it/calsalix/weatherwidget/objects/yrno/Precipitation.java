/*
 * Plain data holder for precipitation: a unit and a value, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Precipitation
{
	public String unit;
	public String value;
	
	@Override
	public String toString()
	{
		return "Precipitation [unit=" + this.unit + ", value=" + this.value + "]";
	}
	
}
