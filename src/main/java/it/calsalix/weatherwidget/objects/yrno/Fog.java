/*
 * Plain data holder for a fog reading: an id and a percent, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Fog
{
	public String id;
	public String percent;
	
	@Override
	public String toString()
	{
		return "Fog [id=" + this.id + ", percent=" + this.percent + "]";
	}
	
}
