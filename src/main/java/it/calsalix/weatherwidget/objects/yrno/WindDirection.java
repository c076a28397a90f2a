/*
 * Plain data holder for wind direction: an id, degrees and a name, all as strings.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class WindDirection
{
	public String id;
	public String deg;
	public String name;
	
	@Override
	public String toString()
	{
		return "WindDirection [id=" + this.id + ", deg=" + this.deg + ", name=" + this.name + "]";
	}
	
}
