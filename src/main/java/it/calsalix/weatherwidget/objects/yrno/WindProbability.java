/*
 * Plain data holder for a wind probability: a unit and a value, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class WindProbability
{
	public String unit;
	public String value;
	
	@Override
	public String toString()
	{
		return "WindProbability [unit=" + this.unit + ", value=" + this.value + "]";
	}
	
}
