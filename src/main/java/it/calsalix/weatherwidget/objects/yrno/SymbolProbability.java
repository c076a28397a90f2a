/*
 * Plain data holder for a symbol probability: a unit and a value, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class SymbolProbability
{
	public String unit;
	public String value;
	
	@Override
	public String toString()
	{
		return "SymbolProbability [unit=" + this.unit + ", value=" + this.value + "]";
	}
	
	
}
