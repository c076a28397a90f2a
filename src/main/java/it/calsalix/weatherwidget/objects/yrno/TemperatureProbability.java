/*
 * Plain data holder for a temperature probability: a unit and a value, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class TemperatureProbability
{
	public String unit;
	public String value;
	
	@Override
	public String toString()
	{
		return "TemperatureProbability [unit=" + this.unit + ", value=" + this.value + "]";
	}
	
}
