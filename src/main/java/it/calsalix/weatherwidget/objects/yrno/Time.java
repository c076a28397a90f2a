/*
 * One forecast period: a datatype and from/to bounds as strings, plus the Location holding that
 * period's readings.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Time
{
	public String datatype;
	public String from;
	public String to;
	public Location location;
	
	@Override
	public String toString()
	{
		return "Time [datatype=" + this.datatype + ", from=" + this.from + ", to=" + this.to + ", location=" + this.location + "]";
	}
}
