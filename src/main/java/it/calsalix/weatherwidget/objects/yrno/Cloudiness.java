/*
 * Plain data holder for a cloudiness reading: an id and a percent, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Cloudiness
{
	public String id;
	public String percent;
	
	@Override
	public String toString()
	{
		return "Cloudiness [id=" + this.id + ", percent=" + this.percent + "]";
	}
	
}
