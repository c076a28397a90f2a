/*
 * Plain data holder for a high-cloud reading: an id and a percent, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class HighClouds
{
	public String id;
	public String percent;
	
	@Override
	public String toString()
	{
		return "HighClouds [id=" + this.id + ", percent=" + this.percent + "]";
	}
	
}
