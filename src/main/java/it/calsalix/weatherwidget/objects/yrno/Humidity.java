/*
 * A plain holder of two text fields set directly; toString only joins them.
 */
package it.calsalix.weatherwidget.objects.yrno;

/**
 * value is text, a percentage when unit is "percent".
 */
public class Humidity
{
	public String value;
	public String unit;
	
	@Override
	public String toString()
	{
		return "Humidity [value=" + this.value + ", unit=" + this.unit + "]";
	}
	
}
