/*
 * Plain data holder for a temperature reading: an id, a unit and a value, all kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Temperature
{
	public String id;
	public String unit;
	public String value;
	
	@Override
	public String toString()
	{
		return "Temperature [id=" + this.id + ", unit=" + this.unit + ", value=" + this.value + "]";
	}
	
}
